/*
 * Tests for adding a feed by its URL to a local account. The feeds come from a local FeedServer
 * that serves an RSS feed, an Atom feed and a plain HTML page. setUp also points the
 * focus.feedly.url property at that server, so requests to the search service get 404 answers.
 * Each test types or hands a URL to the add screen, waits for result rows, and follows the started
 * intents into the preview. It then checks the stored subscription and entries with LocalFeeds SQL
 * queries. tearDown clears the property and closes the server.
 */
package allen.town.focus.reader.ui;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.nextStartedActivity;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static allen.town.focus.reader.AppTest.startWorkManager;
import static allen.town.focus.reader.api.localRss.FeedServer.atom;
import static allen.town.focus.reader.api.localRss.FeedServer.atomEntry;
import static allen.town.focus.reader.api.localRss.FeedServer.hoursAgo;
import static allen.town.focus.reader.api.localRss.FeedServer.rss;
import static allen.town.focus.reader.api.localRss.FeedServer.rssItem;
import static allen.town.focus.reader.api.localRss.LocalFeeds.count;
import static allen.town.focus.reader.api.localRss.LocalFeeds.signIn;
import static allen.town.focus.reader.api.localRss.LocalFeeds.text;
import static allen.town.focus.reader.api.localRss.LocalFeeds.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import allen.town.focus.reader.R;
import allen.town.focus.reader.api.localRss.FeedServer;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.ui.activity.AddContentActivity;
import allen.town.focus.reader.ui.activity.FeedItemActivity;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.util.DateFormatter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Date;

/** Adding a feed by its URL (AddContentActivity, FeedItemActivity) on a local account. */
@RunWith(RobolectricTestRunner.class)
public class AddContentTest {
    /**
     * Item dates 30 and 3 hours old; the preview expects them in this order, each formatted with
     * DateFormatter.
     */
    private final Date first = hoursAgo(30), second = hoursAgo(3);
    private FeedServer server;
    private Account account;

    @Before
    public void setUp() throws Exception {
        startWorkManager();
        server = new FeedServer();
        // Each feed gets two items, so a full sync is expected to store two entries.
        server.put("/rss.xml", "application/rss+xml", rss("Rss Site", "http://site.test/", null,
                rssItem("R one", "http://site.test/1", first) + rssItem("R two", "http://site.test/2", second)));
        server.put("/atom.xml", "application/atom+xml", atom("Atom Site", "http://atom.test/",
                atomEntry("A one", "http://atom.test/1", first, first) + atomEntry("A two", "http://atom.test/2", second, second)));
        server.put("/page.html", "text/html", "<html><body>no feed</body></html>");
        // no Feedly search service here: its address answers 404, as a local account without it would find
        System.setProperty("focus.feedly.url", server.url(""));
        // The signed-in account whose id scopes the SQL checks below.
        account = signIn();
    }

    @After
    public void tearDown() {
        // Clears the property before the server closes, so the property does not outlive this
        // test's server.
        System.clearProperty("focus.feedly.url");
        server.close();
    }

    @Test
    public void theHomeAddActionFindsAFeedPreviewsItAndSubscribes() {
        HomeActivity home = launch(HomeActivity.class);
        // Drops any activity queued by the home launch, so the next call returns the add screen's
        // intent.
        nextStartedActivity();
        onMain(() -> shadowOf(home).clickMenuItem(R.id.action_add_content));
        Intent add = nextStartedActivity();
        assertEquals(AddContentActivity.class.getName(), add.getComponent().getClassName());
        AddContentActivity screen = launch(AddContentActivity.class, add);

        assertEquals(app().getString(R.string.search_feeds), onMain(() -> ((SearchView) screen.findViewById(R.id.search_view)).getQueryHint().toString()));
        String url = server.url("/rss.xml");
        // Submitting the query with true runs the search for the typed URL.
        onMain(() -> ((SearchView) screen.findViewById(R.id.search_view)).setQuery(url, true));
        assertTrue(waitFor(10, () -> rows(screen) == 1));
        View row = row(screen, 0);
        assertEquals("Rss Site", onMain(() -> ((TextView) row.findViewById(R.id.result_title)).getText().toString()));
        // State 0 means the subscribe button is still shown, so the feed is not yet subscribed.
        assertEquals(0, subscribeState(row));

        // the row opens the preview, which fetches the items and lists them with their dates
        onMain(() -> row.performClick());
        // The preview must be FeedItemActivity; launching it with that intent makes it fetch the
        // feed's items.
        Intent preview = nextStartedActivity();
        assertEquals(FeedItemActivity.class.getName(), preview.getComponent().getClassName());
        FeedItemActivity items = launch(FeedItemActivity.class, preview);
        assertTrue(waitFor(10, () -> rows(items) == 2));
        assertEquals("Rss Site", onMain(() -> ((TextView) items.findViewById(R.id.feed_title)).getText().toString()));
        // The items are expected oldest first: "R one" with the first date, then "R two" with the
        // second.
        assertEquals(Arrays.asList("R one", DateFormatter.formatDate(app(), first)), texts(row(items, 0)));
        assertEquals(Arrays.asList("R two", DateFormatter.formatDate(app(), second)), texts(row(items, 1)));

        // subscribing stores the feed and its sync fills it
        onMain(() -> row.findViewById(R.id.subscribe).performClick());
        // Waits for state 2, subscribed, which passes through 1 while the request runs.
        assertTrue(waitFor(10, () -> subscribeState(row) == 2));
        assertEquals(Arrays.asList("Rss Site"), text("SELECT title FROM subscription WHERE account_id = ? AND feed_url = ?",
                account.id(), url));
        // The subscription's sync is expected to store both feed items as entries for this
        // account.
        assertTrue(waitFor(20, () -> count("SELECT COUNT(*) FROM entry WHERE account_id = ?", account.id()) == 2));

        // found again later, the feed shows as subscribed
        AddContentActivity again = launch(AddContentActivity.class, add);
        onMain(() -> ((SearchView) again.findViewById(R.id.search_view)).setQuery(url, true));
        assertTrue(waitFor(10, () -> rows(again) == 1));
        assertEquals(2, subscribeState(row(again, 0)));
    }

