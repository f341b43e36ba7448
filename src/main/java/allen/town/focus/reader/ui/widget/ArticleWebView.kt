/*
 * A WebView for showing an article that coordinates touches with scrolling parents, forwards
 * scroll changes to an ArticleView.OnScrollListener and exposes an "AndroidAsyncRequest" bridge
 * for translation requests. On touch down it asks the nearest scrolling ancestor not to intercept.
 * When a horizontal over-scroll hits the edge, it lets that ancestor intercept again, so a pager
 * can take over the swipe. The bridge moves each request onto the UI thread and answers by
 * evaluating the page's named success or error callback with the quoted result.
 */
package allen.town.focus.reader.ui.widget

import allen.town.focus.reader.R
import allen.town.focus.reader.util.ThemeUtils
import allen.town.focus.reader.util.webview.AsyncJsBridge
import allen.town.focus.reader.util.webview.Translator
import allen.town.focus.reader.util.webview.TranslatorImpl

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewParent
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ScrollView

import androidx.viewpager.widget.ViewPager

import org.json.JSONObject

class ArticleWebView : WebView {
    private var scrollListener: ArticleView.OnScrollListener? = null

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setupWebView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        setupWebView()
    }

    /**
     * Each call from the page carries a work id, a parameter and the names of two JavaScript
     * functions; the result string is JSON-quoted and passed to one of them, so with onSuccess cb
     * and result hi the page runs cb("hi").
     */
    private fun createBridge(asyncRequest: Translator): AsyncJsBridge {
        return AsyncJsBridge { workId, param, onSuccess, onError ->
            val success = Translator.TranslationCallback { result ->
                evaluateJavascript("$onSuccess(${JSONObject.quote(result)})", null)
            }

            val error = Translator.TranslationCallback { result ->
                evaluateJavascript("$onError(${JSONObject.quote(result)})", null)
            }

            // Bridge methods are called off the UI thread, and post moves the translate call onto
            // the view's UI thread.
            post {
                asyncRequest.translate(
                    workId,
                    param,
                    success,
                    error
                )
            }
        }
    }

    /**
     * Returns the nearest ancestor that may intercept touch events (a ViewPager, list, grid or
     * scroll view), or the topmost parent if there is none.
     */
    private fun findInterceptingParent(view: View): ViewParent? {
        var parent = view.parent

        if (parent == null) {
            return parent
        } else if (parent is ViewPager
            || parent is AbsListView
            || parent is ScrollView
            || parent is HorizontalScrollView
            || parent is GridView
        ) {
            return parent
        } else if (parent is View) {
            return findInterceptingParent(parent)
        }

        return parent
    }

    private fun setupWebView() {
        setBackgroundColor(ThemeUtils.getAttrColor(context, R.attr.articleBackground))
        settings.javaScriptEnabled = true
        setWorkRequestProvider(TranslatorImpl())
    }

    fun scrollToBottom() {
        // Scrolls to a y equal to the full vertical scroll range, which is the bottom of the
        // content.
        scrollTo(0, computeVerticalScrollRange())
    }

    override fun onOverScrolled(
        scrollX: Int,
        scrollY: Int,
        clampedX: Boolean,
        clampedY: Boolean
    ) {
        // Only horizontal clamping matters: once the page can scroll no further sideways, the
        // ancestor may intercept again, so a sideways swipe passes to it, such as a ViewPager
        // changing page.
        if (clampedX) {
            val intParent = findInterceptingParent(this)
            if (intParent != null) {
                intParent.requestDisallowInterceptTouchEvent(false)
            }
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
    }

    public override fun onScrollChanged(
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY)
        if (scrollListener != null) {
            scrollListener!!.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // At the start of each gesture the ancestor is told not to intercept, so the WebView gets
        // the touch stream first until onOverScrolled releases it at a horizontal edge.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            val parent = findInterceptingParent(this)
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true)
            }
        }
        return super.onTouchEvent(event)
    }

    fun setOnScrollListener(listener: ArticleView.OnScrollListener?) {
        scrollListener = listener
    }

    /**
     * Adding an interface under the same name replaces the earlier bridge, and the new object is
     * visible to page scripts only after the next page load; setupWebView calls this with
     * TranslatorImpl.
     */
    fun setWorkRequestProvider(asyncRequest: Translator) {
        this.addJavascriptInterface(createBridge(asyncRequest), "AndroidAsyncRequest")
    }
}
