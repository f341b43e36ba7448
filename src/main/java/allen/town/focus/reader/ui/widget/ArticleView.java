/*
 * Renders one feed entry as a styled HTML page in an embedded WebView. The page can hold one of
 * three bodies: the entry's own content, extracted full text, or an AI summary. Each body is built
 * off the main thread from an asset template filled with theme colours and reader preferences,
 * then passed to loadHtml on the main thread. While a fetch runs, animator child 1 shows loading,
 * and child 0 returns when it ends. Preference listeners restyle the live page through injected
 * JavaScript, and a bridge named "Article" reports images, taps and audio back. setFeedEntry and
 * setFragment must run before the view is attached, because onAttachedToWindow starts the first
 * load.
 */
package allen.town.focus.reader.ui.widget;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.api.mercury.MercuryParser;
import allen.town.focus.reader.api.mercury.OriginalContentLoader;
import allen.town.focus.reader.ai.AiSummarizer;
import allen.town.focus.reader.data.FeedAIConfig;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.event.PositionIndexEvent;
import allen.town.focus.reader.settings.ArticleAlignment;
import allen.town.focus.reader.settings.Preference2;
import allen.town.focus.reader.settings.FontFamily;
import allen.town.focus.reader.settings.RangePreference;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.ui.activity.ArticleImageActivity;
import allen.town.focus.reader.ui.dialog.ActionsDialog;
import allen.town.focus.reader.ui.dialog.MessageDialog;
import allen.town.focus.reader.ui.dialog.UrlActionsDialogs;
import allen.town.focus.reader.ui.fragment.ArticleFragment;
import allen.town.focus.reader.ui.fragment.EditChatGptKeyFragment;
import allen.town.focus.reader.ui.fragment.SwitchFullTextGetWayFragment;
import allen.town.focus.reader.util.clean.HtmlCleaner;
import allen.town.focus.reader.util.clean.TweetEmbedder;
import allen.town.focus.reader.util.FileUtils;
import allen.town.focus.reader.util.HtmlUtils;
import allen.town.focus.reader.util.ImageUtils;
import allen.town.focus.reader.util.Intents;
import allen.town.focus.reader.util.JsonHelper;
import allen.town.focus.reader.util.NetworkUtils;
import allen.town.focus.reader.util.StoragePaths;
import allen.town.focus.reader.util.TextEscaper;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus_common.util.Logger;
import allen.town.focus.reader.util.UiHelper;
import allen.town.focus.reader.ui.customtabs.CustomTabHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.net.http.SslError;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.exceptions.OnErrorThrowable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

public class ArticleView extends BetterViewAnimator {

    private ViewGroup adContainer;
    /**
     * The entry being shown. It is swapped for rebuilt copies when reading progress, full text or
     * AI text is stored, so later reads see those values without a database query.
     */
    private FeedEntry feedEntry;
    private RangePreference fontSizePref;
    private Preference2<FontFamily> fontPref;
    private RangePreference lineHeightPref;
    private RangePreference contentPaddingPref;

    private Preference2<ArticleAlignment> alignmentPref;

    private ArticleFragment fragment;

    /**
     * The parser whose parseInWebView is used when the effective full-text way is 2. That way
     * loads the page in fullTextWebView.
     */
    private MercuryParser translator;

    private ArticleWebView webView;
    private ArticleFullGetWebView fullTextWebView;
    /**
     * This is matched against the URL's last path segment only, so query strings never affect it.
     * With the case-insensitive flag, "Photo.JPG" matches, but "photo.jpg.html" does not, because
     * the extension must end the segment.
     */
    final String imageRegex = "^.+\\.(jpg|gif|png|jpeg|bmp|tif|tiff|webp|svg|webm|heic)$";
    final Pattern imagePattern = Pattern.compile(imageRegex, Pattern.CASE_INSENSITIVE);
    public RequestManager glideRequests;

    /**
     * Set true when a full-text fetch starts. It stays true while full text is displayed and is
     * cleared when the original content loads or the fetch fails. refreshContent(false) uses it as
     * a toggle, and identifyLanguage uses it to pick which text to sample.
     */
    private boolean fullTextLoading = false;

    /**
     * True once a summary page has loaded. It is cleared on error or when the original content
     * loads. It lets fetchContent and fetchAiSummary treat a second request as "go back" unless a
     * refresh is asked for.
     */
    private boolean aiSummaryShown = false;
    /**
     * Set from the JavaScript bridge when an image is tapped. consumeImageSelected reads it and
     * clears it.
     */
    public boolean imageSelected = false;

    /**
     * -1 means "use the way stored on the entry". A PositionIndexEvent overrides it. Value 2
     * selects WebView parsing, and value 1 passes true as the loader flag in fetchFullText.
     */
    private int fullTextWayIndex = -1;

    /**
     * Each listener is kept in a field so that onDetachedFromWindow removes the exact instance
     * that was added. A method reference written again at removal time could be a different
     * object.
     */
    private Preference2.PrefListener alignmentListener = this::applyTextAlign;
    private Preference2.PrefListener fontListener = this::applyFontFamily;
    private Preference2.PrefListener paddingListener = this::applyContentPadding;
    private Preference2.PrefListener fontSizeListener = this::applyFontSize;

    private Preference2.PrefListener lineHeightListener = this::applyLineHeight;

    /**
     * Maps image src to alt text in page order, which is the order the image viewer receives.
     * Bridge calls run off the UI thread, so every access holds the map's own lock. A repeated src
     * replaces its alt and keeps its first position.
     */
    public LinkedHashMap<String, String> imageAlts = new LinkedHashMap<>();

    /**
     * Both paddings are stored in density-independent units, because the template inserts them as
     * CSS pixels.
     */
    private int bottomPadding = 0;
    private int topPadding = 0;

    /**
     * Holds the latest full-text or AI fetch so onDetachedFromWindow can cancel it.
     */
    private Subscription loadSubscription = Subscriptions.empty();
    /**
     * Together with customView and customViewCallback, this holds the state of a fullscreen video
     * that the page requests through WebChromeClient.
     */
    private FrameLayout videoContainer = null;
    private View customView = null;
    private WebChromeClient.CustomViewCallback customViewCallback = null;
    private Timer timer = null;