    @Test
    public void aSharedOrOpenedFeedUrlIsLookedUp() {
        // The shared text has a space on each side of the URL, and the lookup is still expected to
        // find the Atom feed.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " " + server.url("/atom.xml") + " ");
        // Routed the way the system would route it, so the test also checks the manifest's intent
        // filters.
        AddContentActivity shared = launch(AddContentActivity.class, resolved(share));
        assertTrue(waitFor(10, () -> rows(shared) == 1));
        assertEquals("Atom Site", texts(row(shared, 0)).get(0));

        // A view intent whose data is the RSS URL and whose type is the RSS MIME type.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(server.url("/rss.xml")), "application/rss+xml");
        AddContentActivity opened = launch(AddContentActivity.class, resolved(view));
        assertTrue(waitFor(10, () -> rows(opened) == 1));
        assertEquals("Rss Site", texts(row(opened, 0)).get(0));
    }

    @Test
    public void anEmptyQueryIsNotSearchedAndANonFeedUrlEndsInAnEmptyList() {
        AddContentActivity screen = launch(AddContentActivity.class);
        SearchView search = screen.findViewById(R.id.search_view);
        ViewAnimator content = screen.findViewById(R.id.content_animator);
        // An empty submitted query is not searched: after 500 ms the animator still shows child 0,
        // the topics.
        onMain(() -> search.setQuery("", true));
        run(500);
        // the topics stay
        assertEquals(0, (int) onMain(content::getDisplayedChild));

        onMain(() -> search.setQuery(server.url("/page.html"), true));
        // The HTML page must be fetched exactly once, and the animator must move to child 2 with
        // no rows.
        assertTrue(waitFor(10, () -> server.hits("/page.html") == 1 && content.getDisplayedChild() == 2));
        assertEquals(0, rows(screen));
        // The failure is expected in the FocusReader log as a message starting with "search" and a
        // newline and containing "Invalid document".
        assertTrue(ShadowLog.getLogsForTag("FocusReader").stream().anyMatch(log -> log.msg.startsWith("search\n")
                && log.msg.contains("Invalid document")));
    }

    /** The intent as the system delivers it: to the activity the manifest names for it. */
    private static Intent resolved(Intent intent) {
        // Resolves with no flags; the assertion fails the test if the manifest sends this intent
        // anywhere but AddContentActivity.
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        assertEquals(AddContentActivity.class.getName(), info.activityInfo.name);
        // Makes the intent explicit for that activity, so launch starts the resolved class.
        return intent.setClassName(app(), info.activityInfo.name);
    }

    private static int rows(Activity activity) {
        // Counts adapter items, not laid-out views, so it works before the rows are bound.
        return onMain(() -> ((RecyclerView) activity.findViewById(R.id.result_list)).getAdapter().getItemCount());
    }

    private static View row(Activity activity, int position) {
        // The 200 ms run lets the list lay out. findViewHolderForAdapterPosition returns null for
        // a position that is not laid out, and itemView would then throw.
        run(200);
        return onMain(() -> ((RecyclerView) activity.findViewById(R.id.result_list))
                .findViewHolderForAdapterPosition(position).itemView);
    }

    /** 0: subscribe button, 1: subscribing, 2: subscribed. */
    private static int subscribeState(View row) {
        // Reads the child index shown by the row's subscribe animator, using the codes listed
        // above.
        return onMain(() -> ((ViewAnimator) row.findViewById(R.id.subscribe_container)).getDisplayedChild());
    }

    /**
     * Returns the row's title, then its info line; in the preview the info line is the item's
     * date.
     */
    private static java.util.List<String> texts(View row) {
        return onMain(() -> Arrays.asList(((TextView) row.findViewById(R.id.result_title)).getText().toString(),
                ((TextView) row.findViewById(R.id.result_info)).getText().toString()));
    }
}
