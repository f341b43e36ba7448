/*
 * A JUnit rule that builds on ReadingFixture. Before each test it serves a German HTML page at /de
 * and an Alpha feed whose item for that page carries a one-paragraph feed text, then syncs; after
 * the test it hands cleanup back to ReadingFixture. Its helpers open the entry from the All list
 * and find the ArticleFragment's current ArticleView. They read the HTML last loaded into its
 * WebView through Robolectric's shadow, and they drive dialogs and the reading settings. They also
 * read the entry's entry_extra columns. Views are touched only inside onMain, and waitFor polls so
 * that asynchronous loading and storage can settle before a test asserts.
 */
package allen.town.focus.reader.ui.reading;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.nextStartedActivity;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static org.robolectric.Shadows.shadowOf;

import allen.town.focus.reader.R;
import allen.town.focus.reader.api.localRss.FeedServer;
import allen.town.focus.reader.api.localRss.LocalFeeds;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.ui.activity.ArticleActivity;
import allen.town.focus.reader.ui.activity.ReadingGroupActivity;
import allen.town.focus.reader.ui.activity.SettingsActivity;
import allen.town.focus.reader.ui.adapter.EntryAdapter;
import allen.town.focus.reader.ui.dialog.MessageDialog;
import allen.town.focus.reader.ui.fragment.ArticleFragment;
import allen.town.focus.reader.ui.fragment.SettingsFragment;
import allen.town.focus.reader.ui.fragment.SettingsSubFragment;
import allen.town.focus.reader.ui.widget.ArticleView;
import allen.town.focus_common.util.AppPreferences;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The article screen of a German entry of a local account (ReadingFixture's, with the entry "Heute im Garten"
 * added to the feed Alpha): its feed text is one paragraph, its page on 127.0.0.1 (/de) holds the whole
 * article between a menu and a footer.
 */
final class ArticleFixture extends ExternalResource {
    static final String TITLE = "Heute im Garten";
    static final String FEED_LAST = "Morgen ist ein neuer Tag.";
    /**
     * FEED_TEXT exists only in the feed item, while FIRST and PAGE_ONLY exist only on the page, so
     * a test can tell which source the article screen shows.
     */
    static final String FEED_TEXT = "Der Hund spielt im Garten. Die Katze sitzt auf dem Dach des Hauses und sieht dem Hund "
            + "beim Spielen zu. Am Nachmittag kommen die Kinder aus der Schule nach Hause und spielen mit den Tieren. Die "
            + "Sonne scheint den ganzen Tag, und das Wetter ist sehr warm. Am Abend essen alle zusammen im Garten. " + FEED_LAST;
    static final String FIRST = "Der Hund und die Katze spielen heute im Garten.";
    static final String PAGE_ONLY = "Die Sonne scheint und das Wetter ist sehr schön.";
    /**
     * The underlying fixture; tests reach its account, server, sync and entry lookups through this
     * field.
     */
    final ReadingFixture f = new ReadingFixture();

    @Override
    protected void before() throws Exception {
        f.before();
        // The page's article body is one paragraph holding FIRST and PAGE_ONLY, followed by six
        // numbered filler paragraphs ("Am Tag 1" to "Am Tag 6").
        StringBuilder article = new StringBuilder("<p>" + FIRST + " " + PAGE_ONLY + "</p>");
        for (int i = 1; i <= 6; i++) {
            article.append("<p>Am Tag ").append(i).append(" lesen alle Menschen in der Stadt ein neues Buch, und ")
                    .append("die Nachrichten aus der Welt sind gut. Es ist ein sehr schöner Tag im Jahr.</p>");
        }
        // The article sits between a nav menu and a footer, so a test can check whether only the
        // article part of the page is shown.
        f.server.put("/de", "text/html; charset=utf-8", "<html><head><title>" + TITLE + "</title></head><body>"
                + "<nav><a href=\"/\">Startseite</a> <a href=\"/kontakt\">Kontakt</a></nav>"
                + "<article><h1>" + TITLE + "</h1>" + article + "</article>"
                + "<footer>Impressum und Datenschutz</footer></body></html>");
        // Serves Alpha's feed with two items. The first is the entry for TITLE, 30 minutes old and
        // linking to /de, whose default summary is swapped for FEED_TEXT in an XML-escaped
        // paragraph. The second is Alpha one, an hour old.
        f.server.put("/alpha.xml", "application/rss+xml", f.rss("Alpha", "/alpha",
                ReadingFixture.item(TITLE, "/de", f.now - 30 * 60_000L).replace("Summary of " + TITLE, "&lt;p&gt;" + FEED_TEXT + "&lt;/p&gt;"),
                ReadingFixture.item("Alpha one", "/a1", f.now - FeedServer.HOUR)));
        // The sync runs only after both resources are in place, so the new entry is stored before
        // any test opens it.
        f.sync();
    }

    @Override
    protected void after() {
        f.after();
    }

    /** Pro, as test code may set it: the hour a rewarded ad gives. */
    static void withPro() {
        AppPreferences.setRewardTime(System.currentTimeMillis());
    }

