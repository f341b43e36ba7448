/*
 * Handles chrome events for an article WebView. When loading reaches 100, it marks the content
 * loaded, re-adds image click listeners after a delay, restores the saved scroll offset and checks
 * whether to offer translation. It also shows fullscreen custom views in the article view's
 * fullscreen container, changing window mode, keep-screen-on and orientation, and undoes those
 * changes on hide. The shared ArticleView fields customView and customViewCallback link the two
 * calls, so a hide only acts after a show has stored them.
 */
package allen.town.focus.reader.ui.widget;

import allen.town.focus.reader.settings.ReaderPreferences;
import allen.town.focus.reader.util.DensityUtil;
import allen.town.focus_common.util.Logger;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ArticleViewChromeClient extends WebChromeClient {

    final ArticleView articleView;

    ArticleViewChromeClient(ArticleView articleView) {
        this.articleView = articleView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Only the final progress value runs the finish steps; every value, including 100, is
        // still passed to the superclass.
        if (newProgress == 100) {
            Logger.debug("load webcontent finish " + articleView.feedEntry.title());
            articleView.contentLoaded = true;
            // The image listeners are added 100 ms later through the WebView's message queue
            // rather than right away.
            articleView.webView.postDelayed(this::reinjectImageListeners, 100);

            int progress = articleView.feedEntry.progress();
            // The stored progress is used as a vertical pixel offset; zero or below leaves the
            // page at its top.
            if (progress > 0) {
                Logger.debug("scroll to %d", progress);
                articleView.webView.scrollTo(0, progress);
            }

            articleView.maybeShowTranslate();
        }

        super.onProgressChanged(view, newProgress);
    }
    
    private void reinjectImageListeners() {
        articleView.addImageClickListeners();
    }


    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The WebView is hidden before the duplicate check, so it stays hidden even when the new
        // view is rejected.
        articleView.webView.setVisibility(View.INVISIBLE);
        // if a view already exists then immediately terminate the new one
        if (articleView.customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        articleView.fragment.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (ReaderPreferences.isFullScreen(articleView.fragment.getActivity())) {
            DensityUtil.setImmersiveMode(articleView.fragment.getActivity(), true, true);
        } else {
            DensityUtil.setFullScreen(articleView.fragment.getActivity(), true);
        }
        // One second later, HideOrientationRunnable hides the fragment's actions.
        articleView.webView.postDelayed(new HideOrientationRunnable(this), 1000);
        articleView.fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        articleView.fullscreenContainer.addView(view);
        // These stored references are what onHideCustomView checks and releases.
        articleView.customView = view;
        articleView.customViewCallback = callback;
        articleView.fullscreenContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideCustomView() {
        // A hide with no custom view showing, such as a second hide, changes nothing.
        if (articleView.customView == null) {
            return;
        }
        articleView.fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        if (ReaderPreferences.isFullScreen(articleView.fragment.getActivity())) {
            DensityUtil.setImmersiveMode(articleView.fragment.getActivity(), false, false);
        } else {
            DensityUtil.setFullScreen(articleView.fragment.getActivity(), false);
        }

        articleView.fragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        articleView.customView.setVisibility(View.GONE);
        articleView.fullscreenContainer.removeView(articleView.customView);
        articleView.customView = null;
        articleView.fullscreenContainer.setVisibility(View.GONE);
        // customViewCallback is not cleared here; the next show overwrites it.
        articleView.customViewCallback.onCustomViewHidden();
        articleView.webView.setVisibility(View.VISIBLE);
    }
}
