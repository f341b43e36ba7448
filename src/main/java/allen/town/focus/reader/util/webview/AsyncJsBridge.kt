package allen.town.focus.reader.util.webview

import android.webkit.JavascriptInterface

/**
 * The page's "AndroidAsyncRequest" object: the page asks for work by id and names the JavaScript
 * functions that get the result or the error. Calls arrive on the WebView's bridge thread.
 */
class AsyncJsBridge(
    private val handler: (workId: String, param: String, onSuccess: String, onError: String) -> Unit
) {
    @JavascriptInterface
    fun request(workId: String, param: String, onSuccess: String, onError: String) {
        handler(workId, param, onSuccess, onError)
    }
}