    /** Opens the entry from the All list as a tap on its row does, and waits until its page is loaded. */
    ArticleActivity open(String title) {
        ReadingGroupActivity all = f.open(ReadingGroup.newAll(app(), 6));
        // The list loads asynchronously, so it is polled until the title appears before any row is
        // tapped.
        if (!waitFor(() -> ReadingFixture.listed(all).contains(title))) {
            throw new AssertionError("the list shows no " + title);
        }
        onMain(() -> {
            List<EntryAdapter.Item> items = ReadingFixture.entries(all).entryAdapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                // Items without an entry are skipped, and titles are matched exactly; a matching
                // row is tapped through the list's own click handler with its adapter position.
                if (items.get(i).entry != null && items.get(i).entry.title().equals(title)) {
                    ReadingFixture.entries(all).onEntryClick(items.get(i).entry, i);
                }
            }
        });
        // The tap only records the intent for ArticleActivity; Robolectric starts no activity by
        // itself, so it is launched here with that intent.
        ArticleActivity article = launch(ArticleActivity.class, nextStartedActivity());
        // shown stays null until the WebView has been given HTML, which marks that the page has
        // loaded.
        if (!waitFor(() -> shown(article) != null)) {
            throw new AssertionError("the article shows nothing");
        }
        return article;
    }

    static ArticleFragment fragment(ArticleActivity activity) {
        return (ArticleFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static ArticleView view(ArticleActivity activity) {
        // Null while the fragment is not yet attached, so shown can be polled early without
        // throwing.
        return fragment(activity) == null ? null : fragment(activity).getCurrentArticleView();
    }

    static ShadowWebView web(ArticleActivity activity) {
        return shadowOf(view(activity).getWebView());
    }

    /** The HTML the article's WebView was last given, or null (these helpers run on the main thread). */
    static String shown(ArticleActivity activity) {
        ArticleView view = view(activity);
        // Null when the view is missing or loadDataWithBaseURL has never been called; only HTML
        // passed that way is seen here.
        return view == null || web(activity).getLastLoadDataWithBaseURL() == null ? null
                : web(activity).getLastLoadDataWithBaseURL().data;
    }

    /** Waits until the article shows a page that holds the text. */
    static boolean shows(ArticleActivity activity, String text) {
        return waitFor(() -> {
            String html = shown(activity);
            return html != null && html.contains(text);
        });
    }

    /** Whether the screen shows the text in a view of its window (a snack). */
    static boolean snack(ArticleActivity activity, String text) {
        return waitFor(() -> {
            // Searches every TextView under the window's decor view; a view counts only when it is
            // shown and its text is exactly the given text.
            for (TextView view : ReadingFixture.findAll(activity.getWindow().getDecorView(), TextView.class)) {
                if (view.isShown() && text.contentEquals(view.getText())) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The message of the message dialog the screen shows, or null. */
    static String message(ArticleActivity activity) {
        // The result of this wait is ignored: if no dialog appears, the lookup below yields null.
        waitFor(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof MessageDialog));
        return onMain(() -> activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof MessageDialog).findFirst()
                .map(fragment -> fragment.requireArguments().getString("prompt_message_key")).orElse(null));
    }

    String stored(String column) {
        FeedEntry entry = f.entry(TITLE);
        // The id is bound as a parameter, but the column name is concatenated into the SQL, so it
        // must be a real column of entry_extra. The result is null when no row exists for the
        // entry.
        List<String> values = LocalFeeds.text("SELECT " + column + " FROM entry_extra WHERE id = ?", entry.id());
        return values.isEmpty() ? null : values.get(0);
    }

    /** In the shown dialog of the type: clicks the view (or types the text into it), then presses the button. */
    static void press(FragmentActivity activity, Class<? extends DialogFragment> type, int view, String text, int button) {
        // Fails with the dialog type's name when no showing dialog of that type appears within the
        // wait.
        if (!waitFor(() -> dialog(activity, type) != null)) {
            throw new AssertionError("no " + type.getSimpleName());
        }
        onMain(() -> {
            // Assumes the DialogFragment builds an AlertDialog, whose buttons are reached with
            // getButton.
            AlertDialog dialog = (AlertDialog) dialog(activity, type).getDialog();
            // A non-null text means the view is a text field to fill; with null the view is
            // clicked instead.
            if (text != null) {
                ((TextView) dialog.findViewById(view)).setText(text);
            } else {
                dialog.findViewById(view).performClick();
            }
            dialog.getButton(button).performClick();
        });
        // Gives the button's effect time to land before the caller checks it.
        run(200);
    }

    private static DialogFragment dialog(FragmentActivity activity, Class<? extends DialogFragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only a fragment whose dialog exists and is showing counts, so a dismissed dialog
            // still held by the fragment manager is skipped.
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    /** The reading settings of the settings screen, opened from its index when not yet shown. */
    static SettingsSubFragment reading(SettingsActivity settings) {
        // At most two rounds. The first finds the reading sub-screen if it is already shown;
        // otherwise it clicks the Reading row of the root SettingsFragment and looks again once.
        // Failing both rounds throws.
        for (int i = 0; i < 2; i++) {
            SettingsSubFragment reading = onMain(() -> settings.getSupportFragmentManager().getFragments().stream()
                    .filter(SettingsSubFragment.class::isInstance).map(SettingsSubFragment.class::cast).findFirst().orElse(null));
            if (reading != null) {
                return reading;
            }
            onMain(() -> ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content))
                    .findPreference(app().getString(R.string.reading)).performClick());
            run(200);
        }
        throw new AssertionError("no reading settings");
    }

    static boolean waitFor(Callable<Boolean> condition) {
        // Every wait in these helpers uses the same limit of 30 with LocalFeeds.waitFor.
        return LocalFeeds.waitFor(30, condition);
    }

    static void click(ArticleActivity activity, int id) {
        // Used for toolbar actions such as R.id.action_ai; the short run lets the click's work
        // start before the caller waits or checks.
        onMain(() -> activity.findViewById(id).performClick());
        run(100);
    }
}
