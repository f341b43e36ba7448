/*
 * Sends text to a Google Translate-style endpoint and delivers the result to callbacks on the
 * Android main thread. translate builds the query, executeRequest runs it on an RxJava IO thread
 * where the body is buffered, and handleResponse parses it on the main thread; errors from the
 * chain go to reportError.
 */
package allen.town.focus.reader.util.webview

import allen.town.focus.reader.util.webview.Translator.TranslationCallback
import allen.town.focus_common.util.Logger
import java.io.IOException
import java.util.Locale
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONArray
import org.json.JSONException
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object GoogleTranslatorUtil {
    val userAgent: String =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36 Edg/122.0.0.0"

    /**
     * The target language is the device locale's language, e.g. "fr" for fr_FR, while sl=auto
     * leaves source detection to the service.
     */
    fun translate(
        okHttpClient: OkHttpClient,
        params: String,
        successCallback: TranslationCallback,
        failCallback: TranslationCallback
    ) {
        // addQueryParameter percent-encodes each value, so params may hold any text.
        // The service's address: the system property focus.googletranslate.url (ending in "/"), by
        // default Google's.
        val url = ((System.getProperty("focus.googletranslate.url", "https://translate.googleapis.com/")
                + "translate_a/single").toHttpUrlOrNull()
            ?.newBuilder()
            ?.addQueryParameter("client", "gtx")
            ?.addQueryParameter("dt", "t")
            ?.addQueryParameter("q", params)
            ?.addQueryParameter("sl", "auto")
            ?.addQueryParameter("tl", Locale.getDefault().language)
            ?.addQueryParameter("ie", "UTF-8")
            ?.addQueryParameter("oe", "UTF-8")
            ?.build())

        // fromCallable defers the blocking call until subscribe; an IOException from it reaches
        // the error lambda and reportError.
        Observable.fromCallable { executeRequest(okHttpClient, url!!) }
            .subscribeOn(Schedulers.io())
            .map { response ->
                val contentType = response.body?.contentType()
                // Reading the body on the IO thread loads it into memory and rewraps it with its
                // content type, so handleResponse's string() does no network I/O on the main
                // thread.
                response.newBuilder().body(response.body?.string()?.toResponseBody(contentType)).build()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ res ->
                handleResponse(res, successCallback, failCallback) },
                { e -> reportError(failCallback, e) }
            )
    }

    @Throws(IOException::class)
    private fun executeRequest(okHttpClient: OkHttpClient, url: HttpUrl): Response {
        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", userAgent)
            .build()

        // execute blocks until the response arrives; non-2xx statuses are returned, not thrown.
        return okHttpClient.newCall(request).execute()
    }

    @Throws(IOException::class, JSONException::class)
    private fun handleResponse(
        res: Response,
        successCallback: TranslationCallback,
        failCallback: TranslationCallback
    ) {
        if (res.isSuccessful) {
            // With a null body neither callback runs.
            res.body?.string()?.let {
                val jsonArray = JSONArray(it)
                val stringBuilder = StringBuilder()

                // The first element holds the translated segments; each segment starts with its text.
                val sentences = jsonArray.getJSONArray(0)
                if (sentences != null) {
                    // Segments join with no separator, e.g. [["Hola ","Hello "],["mundo","world"]]
                    // gives "Hola mundo".
                    for (i in 0 until sentences.length()) {
                        val sentence = sentences.getJSONArray(i)
                        stringBuilder.append(sentence.getString(0))
                    }
                }

                successCallback.onResult(stringBuilder.toString())
            }
        } else {
            // The body text goes only to the debug log; the callback gets the status code and
            // message, e.g. "Translation Fail 429 Too Many Requests".
            Logger.debug("Translation Fail ${res.code} ${res.message} ${res.body?.string()}")
            failCallback.onResult("Translation Fail ${res.code} ${res.message}")
        }
    }

    /**
     * A null message yields "Translation Fail null".
     */
    private fun reportError(failCallback: TranslationCallback, e: Throwable?) {
        Logger.error(e, "loadExternalFontList error")
        failCallback.onResult("Translation Fail ${e?.message}")
    }
}