    private float zoom = 0;

    private boolean restoringScroll = false;

    /**
     * Collects the original-content loads and the event-bus subscription so that detach cancels
     * them together.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public ArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleView(Context context) {
        super(context);
    }


    /**
     * Injected 100 ms after the page reports full progress. It attaches the page's imageClick
     * handler to each img that the page's isImageClickable accepts. It then sends every image's
     * src and alt as one JSON array to Article.articleImages, which fills imageAlts. Both
     * functions must be defined by the loaded page. A failure here is only logged.
     */
    private void addImageClickListener() {
        try {
            webView.loadUrl(
                    "javascript:(function(){"
                            + "var imgs = document.getElementsByTagName('img');\n"
                            + "            var urls = [];\n"
                            + "            for(var i = 0, l = imgs.length; i < l; i++){\n"
                            + "                if(isImageClickable(imgs[i])){\n"
                            + "                    imgs[i].addEventListener('click', imageClick, false);\n"
                            + "                }else{\n"
                            + "                    console.log(\"ArticleView not clickable  \");\n"
                            + "                }\n"
                            + "                urls.push({\n"
                            + "                        src: imgs[i].src,\n"
                            + "                        alt: imgs[i].alt\n"
                            + "                });\n"
                            + "            }\n"
                            + "            Article.articleImages(JSON.stringify(urls));"
                            + "})()");
        }catch (Exception e){
            Logger.error("addImageClickListner error " + e);
        }
    }


    /**
     * Reads the template asset in 2048-character chunks and fills each ${...} placeholder with a
     * literal, all-occurrence String.replace. Only callers passing fullText=true get an enclosure
     * block; the summary and full-text paths pass false and null. The thrown IOException can only
     * come from opening or reading the asset.
     */
    private String buildArticleHtml(String subscriptionTitle, String title, String author,
                                    Date publishDate, String content, String enclosure, boolean fullText) throws IOException {
        String white = ThemeUtils.toCssColor(ThemeUtils.getAttrColor(getContext(), R.attr.articleBackground));
        String textColorPrimary = ThemeUtils.toCssColor(ThemeUtils.getAttrColor(getContext(),
                android.R.attr.textColorPrimary));
        String textColorSecondary = ThemeUtils.toCssColor(ThemeUtils.getAttrColor(getContext(),
                android.R.attr.textColorSecondary));
        String accentColor = ThemeUtils.toCssColor(ThemeUtils.getAccentColor(getContext()));
        String preformattedTextBackground = ThemeUtils.toCssColor(ThemeUtils.getAttrColor(getContext(),
                R.attr.preformattedTextBackground));
        String mathJaxColor = ThemeUtils.toCssColor(ThemeUtils.getAttrColor(getContext(),
                R.attr.mathJaxBackground));

        StringBuilder builder = new StringBuilder();
        try (Reader reader = new BufferedReader(new InputStreamReader(
                getResources().getAssets().open("file/article_template.html")))) {
            char[] buffer = new char[2048];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
            }
        }

        String dateString;
        // For a today timestamp, the "today" string wraps just the time. Any other day shows date,
        // year and time, all abbreviated.
        if (DateUtils.isToday(publishDate.getTime())) {
            dateString = getContext().getString(R.string.formatted_today, DateUtils
                    .formatDateTime(getContext(), publishDate.getTime(),
                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME));
        } else {
            dateString = DateUtils
                    .formatDateTime(getContext(), publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_ABBREV_ALL);
        }

        boolean isShowImages = Prefs.isShowArticleImage(getContext());

        String sourceContent = content;
        // With images turned off, the content is escaped first and then stripped of images. That
        // means later steps see the processed text, not the raw feed HTML.
        if (!isShowImages) {
            Logger.debug("remove images of article");
            sourceContent = TextEscaper.escape(content);
            sourceContent = HtmlUtils.removeImages(sourceContent);
        }


        String realContent;
        // Pure-read mode passes the content through HtmlCleaner. Otherwise only embedded tweets
        // are expanded.
        if (Prefs.isPureArticleRead(getContext())) {
            Logger.debug("clean article");
            realContent = HtmlCleaner.clean(sourceContent);
        } else {
            Logger.debug("process block tags only");
            realContent = TweetEmbedder.embedTweets(sourceContent);
        }

        // The value is the estimated reading minutes, despite the variable's name, and it fills
        // the time_read string.
        int articleWordsCount = HtmlUtils.estimateReadingMinutes(realContent);

        final String timeRead = getContext().getString(R.string.time_read, articleWordsCount);

        FontFamily font = fontPref.getValue();

        // A pro font chosen earlier falls back to the default when the purchase check fails, so
        // the page never asks for a font the user can no longer use.
        if (!MyApp.getInstance().isPurchase(null, false) && font.isPro()) {
            font = FontFamily.DEFAULT;
            Logger.info("The Font has been switched to default cause you are not pro anymore");
        }

