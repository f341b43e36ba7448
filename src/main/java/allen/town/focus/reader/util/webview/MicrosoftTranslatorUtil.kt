/*
 * Translates a text with a Microsoft translator endpoint after ML Kit language identification has
 * guessed its source language. `translate` starts identification, and its success listener builds
 * the request URL with the device language as target. On an IO thread it then refreshes the shared
 * bearer token if it expires within five seconds, posts the JSON body and buffers the reply. On
 * the main thread it passes the first translation to successCallback. `authToken` and
 * `tokenExpiry` live on the object and are reused across calls; identification, network and HTTP
 * failures go to failCallback with a "Translation Fail" message.
 */
package allen.town.focus.reader.util.webview

import allen.town.focus_common.util.Logger
import android.util.Base64
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentifier
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONArray
import org.json.JSONObject
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.Locale

object MicrosoftTranslatorUtil {

    /**
     * Bearer token from the auth endpoint, reused by later calls until tokenExpiry comes near.
     */
    var authToken: String? = null
    /**
     * Expiry in seconds since the epoch, taken from the token's exp claim; the initial 0 forces a
     * fetch on the first call.
     */
    var tokenExpiry: Long = 0

    private val languageIdentifier: LanguageIdentifier = LanguageIdentification.getClient()

    fun translate(okHttpClient: OkHttpClient, params: String, successCallback: Translator.TranslationCallback, failCallback: Translator.TranslationCallback) {
        // Runs with the identified language tag; "und" (undetermined) falls back to English as the
        // source.
        val dispatch: (String) -> Unit = { language: String ->
            Logger.info("Language identification success %s", language)
            val DETERMINE_LANGUAGE = "und"
            val source = if (language == DETERMINE_LANGUAGE) "en" else language
            // The addresses of the service and of its token issuer: the system properties
            // focus.microsofttranslate.url and focus.microsoftauth.url (ending in "/"), by default
            // Microsoft's.
            val endpoint = (System.getProperty("focus.microsofttranslate.url", "https://api-edge.cognitive.microsofttranslator.com/")
                    + "translate").toHttpUrlOrNull()
            val newUrl: HttpUrl? = endpoint?.newBuilder()
                    ?.addQueryParameter("api-version", "3.0")
                    ?.addQueryParameter("from", source)
                    ?.addQueryParameter("to", Locale.getDefault().language)
                    ?.build()

            val mediaType = "application/json".toMediaType()
            val body = JSONArray().put(JSONObject().put("Text", params)).toString().toRequestBody(mediaType)

            Observable.fromCallable<Response> {
                // Seconds are scaled to milliseconds: with exp = 1000 the token counts as expiring
                // at 1,000,000 ms, so it is refreshed once the clock passes 995,000 ms.
                if (tokenExpiry * 1000 < System.currentTimeMillis() + 5000) { // Buffer of 5 seconds
                    // Blocking execute is acceptable here because subscribeOn(Schedulers.io())
                    // runs this callable off the main thread.
                    val response = okHttpClient.newCall(Request.Builder()
                            .url(System.getProperty("focus.microsoftauth.url", "https://edge.microsoft.com/") + "translate/auth")
                            .addHeader("User-Agent", GoogleTranslatorUtil.userAgent)
                            .build()).execute()
                    val responseBody = response.body
                    // With no body, the previous authToken stays and is sent as is.
                    if (responseBody != null) {
                        authToken = responseBody.string()
                        authToken?.apply {
                            // The token is read as a JWT: the second dot-separated segment is
                            // base64 JSON whose exp claim sets the expiry; an exception here ends
                            // the Observable with an error, which reaches failCallback.
                            val base64Payload = String(Base64.decode(this.split(".")[1], Base64.DEFAULT))
                            tokenExpiry = JSONObject(base64Payload).getLong("exp")
                        }
                    }
                }
                // If the configured endpoint did not parse, newUrl is null and `!!` throws, again
                // ending in failCallback.
                okHttpClient.newCall(Request.Builder()
                        .url(newUrl!!)
                        .addHeader("User-Agent", GoogleTranslatorUtil.userAgent)
                        .addHeader("Authorization", "Bearer $authToken")
                        .post(body)
                        .build()).execute()
            }
                    .subscribeOn(Schedulers.io())
                    .map { res ->
                        val contentType = res.body?.contentType()
                        // Reads the whole body on the IO thread and swaps in an in-memory copy, so
                        // the main-thread subscriber reads it without network I/O.
                        res.newBuilder().body(res.body?.string()?.toResponseBody(contentType)).build()
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ res ->
                        val responseText = StringBuilder()
                        if (res.isSuccessful) {
                            res.body?.apply {
                                val response = res.body?.string()
                                response?.let {
                                    // The reply is an array with one object per input text; only
                                    // the first translation of the first object is kept.
                                    JSONArray(response).getJSONObject(0)?.apply {
                                        responseText.append(this.getJSONArray("translations").getJSONObject(0)
                                                .getString("text"))
                                    }
                                    successCallback.onResult(responseText.toString())
                                }
                            }
                        } else {
                            Logger.error("Translation Fail ${res.code} ${res.message} ${res.body?.string()}")
                            failCallback.onResult("Translation Fail ${res.code} ${res.message}")
                        }
                    },
                            { error ->
                                Logger.error(error, "loadExternalFontList error")
                                failCallback.onResult("Translation Fail ${error?.message}")
                            })
        }

        val fail = { error: Exception ->
            Logger.error("Language identification error", error)
            failCallback.onResult("Translation Fail ${error.message}")
        }

        // Identification is the first step; every request and callback follows from one of these
        // two listeners.
        languageIdentifier.identifyLanguage(params)
                .addOnSuccessListener(dispatch)
                .addOnFailureListener(fail)
    }
}
