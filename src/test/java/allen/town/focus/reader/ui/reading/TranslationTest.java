package allen.town.focus.reader.ui.reading;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.nextStartedActivity;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.ui.reading.ArticleFixture.FIRST;
import static allen.town.focus.reader.ui.reading.ArticleFixture.TITLE;
import static allen.town.focus.reader.ui.reading.ArticleFixture.view;
import static allen.town.focus.reader.ui.reading.ArticleFixture.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.activity.ArticleActivity;
import allen.town.focus.reader.ui.activity.PurchaseActivity;
import allen.town.focus.reader.ui.activity.SettingsActivity;
import allen.town.focus.reader.ui.fragment.SettingsSubFragment;
import allen.town.focus.reader.ui.widget.ArticleView;
import allen.town.focus.reader.util.webview.AsyncJsBridge;
import allen.town.focus.reader.util.webview.MicrosoftTranslatorUtil;

import android.webkit.WebResourceResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import replacement.TranslateServer;

/**
 * Translating the German article into the device language (English) with the Google and the
 * Microsoft service. Robolectric's WebView runs no script: the test stands in for the engine (page loaded) and for
 * the page's translator script (its AndroidAsyncRequest and Article calls).
 */
@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
    private static final String[] URLS = {"focus.googletranslate.url", "focus.microsoftauth.url", "focus.microsofttranslate.url"};
    private static final String TRANSLATED = "The dog and the cat play today in the garden.";

    @Rule
    public final ArticleFixture a = new ArticleFixture();
    private final TranslateServer translator;

    public TranslationTest() throws Exception {
        translator = new TranslateServer(0);
        for (String url : URLS) {
            System.setProperty(url, translator.url());
        }
    }

    @After
    public void stop() {
        for (String url : URLS) {
            System.clearProperty(url);
        }
        translator.close();
    }

    @Test
    public void theGoogleServiceTranslatesTheArticleIntoTheDeviceLanguage() throws IOException {
        assertEquals("en", Locale.getDefault().getLanguage());
        ArticleActivity article = a.open(TITLE);
        // the page is loaded: its language (German) is not the device's, so the page translator is put in
        assertTrue(loadsScript(article, "js/translator.js"));
        // unpaid: neither the app's call nor the script it serves shows the immersive translate button
        assertFalse(web(article).getLastLoadedUrl().contains("translation-container"));
        assertFalse(served(article, "https://www.baidu.com/focus.reader.location/js/translator.js").contains("translation-container"));
        assertEquals(TRANSLATED, translate(article, "<p>" + FIRST + "</p>"));
    }

    @Test
    public void theMicrosoftServiceTranslatesTheArticleIntoTheDeviceLanguage() {
        ReadingFixture.setPref(R.string.translation_service_key, "microsoft");
        // no token yet (the app keeps one for all translations)
        MicrosoftTranslatorUtil.INSTANCE.setAuthToken(null);
        MicrosoftTranslatorUtil.INSTANCE.setTokenExpiry(0);
        ArticleActivity article = a.open(TITLE);
        assertTrue(loadsScript(article, "js/translator.js"));
        assertEquals(TRANSLATED, translate(article, "<p>" + FIRST + "</p>"));
        assertNotNull(MicrosoftTranslatorUtil.INSTANCE.getAuthToken());
    }

    @Test
    public void theImmersiveModeNeedsPro() {
        // unpaid: the reading settings refuse the mode (the purchase screen comes up), the article gets the page translator
        SettingsActivity settings = launch(SettingsActivity.class);
        assertFalse(chooseMode(settings, app().getString(R.string.translation_mode_immersive_value)));
        assertEquals(PurchaseActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        ArticleFixture.withPro();
        assertTrue(chooseMode(settings, app().getString(R.string.translation_mode_immersive_value)));
        // with pro the article shows the translate button, which puts in the immersive translator
        ArticleActivity article = a.open(TITLE);
        assertTrue(loadsScript(article, "translation-container"));
        onMain(() -> ((ArticleView.ArticleJsInterface) web(article).getJavascriptInterface("Article")).getImmersiveTranslate());
        assertTrue(ArticleFixture.waitFor(() -> web(article).getLastLoadedUrl().contains("js/immersive_translator.js")));
    }

    /** The engine reports the page loaded; waits (without moving the app's clock) until the app loads the script. */
    private static boolean loadsScript(ArticleActivity article, String script) {
        onMain(() -> web(article).getWebChromeClient().onProgressChanged(view(article).getWebView(), 100));
        for (int i = 0; i < 1200; i++) { // up to 30 s of real time: the app reads the script off the main thread
            if (onMain(() -> String.valueOf(web(article).getLastLoadedUrl()).contains(script))) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    /** The file the article's web client hands the page for the address. */
    private static String served(ArticleActivity article, String url) throws IOException {
        WebResourceResponse response = onMain(() -> web(article).getWebViewClient().shouldInterceptRequest(view(article).getWebView(), url));
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the page's script gets back when it asks the app to translate a paragraph. */
    private static String translate(ArticleActivity article, String html) {
        AsyncJsBridge bridge = onMain(() -> (AsyncJsBridge) web(article).getJavascriptInterface("AndroidAsyncRequest"));
        bridge.request("Translation", html, "done", "failed");
        assertTrue(ArticleFixture.waitFor(() -> String.valueOf(web(article).getLastEvaluatedJavascript()).startsWith("done(")));
        String call = onMain(() -> web(article).getLastEvaluatedJavascript());
        try {
            return new JSONArray("[" + call.substring("done(".length(), call.length() - 1) + "]").getString(0).trim();
        } catch (JSONException e) {
            throw new AssertionError(call, e);
        }
    }

    private static boolean chooseMode(SettingsActivity settings, String mode) {
        SettingsSubFragment reading = ArticleFixture.reading(settings);
        return onMain(() -> reading.findPreference(app().getString(R.string.translation_mode_key)).callChangeListener(mode));
    }
}