        // An empty value for the math script URL drops the script when math parsing is off. In
        // pure-read mode a non-empty thumbnail is decoded from HTML to plain text before going
        // into the enclosure block.
        String articleHtml = builder.toString()
                .replace("${articleFont}", font.getFamily())
                .replace("${externalFontList}", getExternalFontListCss())
                .replace("${articleFontSize}", String.valueOf(fontSizePref.getValue()))
                .replace("${articleLineHeight}", String.valueOf(lineHeightPref.getValue()))
                .replace("${articleAlignment}", alignmentPref.getValue().name())
                .replace("${contentHorizontalPadding}", String.valueOf(contentPaddingPref.getValue()))
                .replace("${contentBottomPadding}", String.valueOf(bottomPadding))
                .replace("${contentTopPadding}", String.valueOf(topPadding))
                .replace("${backgroundColor}", white)
                .replace("${preformattedTextBackground}", preformattedTextBackground)
                .replace("${textColor}", textColorPrimary)
                .replace("${textSecondaryColor}", textColorSecondary)
                .replace("${accentColor}", accentColor)
                .replace("${mathJaxColor}", mathJaxColor)
                .replace("${mathJaxScriptUrl}",
                        Prefs.isMathParse(getContext()) ?
                                "https://cdn.jsdelivr.net/npm/mathjax@3/es5/tex-mml-chtml.js" :
                                "")
                .replace("${source}", TextEscaper.escape(subscriptionTitle))
                .replace("${translate_article}", getContext().getString(R.string.translate_article))
                .replace("${title}", TextEscaper.escape(title))
                .replace("${author}",
                        TextUtils.isEmpty(author) ? "" : String.format("%s %s", getContext().getString(R.string.author), author))
                .replace("${date}", dateString)
                .replace("${time_read}", timeRead)
                .replace("${enclosure}", fullText ? HtmlUtils.getEnclosureDiv(realContent, enclosure, Prefs.isPureArticleRead(getContext()) && !TextUtils.isEmpty(feedEntry.thumbnail()) ? Html.fromHtml(feedEntry.thumbnail()).toString() : feedEntry.thumbnail(), isShowImages) : "")
                .replace("${content}", TextEscaper.escape(realContent))
                .replace("${feedUrl}", TextEscaper.escape(feedEntry.url()))
                .replace("${SubUrl}", TextEscaper.escape(feedEntry.subscriptionWebsiteUrl()));

