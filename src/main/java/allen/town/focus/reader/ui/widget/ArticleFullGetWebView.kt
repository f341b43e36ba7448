/*
 * Loads a page in a JavaScript-enabled WebView, extracts the readable article from it and pushes
 * the cleaned HTML to an Rx Subscriber. loadFullHtml stores the subscriber and URL before loading.
 * When the page finishes, SslWebViewClient runs a script that calls showSource through the
 * "Article" interface. showSource runs Readability4JExtended on the HTML, passes the content
 * through HtmlUtils.replaceLazySrc and hands the result to onNext. onNext can fire once per
 * finished page load, and no code here calls onCompleted.
 */
package allen.town.focus.reader.ui.widget

import allen.town.focus.reader.R
import allen.town.focus.reader.util.HtmlUtils
import allen.town.focus_common.util.Logger

import android.app.AlertDialog
import android.content.Context
import android.net.http.SslError
import android.text.TextUtils
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import net.dankito.readability4j.extended.Readability4JExtended

import org.json.JSONObject

import rx.Subscriber

class ArticleFullGetWebView : WebView {
    /**
     * Set by loadFullHtml and read by showSource; a later load replaces it, so results go to the
     * newest subscriber.
     */
    var mSubscriber: Subscriber<String>? = null

    var currentUrl: String? = null

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initWebView()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        initWebView()
    }

    private fun initWebView() {
        settings.javaScriptEnabled = true
        // The view registers itself as "Article", so only its @JavascriptInterface methods, here
        // showSource, can be called from page scripts.
        addJavascriptInterface(this, "Article")
        webChromeClient = ProgressChromeClient()
        webViewClient = SslWebViewClient()
    }

    fun loadFullHtml(url: String, subscriber: Subscriber<String>) {
        Logger.info("getFullHtml $url")
        currentUrl = url
        mSubscriber = subscriber
        loadUrl(url)
    }

    @JavascriptInterface
    @Throws(Exception::class)
    fun showSource(html: String?, url: String) {
        Logger.debug("full content %s", html)
        if (!TextUtils.isEmpty(url)) {
            mSubscriber?.onNext(HtmlUtils.replaceLazySrc(Readability4JExtended(url, html!!).parse().content))
        }
    }

    private class SslWebViewClient : WebViewClient() {
        /**
         * When a handler is present the user decides: OK continues the load despite the error, and
         * Cancel aborts it.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            Logger.info("onReceivedSslError:" + error?.toString())
            if (handler != null) {
                val builder = AlertDialog.Builder(view!!.context)
                builder.setMessage(view.context.getString(R.string.ssl_failed_tip))
                builder.setPositiveButton(R.string.ok) { _, _ -> handler.proceed() }
                builder.setNegativeButton(R.string.cancel) { _, _ -> handler.cancel() }
                val dialog = builder.create()
                dialog.show()
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            Logger.debug("onPageFinished $url")
            // Hands the loaded page's HTML back to the "Article" JavaScript interface
            view?.loadUrl(
                "javascript:window.Article.showSource(document.getElementsByTagName('html')[0].innerHTML," +
                    JSONObject.quote(url.toString()) + ");"
            )
            super.onPageFinished(view, url)
        }
    }

    private class ProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            Logger.debug("load full webcontent progress $newProgress")
            super.onProgressChanged(view, newProgress)
        }
    }
}
