/*
 * Handles translation requests for the "Translation" work id, the only case the `when` covers. It
 * strips HTML from the input and skips text that is blank or a bare URL. It forwards the rest to
 * the Google or Microsoft helper, according to the user preference, using one shared OkHttpClient.
 */
package allen.town.focus.reader.util.webview

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.settings.Prefs
import android.text.Html
import android.util.Patterns
import okhttp3.OkHttpClient

class TranslatorImpl : Translator {
    private var client: OkHttpClient = OkHttpClient.Builder().build()

    override fun translate(workId: String, params: String, successCallback: Translator.TranslationCallback, failCallback: Translator.TranslationCallback) {
        when (workId) {
            "Translation" -> {
                val toTranslate = Html.fromHtml(params).toString()
                // Blank or URL-only text counts as a success with an empty result, and no request
                // is made. Any other workId gets no callback at all.
                if (toTranslate.isBlank() || Patterns.WEB_URL.matcher(toTranslate).matches()) {
                    successCallback.onResult("")
                    return
                }
                if (Prefs.isTranslationServiceGoogle(MyApp.getInstance()))
                    GoogleTranslatorUtil.translate(client, toTranslate, successCallback, failCallback)
                else
                    MicrosoftTranslatorUtil.translate(client, toTranslate, successCallback, failCallback)
            }
        }
    }
}