        return articleHtml;
    }


    private String feedBaseUrl(String feedUrl) {
        try {
            Uri uri = Uri.parse(feedUrl);
            return uri.getScheme() + "://" + uri.getAuthority() + "/";
        } catch (Exception e) {
            Logger.error(e, "Failed to parse base URL from feed URL: " + feedUrl);
            return feedUrl;
        }
    }


    /**
     * Works in three modes from preferences: "none" does nothing, "always" shows the translation
     * UI at once, and any other value runs language detection on an io thread. Detection then
     * shows the UI only for a foreign language.
     */
    private void showTranslateButton() {
        String translateMode = Prefs.getArticleViewTranslate(getContext());

        if (getContext().getString(R.string.pref_article_view_show_translate_values_none)
                .equals(translateMode)) {
            Logger.debug("do not show translate button");
        } else if (getContext().getString(R.string.pref_article_view_show_translate_values_always)
                .equals(translateMode)) {
            showTranslateLayout();
        } else {
            Observable.just(0)
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::identifyLanguage, e -> {
                        Logger.error("Language call error", e);
                    });
        }
    }

    /**
     * Compares the device's default language code with the detected one, ignoring case. For
     * example, device "en" and detected "fr" shows the translation UI, while "EN" against "en"
     * does not.
     */
    private void onLanguageIdentified(String language) {
        Logger.debug("Language identification success %s", language);
        if (!Locale.getDefault().getLanguage().equalsIgnoreCase(language)) {
            showTranslateLayout();
        }
    }

    /**
     * Samples the full text while it is loading or shown, and the feed content otherwise. The HTML
     * is reduced to plain text and cut to its first 200 characters, so a 5000-character article
     * sends 200 and a 150-character one sends all 150. The result arrives later through the task's
     * listeners.
     */
    private void identifyLanguage(Integer ignored) {
        String contentToIdentify = fullTextLoading ? feedEntry.fullText() : feedEntry.content();
        String realContent = Html.fromHtml(contentToIdentify).toString();
        if (!TextUtils.isEmpty(realContent) && realContent.length() > 200) {
            realContent = realContent.substring(0, 200);
        }
        fragment.getLanguageIdentifier().identifyLanguage(realContent)
                .addOnSuccessListener(this::onLanguageIdentified)
                .addOnFailureListener(e -> {
                    Logger.error("Language identification error", e);
                });
    }

    public boolean isAiSummaryShown() {
        return aiSummaryShown;
    }

    public boolean isFullTextLoading() {
        return fullTextLoading;
    }

    /**
     * Reading and clearing in one step means each image tap is reported to the caller only once.
     */
    public boolean consumeImageSelected() {
        boolean selected = imageSelected;
        imageSelected = false;
        return selected;
    }

    /**
     * Clears restoringScroll until the new page reaches full progress again. The base URL from
     * feedBaseUrl lets relative paths in the entry resolve.
     */
    public void loadHtml(String html) {
        restoringScroll = false;
        String baseUrl = feedBaseUrl(feedEntry.url());
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    /**
     * Image hits open the image action dialog, and plain link hits open the URL actions dialog.
     * Returning false leaves the long press unconsumed, so the WebView's own handling still runs.
     */
    public boolean onImageLongClick(View view) {
        final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
        switch (hitTestResult.getType()) {
            case WebView.HitTestResult.IMAGE_TYPE:
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                String imageUrl = hitTestResult.getExtra();
                showImageActions(imageUrl);
                break;

            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                String url = hitTestResult.getExtra();
                UrlActionsDialogs.showUrlActions((AppCompatActivity) getContext(), url);
                break;
        }
        return false;
    }

    public void openInCustomTab() {
        CustomTabHelper.openUrl((Activity) getContext(), feedEntry.url());
    }


    /**
     * Each apply method runs after a preference changes and restyles the page already loaded, so
     * no rebuild is needed. New pages get the same values from the template in buildArticleHtml.
     */
    public void applyTextAlign() {
        webView.loadUrl("javascript:(function(){"
                + "document.getElementsByTagName('body')[0].style.textAlign = '" + alignmentPref.getValue().name() + "'; })()");
    }

    public void applyFontFamily() {
        webView.loadUrl("javascript:(function(){"
                + "document.getElementsByTagName('body')[0].style.fontFamily = '" + fontPref.getValue().getFamily() + "'; })()");
    }

    /**
     * Font size and line height are applied as em units to the article-content element. For
     * example, a value of 1.2 becomes "1.2em".
     */
    public void applyFontSize() {
        webView.loadUrl("javascript:(function(){"
                + "document.getElementById('article-content').style.fontSize = '" + String.valueOf(fontSizePref.getValue()) + "em'; })()");
    }

    /**
     * Adds a script tag whose src is the scheme and host of the fixed URL plus a path containing
     * "focus.reader.location". interceptResponse answers that path from the bundled
     * js/translator.js asset, so the script comes from the app, not the network.
     */
    public void getCommendLoadGoogleTranslate() {
        String url = "https://www.baidu.com";
        Uri uri = Uri.parse(url);
        webView.loadUrl("javascript: (function(){ console.log('try to inject translate js file');var iconEl = document.createElement('script');iconEl.setAttribute('type', 'text/javascript');" +
                "iconEl.setAttribute('src', '" + uri.getScheme() + "://" + uri.getHost() + "/focus.reader.location/js/translator.js');" +
                "document.head.appendChild(iconEl);})(); ");
    }

    public String getExternalFontListCss() {
        StringBuilder builder = new StringBuilder();
        for (FontFamily font : FontFamily.EXTERNAL_FONTS) {
            if (font.isExternal()) {
                builder.append("@font-face {\n");
                builder.append("font-family: " + "'" + font.getFamily() + "';\n");
                builder.append("src: " + "url('" + font.getUrl() + "');\n");
                builder.append("}\n");
            }
        }
        return builder.toString();
    }

    public ArticleWebView getWebView() {
        return webView;
    }

    /**
     * Stores the current vertical scroll both in the in-memory entry and in the database.
     * onProgressChanged then scrolls back to it the next time this entry's page loads.
     */
    public void saveReadingProgress() {
        Logger.debug("setLastReadingProgress");
        feedEntry = FeedEntry.builder(feedEntry).progress(webView.getScrollY()).build();
        MyApp.getDatabase(getContext()).getEntryExtra().setLastReadingProgress(feedEntry, webView.getScrollY());
    }


    public void applyLineHeight() {
        webView.loadUrl("javascript:(function(){"
                + "document.getElementById('article-content').style.lineHeight = '" + String.valueOf(lineHeightPref.getValue()) + "em'; })()");
    }

    /**
     * Left and right padding are set by two separate injections that use the same pixel value.
     */
    public void applyContentPadding() {
        webView.loadUrl("javascript:(function(){"
                + "document.getElementsByTagName('body')[0].style.paddingRight = '" + String.valueOf(contentPaddingPref.getValue()) + "px'; })()");
        webView.loadUrl("javascript:(function(){"
                + "document.getElementsByTagName('body')[0].style.paddingLeft = '" + String.valueOf(contentPaddingPref.getValue()) + "px'; })()");
    }

    /**
     * Autofetch shows the summary when the entry asks for auto AI text or already has cached AI
     * text. If not, the original content loads only when full text is neither wanted nor cached,
     * or the purchase check fails. In the remaining case the full-text path has loaded the page
     * already. A manual call toggles: a shown summary with refreshPage false returns to the
     * original, and any other case fetches a summary.
     */
    public void fetchContent(boolean autoFetch, boolean refreshPage) {
        if (autoFetch) {
            if (feedEntry.autoGetAIText() || !TextUtils.isEmpty(feedEntry.aiText())) {
                fetchAiSummary(false);
            } else if (!(feedEntry.autoGetFullText() || !TextUtils.isEmpty(feedEntry.fullText()))
                    || !MyApp.getInstance().isPurchase(null, false)) {
                loadContent();
            }

        } else {
            if (aiSummaryShown && !refreshPage) {
                loadContent();
            } else {
                fetchAiSummary(refreshPage);
            }
        }
    }

    /**
     * Autofetch with full text wanted or cached, and a passing purchase check, fetches full text.
     * fromRefresh=true makes the fetch run the summary check once it finishes. Any other autofetch
     * case loads the original content and then runs the summary check. A manual call toggles away
     * from full text, or, after a purchase check that may prompt the user, fetches it using any
     * cached copy.
     */
    public void refreshContent(boolean autoFetch) {
        if (autoFetch) {
            if (!((feedEntry.autoGetFullText() || !TextUtils.isEmpty(feedEntry.fullText()))
                    && MyApp.getInstance().isPurchase(null, false))) {
                loadContent();
                fetchContent(true, false);
            } else {
                fetchFullText(false, true);
            }
        } else {
            if (fullTextLoading) {
                loadContent();
            } else {
                if (!MyApp.getInstance().isPurchase(getContext(), true)) {
                    return;
                }
                fetchFullText(false, false);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Everything from here on needs webView from onFinishInflate, and needs feedEntry and
        // fragment from their setters. The initial refreshContent(true) and the event-bus
        // subscription read both.
        glideRequests = Glide.with(getContext());

        Prefs prefs = MyApp.getPrefs(getContext());

        fontPref = prefs.articleFont;
        adContainer = findViewById(R.id.ad_container);
        fontSizePref = prefs.articleFontSize;
        lineHeightPref = prefs.articleLineHeight;
        alignmentPref = prefs.articleAlignment;
        contentPaddingPref = prefs.articleMargin;

        contentPaddingPref.addListener(paddingListener);
        fontPref.addListener(fontListener);
        fontSizePref.addListener(fontSizeListener);
        lineHeightPref.addListener(lineHeightListener);
        alignmentPref.addListener(alignmentListener);

        translator = new MercuryParser();

        // The bridge is registered before any page loads, so the template's script and the
        // injected image script can reach "Article".
        webView.addJavascriptInterface(new ArticleJsInterface(), "Article");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        // Handles page progress and fullscreen video. Progress 100 restores the scroll position
        // and sets up image taps and the translation button.
        webView.setWebChromeClient(new WebChromeClient() {

            private void injectImageClickListener() {
                addImageClickListener();
            }


            // Undoes onShowCustomView: it restores user orientation and the previous fullscreen
            // mode, drops keep-screen-on, removes the video view, and then tells the WebView the
            // custom view is gone. It returns early when no video is showing.
            @Override
            public void onHideCustomView() {
                if (customView == null)
                    return;
                fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                if (Prefs.isFullScreen(fragment.getActivity())) {
                    UiHelper.setImmersiveMode(fragment.getActivity(), false, false);
                } else {
                    UiHelper.setFullScreen(fragment.getActivity(), false);
                }
                fragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                customView.setVisibility(View.GONE);
                videoContainer.removeView(customView);
                customView = null;
                videoContainer.setVisibility(View.GONE);
                customViewCallback.onCustomViewHidden();
                webView.setVisibility(View.VISIBLE);
            }


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    Logger.debug("load webcontent finish " + feedEntry.title());
                    restoringScroll = true;
                    // The delay gives the page's own scripts time to run before the image script
                    // looks for the functions it calls.
                    webView.postDelayed(() -> injectImageClickListener(), 100);
                    // A stored progress of 0 means "top", so no scroll happens. For example, a
                    // saved value of 1800 scrolls the page to y=1800.
                    int progress = feedEntry.progress();
                    if (progress > 0) {
                        Logger.debug("scroll to %d", progress);
                        webView.scrollTo(0, progress);
                    }
                    showTranslateButton();
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                webView.setVisibility(INVISIBLE);
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                fragment.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (Prefs.isFullScreen(fragment.getActivity())) {
                    UiHelper.setImmersiveMode(fragment.getActivity(), true, true);
                } else {
                    UiHelper.setFullScreen(fragment.getActivity(), true);
                }
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fragment.hideActions();
                    }
                }, 1000);
                fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                videoContainer.addView(view);
                customView = view;
                customViewCallback = callback;
                videoContainer.setVisibility(View.VISIBLE);
            }
        });


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return interceptResponse(request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return interceptResponse(url);
            }

            // Image requests by extension are downloaded through Glide with the entry URL as
            // Referer and cached on disk. The handler blocks on the download future, which is
            // allowed because this callback runs off the UI thread. A failed download falls back
            // to a normal load. Known translation stylesheet URLs and "focus.reader.location"
            // script and style paths are served from bundled assets.
            private WebResourceResponse interceptResponse(String url) {
                Uri uri = Uri.parse(url);
                String path = uri.getLastPathSegment();
                if (path != null && imagePattern.matcher(path).find()) {
                    Logger.debug("Loading image resource:" + path);
                    // SVG files are left to the WebView itself
                    if (path.toLowerCase().endsWith(".svg")) {
                        return null;
                    }
                    GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                            .addHeader("Referer", feedEntry.url())
                            .build());
                    Future future = glideRequests.download(glideUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .priority(Priority.IMMEDIATE)
                            .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

                    try {
                        File cacheFile = (File) future.get();
                        return new WebResourceResponse("image*//*", "base64",
                                new FileInputStream(cacheFile));
                    } catch (Exception e) {
                        Logger.error(e, "Cannot override loading resource %s", url);
                    }
                } else if (url.equalsIgnoreCase("https://translate.googleapis.com/translate_static/css/translateelement.css") ||
                        url.equalsIgnoreCase("https://translate-googleapis.vercel.app/translate_static/css/translateelement.css")
                        || url.equalsIgnoreCase("https://news.reader.example/js/translate/translateelement.css")) {
                    try {
                        return new WebResourceResponse("text/css", StandardCharsets.UTF_8.displayName(),
                                getContext().getAssets().open("css/translateelement.css"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (url.contains("focus.reader.location")) {
                    try {
                        if (url.contains("js/translator.js")) {
                            return new WebResourceResponse("text/javascript", StandardCharsets.UTF_8.displayName(),
                                    getContext().getAssets().open("js/translator.js"));
                        } else if (url.contains("js/immersive_translator.js")) {
                            return new WebResourceResponse("text/javascript", StandardCharsets.UTF_8.displayName(),
                                    getContext().getAssets().open("js/immersive_translator.js"));
                        } else if (url.contains("css/pico.min.css")) {
                            return new WebResourceResponse("text/css", StandardCharsets.UTF_8.displayName(),
                                    getContext().getAssets().open("css/pico.min.css"));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Logger.error("onReceivedSslError:" + error.toString());
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setMessage(view.getContext().getString(R.string.ssl_failed_tip));

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });

                final AlertDialog dialog = builder.create();
                // The user decides whether to continue despite the certificate error
                dialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug("loading url %s", url);
                CustomTabHelper.openUrl((Activity) getContext(), url);
                return true;
            }

        });

        // Long presses go to onImageLongClick, which picks the dialog from the hit-test type.
        webView.setOnLongClickListener(this::onImageLongClick);

        refreshContent(true);

        // Every article view receives position events. reloadFullTextWay ignores them unless this
        // view is the fragment's current one.
        subscriptions.add(MyApp.getEventBus(fragment.getActivity())
                .observe(PositionIndexEvent.class)
                .subscribe(this::onIndexChanged));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        contentPaddingPref.removeListener(paddingListener);
        fontPref.removeListener(fontListener);
        fontSizePref.removeListener(fontSizeListener);
        lineHeightPref.removeListener(lineHeightListener);
        alignmentPref.removeListener(alignmentListener);

        loadSubscription.unsubscribe();

        webView.stopLoading();
        webView.destroy();
        fullTextWebView.stopLoading();
        fullTextWebView.destroy();
        subscriptions.unsubscribe();
    }


    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        webView = findViewById(R.id.webview);
        fullTextWebView = findViewById(R.id.get_full_web_view);
        videoContainer = findViewById(R.id.video_fullView);
    }


    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (MyApp.getInstance().isPurchase(null, false)) {
            Logger.debug("not start timer for pro user");
        }
    }

    /**
     * Preselects the way chosen through a position event, or the entry's stored way while none has
     * been chosen.
     */
    public void showFullTextWayDialog() {
        SwitchFullTextGetWayFragment.showDialog(fragment.getFragmentManager(), fullTextWayIndex < 0 ? feedEntry.getFullTextWayUseIndex() : fullTextWayIndex);
    }

    /**
     * Converts physical pixels to CSS pixels, truncating. For example, 84 px at density 2.625
     * gives 32, and 100 px gives 38.
     */
    public void setContentBottomPadding(int contentBottomPadding) {
        this.bottomPadding = (int) (contentBottomPadding / getResources().getDisplayMetrics().density);
    }

    public void setContentTopPadding(int top) {
        this.topPadding = (int) (top / getResources().getDisplayMetrics().density);
    }

    /**
     * It must be set before attach. Later loads may replace it with rebuilt copies.
     */
    public void setFeedEntry(FeedEntry feedEntry) {
        this.feedEntry = feedEntry;
    }

    public void setFragment(ArticleFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Forwards to the inner WebView, so it works only after onFinishInflate.
     */
    public void setOnScrollListener(OnScrollListener scrollListener) {
        webView.setOnScrollListener(scrollListener);
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        webView.setOnTouchListener(onTouchListener);
    }

    public interface OnScrollListener {
        void onScrollChanged(int l, int t, int oldL, int oldT);
    }


    /**
     * Methods here are called by page scripts through the name "Article" and run on a WebView
     * background thread. Any UI work is therefore posted to the activity's UI thread.
     */
    public class ArticleJsInterface {

        @JavascriptInterface
        public void articleImages(String items) {
            try {
                JSONArray array = new JSONArray(items);
                synchronized (imageAlts) {
                    for (int i = 0; i < array.length(); i++) {
                        imageAlts.put(array.getJSONObject(i).getString("src"),
                                array.getJSONObject(i).getString("alt"));
                    }
                }
            } catch (JSONException e) {
                Logger.warn(e, "Cannot retrieve article images");
            }

        }

        @JavascriptInterface
        public void getImmersiveTranslate() {
            String url = "https://www.baidu.com";
            Uri uri = Uri.parse(url);
            fragment.getActivity().runOnUiThread(() -> injectImmersiveTranslator(uri));
        }

        private void injectImmersiveTranslator(Uri uri) {
            webView.loadUrl("javascript: (function(){ console.log('try to inject immersive translate js file');var iconEl = document.createElement('script');iconEl.setAttribute('type', 'text/javascript');" +
                    "iconEl.setAttribute('src', '" + uri.getScheme() + "://" + uri.getHost() + "/focus.reader.location/js/immersive_translator.js');" +
                    "document.head.appendChild(iconEl);})(); ");
        }

        @JavascriptInterface
        public void imageSelected(String src, String alt, float top, float left, float right, float bottom) {
            Logger.debug("Image selected (%f, %f, %f, %f) %s", top, left, right, bottom, src);
            imageSelected = true;
            float scale = getContext().getResources().getDisplayMetrics().density;
            ((Activity) getContext()).runOnUiThread(() -> {
                openImageViewer(src, alt, left, scale, top, right, bottom);
            });
        }

        /**
         * The URL list is copied under the lock so the viewer gets a stable snapshot. Bounds are
         * scaled by density to screen pixels. For example, left 10 at density 3 becomes 30.
         */
        private void openImageViewer(String src, String alt,
                                     float left, float scale,
                                     float top, float right, float bottom) {
            ArrayList<String> imageUrls;
            synchronized (imageAlts) {
                imageUrls = new ArrayList<>(imageAlts.keySet());
            }
            ArticleImageActivity.start((Activity) getContext(),
                    src,
                    alt, new RectF(left * scale, top * scale,
                            right * scale, bottom * scale),
                    imageUrls);
        }

        @JavascriptInterface
        public void playAudio(String url) {
            Intent audioIntent = new Intent(Intent.ACTION_VIEW);
            audioIntent.setDataAndType(Uri.parse(url), "audio/*");

            if (!Intents.startActivitySafely(getContext(), audioIntent)) {
                UiHelper.showSnack(fragment.getActivity(), R.string.app_not_installed, 0);
            }
        }

    }

    private void onIndexChanged(PositionIndexEvent indexChangedEvent) {
        reloadFullTextWay(indexChangedEvent.getPosition());
    }

    /**
     * A shown summary is kept unless fromRefresh is set. An empty API key opens the key dialog and
     * stops. A cached summary is reused unless this is a refresh. Otherwise the text is summarised
     * from the full text, or from the content when there is none. The offline message does not
     * stop the request. A model or prompt in the entry's AI config overrides the defaults.
     */
    private void fetchAiSummary(boolean fromRefresh) {
        if (aiSummaryShown && !fromRefresh) {
            return;
        }

        String apiKey = MyApp.getPrefs(getContext()).chatGptKey.getValue();

        if (TextUtils.isEmpty(apiKey)) {
            EditChatGptKeyFragment.showDialog(fragment.getFragmentManager());
            return;
        }

        String fullText = TextUtils.isEmpty(feedEntry.fullText()) ? feedEntry.content() : feedEntry.fullText();

        final boolean getAiSummaryFromDb = !TextUtils.isEmpty(feedEntry.aiText()) && !fromRefresh;

        if (!NetworkUtils.isNetworkConnected(getContext()) && !getAiSummaryFromDb) {
            UiHelper.showSnack(getContext(), R.string.you_are_offline, 0);
        }

        // With no source text there is nothing to summarise, so the loading child is never shown.
        if (TextUtils.isEmpty(fullText)) {
            return;
        }

        String realContent = Html.fromHtml(fullText).toString();

        Logger.debug("Fetching ai summary content");

        setDisplayedChild(1);

        FeedAIConfig config = JsonHelper.fromJson(feedEntry.aiConfig(), FeedAIConfig.class);
        String modelName = config != null && !TextUtils.isEmpty(config.modelName) ? config.modelName : MyApp.getPrefs(getContext()).chatGptModelName.getValue();
        String promptStr = config != null && !TextUtils.isEmpty(config.promptStr) ? config.promptStr : getContext().getString(R.string.summarization_prompt);
        Observable aiWorker = getAiSummaryFromDb ? Observable.create(this::emitAiText) : AiSummarizer.create().summarize(getContext(), modelName, promptStr, realContent);

        loadSubscription = aiWorker.map(data -> buildAiSummaryHtml(getAiSummaryFromDb, data))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAiSummaryLoaded, this::onAiSummaryError);
    }

    /**
     * The subscriber for Observable.create. It emits the cached AI text once and completes.
     */
    private void emitAiText(Object data) {
        Subscriber<String> subscriber = (Subscriber<String>) data;
        subscriber.onNext(feedEntry.aiText());
        subscriber.onCompleted();
    }

    /**
     * A fresh summary is saved to the database, put into a rebuilt entry and pushed to the
     * fragment before the page is built. A cached one is used as it arrives. Either way the
     * summary becomes the page content, with no enclosure. An IOException from the template is
     * rethrown through OnErrorThrowable so it reaches onAiSummaryError.
     */
    private Object buildAiSummaryHtml(boolean getAiSummaryFromDb, Object data) {
        try {
            String aiSummaryText = null;
            if (!getAiSummaryFromDb) {
                Logger.info("get ai summary from web");
                aiSummaryText = (String) data;
                MyApp.getDatabase(getContext()).getEntryExtra().saveAiText(feedEntry, aiSummaryText, 0);
            } else {
                Logger.info("use ai summary from db");
            }
            if (!getAiSummaryFromDb) {
                feedEntry = FeedEntry.builder(feedEntry).aiText(aiSummaryText).build();
                fragment.replaceEntry(feedEntry);
            }
            return buildArticleHtml(feedEntry.subscriptionLabel(), feedEntry.title(), feedEntry.author(), feedEntry.published(), !getAiSummaryFromDb ? aiSummaryText : (String) data, null, false);
        } catch (IOException e) {
            throw OnErrorThrowable.from(e);
        }
    }

    private void onAiSummaryLoaded(Object data) {
        loadHtml((String) data);
        setDisplayedChild(0);
        aiSummaryShown = true;
        fragment.updateAiButton();
    }

    /**
     * Resets the summary state and leaves the loading child. It then shows the error message and
     * records the exception for crash reporting.
     */
    private void onAiSummaryError(Object data) {
        aiSummaryShown = false;
        setDisplayedChild(0);

        MessageDialog.show((FragmentActivity) getContext(), ((Throwable) data).getMessage());
        FirebaseCrashlytics.getInstance().recordException((Throwable) data);
    }


    /**
     * Rebuilds the original-content page on an io thread and loads it on the main thread. It is
     * added to the composite so detach cancels it.
     */
    private void loadContent() {
        subscriptions.add(Observable.create(this::emitArticleHtml)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onContentLoaded, this::onContentError));
    }

    /**
     * Passes the built HTML through, or reports a template read failure as onError.
     */
    private void emitArticleHtml(Subscriber subscriber) {
        String html = null;
        try {
            html = buildContentHtml();
            subscriber.onNext(html);
            subscriber.onCompleted();
        } catch (IOException e) {
            e.printStackTrace();
            subscriber.onError(e);
        }
    }


    /**
     * The original content is now shown, so both the full-text and summary flags are cleared and
     * both fragment buttons are refreshed.
     */
    private void onContentLoaded(Object data) {
        Logger.debug("load entity finish " + feedEntry.title());

        loadHtml((String) data);
        fullTextLoading = false;
        aiSummaryShown = false;
        fragment.updateFullTextButton();
        fragment.updateAiButton();
    }

    private void onContentError(Throwable error) {
        Logger.error(error, "Cannot load content for entry %s",
                feedEntry.title());
    }


    /**
     * Looks up the alt text the page reported for this URL. An empty URL hides the copy and save
     * actions, and empty alt text hides the alt-text action.
     */
    private void showImageActions(final String url) {
        final String alt;
        synchronized (imageAlts) {
            alt = imageAlts.get(url);
        }
        ActionsDialog dialog = ActionsDialog.newInstance(url,
                R.menu.dialog_image_actions);
        dialog.setMenuPrepareListener(menu -> {
            if (TextUtils.isEmpty(url)) {
                menu.findItem(R.id.action_alt_copy_url).setVisible(false);
                menu.findItem(R.id.action_save).setVisible(false);
            }
            if (TextUtils.isEmpty(alt)) {
                menu.findItem(R.id.action_view_alt_text).setVisible(false);
            }
        });

        dialog.setItemSelectedListener(menuItemId -> onImageMenuAction(url, alt, menuItemId));
        dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), null);
    }

    private void onImageMenuAction(String url, String alt, int menuItemId) {
        performImageAction(url, alt, menuItemId);
    }

    /**
     * A second request while full text is loading or shown is ignored unless ignoreDatabase is
     * set. ignoreDatabase also skips any cached text and forces a fresh fetch, which is what a way
     * change needs. As with the summary, the offline message does not stop the request.
     */
    private void fetchFullText(boolean ignoreDatabase, boolean fromRefresh) {
        if (fullTextLoading && !ignoreDatabase) {
            return;
        }

        final String articleFullText = feedEntry.fullText();
        final boolean getFullTextFromDb = !TextUtils.isEmpty(articleFullText) && !ignoreDatabase;

        if (!NetworkUtils.isNetworkConnected(getContext()) && !getFullTextFromDb) {
            UiHelper.showSnack(getContext(), R.string.you_are_offline, 0);
        }

        Logger.debug("Fetching readable content");
        fullTextLoading = true;

        setDisplayedChild(1);

        Observable getFullTextWorker;
        // Cached text is emitted as it is. Otherwise the effective way is fullTextWayIndex when it
        // is non-negative, or else the entry's stored way. For example, an override of 1 uses the
        // loader with flag true, while no override with stored way 0 uses the loader with the
        // entry's own flag.
        if (getFullTextFromDb) {
            getFullTextWorker = Observable.create(subscriber -> {
                subscriber.onNext(articleFullText);
                subscriber.onCompleted();
            });
        } else {
            // way 2 parses the page in a WebView, the others use the parser service
            getFullTextWorker = (fullTextWayIndex >= 0 ? fullTextWayIndex == 2 : feedEntry.getFullTextWayUseIndex() == 2) ? translator.parseInWebView(feedEntry.url(), fullTextWebView) : new OriginalContentLoader().getOriginalContent(feedEntry.url(), fullTextWayIndex >= 0 ? fullTextWayIndex == 1 : feedEntry.getFullTextUseFeedbin());
        }
        loadSubscription = getFullTextWorker.map(data -> buildFullTextHtml(getFullTextFromDb, data))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> onFullTextLoaded(fromRefresh, data), data -> onFullTextError(fromRefresh, data));
    }

    /**
     * Fresh text is saved and the entry is marked as having cached full text, so the next
     * autofetch finds it. The in-memory entry and the fragment's copy are updated. The page is
     * then built with the text as content and no enclosure.
     */
    private Object buildFullTextHtml(boolean getFullTextFromDb, Object data) {
        try {
            String fullText = null;
            if (!getFullTextFromDb) {
                Logger.info("get full text from web");
                fullText = (String) data;
                MyApp.getDatabase(getContext()).getEntryExtra().saveFullText(feedEntry, fullText, 0);
                MyApp.getDatabase(getContext()).getItemStore().markFullTextCached(feedEntry);
            } else {
                Logger.info("use full text from db");
            }
            if (!getFullTextFromDb) {
                feedEntry = FeedEntry.builder(feedEntry).fullText(fullText).build();
                fragment.replaceEntry(feedEntry);
            }
            return buildArticleHtml(feedEntry.subscriptionLabel(), feedEntry.title(), feedEntry.author(), feedEntry.published(), !getFullTextFromDb ? fullText : (String) data, null, false);
        } catch (IOException e) {
            throw OnErrorThrowable.from(e);
        }
    }

    /**
     * fullTextLoading is left true, which marks full text as shown. A refresh-triggered load then
     * checks whether a summary should follow.
     */
    private void onFullTextLoaded(boolean fromRefresh, Object data) {
        loadHtml((String) data);
        setDisplayedChild(0);
        fragment.updateFullTextButton();
        if (fromRefresh) {
            fetchContent(true, false);
        }
    }

    /**
     * Falls back to the original content, still runs the summary check when this was a refresh,
     * and reports the error.
     */
    private void onFullTextError(boolean fromRefresh, Object data) {
        fullTextLoading = false;
        setDisplayedChild(0);
        loadContent();
        if (fromRefresh) {
            fetchContent(true, false);
        }
        UiHelper.showSnack(getContext(), R.string.readability_error, 0);
        FirebaseCrashlytics.getInstance().recordException((Throwable) data);
    }

    /**
     * This is the only builder that passes the entry's enclosure and fullText=true, so the
     * enclosure block appears only on the original-content page.
     */
    private String buildContentHtml() throws IOException {
        return buildArticleHtml(feedEntry.subscriptionLabel(), feedEntry.title(),
                feedEntry.author(), feedEntry.published(), feedEntry.content(),
                feedEntry.enclosure(), true);
    }


    /**
     * Works on an io thread from Glide's cached file for the URL. Decoding only the bounds reads
     * the MIME type without loading pixels. gif and png keep their extensions, and anything else,
     * or an unknown type, becomes ".jpg". The file is copied under a random name in the temporary
     * folder before sharing, and a missing cache shows an error message instead.
     */
    private void shareImage(String url) {
        Observable.just(0)
                .observeOn(Schedulers.io())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object v) {
                        String imageCache = ImageUtils.getCachedImagePath(getContext(), url);
                        if (!TextUtils.isEmpty(imageCache)) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(imageCache, options);
                            String mimeType = options.outMimeType;
                            String ext;
                            if (!TextUtils.isEmpty(mimeType)) {
                                if (mimeType.contains("gif")) {
                                    ext = ".gif";
                                } else if (mimeType.contains("png")) {
                                    ext = ".png";
                                } else {
                                    ext = ".jpg";
                                }
                            } else {
                                ext = ".jpg";
                            }
                            String fileName = StoragePaths.tmpDir + File.separator + UUID.randomUUID() + ext;

                            Logger.debug("shareImage " + FileUtils.copyFile(imageCache, fileName));
                            Intents.shareFile(getContext(), fileName);
                        } else {
                            UiHelper.showSnack(getContext(), R.string.open_image_failed, 0);
                        }
                    }
                });
    }

    /**
     * Dispatches an image menu choice. JSONObject.quote makes the URL a valid JavaScript string
     * literal for the page's openImage call. For example, a"b becomes "a\"b".
     */
    public void performImageAction(String url, String alt, int action) {
        switch (action) {
            case R.id.action_save:
                fragment.saveImage(url);
                break;

            case R.id.action_view_alt_text:
                MessageDialog.show((FragmentActivity) getContext(), alt);
                break;

            case R.id.action_alt_copy_url:
                UiHelper.copyToClipboard(getContext(), url);
                break;

            case R.id.action_share:
                shareImage(url);
                break;

            case R.id.action_view_image:
                webView.evaluateJavascript("openImage(" + JSONObject.quote(url) + ")", null);
                break;
        }
    }

    /**
     * Only the fragment's current article view reacts. It stores the chosen way and refetches full
     * text while ignoring any cached copy.
     */
    private void reloadFullTextWay(int index) {
        if (fragment.getCurrentArticleView() != null && fragment.getCurrentArticleView() == this) {
            fullTextWayIndex = index;
            fetchFullText(true, false);
        } else {
            Logger.debug("not visible");
        }
    }

    /**
     * Reveals the page's translation container when the purchase check passes and
     * isTranslationModeGoogle is set. Otherwise it injects the bundled translator script.
     */
    public void showTranslateLayout() {
        Logger.debug("show translateLayout");
        WebView mWebView = webView;

        if (MyApp.getInstance().isPurchase(getContext(), false) && Prefs.isTranslationModeGoogle(getContext())) {
            mWebView.loadUrl("javascript:(function(){"
                    + "document.getElementById('translation-container').style.display = 'inherit'; })()");
        } else {
            getCommendLoadGoogleTranslate();
        }
    }
}
