/*
 * Contract for asynchronous translation, with separate single-string callbacks for success and
 * failure.
 */
package allen.town.focus.reader.util.webview

interface Translator {
    fun translate(workId: String, params: String, successCallback: TranslationCallback, failCallback: TranslationCallback)
    fun interface TranslationCallback {
        fun onResult(result: String)
    }
}
