/*
 * Hides the fragment's actions; ArticleViewChromeClient posts it one second after showing a
 * fullscreen custom view.
 */
package allen.town.focus.reader.ui.widget;

class HideOrientationRunnable implements Runnable {

    final ArticleViewChromeClient chromeClient;

    HideOrientationRunnable(ArticleViewChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    @Override
    public void run() {
        chromeClient.articleView.fragment.hideActions();
    }
}
