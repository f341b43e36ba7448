package allen.town.focus.reader.api.mercury;

import allen.town.focus.reader.ui.widget.ArticleFullGetWebView;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Full text by loading the page in a hidden WebView, which runs its scripts before the article
 * is extracted.
 */
public class MercuryParser {
    /**
     * Emits the extracted article once the page has loaded. A WebView must be driven from the
     * main thread, so the load starts there whatever the caller subscribes on.
     */
    public Observable<String> parseInWebView(String url, ArticleFullGetWebView webView) {
        return Observable.<String>create(subscriber -> webView.loadFullHtml(url, (Subscriber<String>) subscriber))
                .subscribeOn(AndroidSchedulers.mainThread());
    }
}
