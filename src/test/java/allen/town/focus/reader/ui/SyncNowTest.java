/*
 * Robolectric tests showing that three paths on the home screen sync the local feeds: the first
 * launch after sign-in, pull to refresh, and the refresh action. setUp serves an RSS feed with two
 * items and an Atom feed with three, signs in a local account and subscribes to both feeds without
 * syncing. The feeds therefore appear only after a sync. The pull and refresh tests hold the feed
 * server so the sync stays in progress while its spinner or turning icon is checked. They then
 * release the server and wait for the indicator to stop and the counts to arrive.
 */
package allen.town.focus.reader.ui;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.click;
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
import static allen.town.focus.reader.api.localRss.LocalFeeds.signIn;
import static allen.town.focus.reader.api.localRss.LocalFeeds.subscribe;
import static allen.town.focus.reader.api.localRss.LocalFeeds.waitFor;
import static allen.town.focus.reader.ui.HomeTest.count;
import static allen.town.focus.reader.ui.HomeTest.items;
import static allen.town.focus.reader.ui.HomeTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.R;
import allen.town.focus.reader.api.localRss.FeedServer;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.ui.activity.AuthActivity;
import allen.town.focus.reader.ui.activity.HomeActivity;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;


/** On the home screen: first launch, pull to refresh and the refresh action sync the local feeds. */
@RunWith(RobolectricTestRunner.class)
public class SyncNowTest {
    /**
     * A fresh FeedServer is made for each test and closed in tearDown.
     */
    private FeedServer server;
    private Account account;

    @Before
    public void setUp() throws Exception {
        startWorkManager();
        HomeTest.removeAllAccounts();
        server = new FeedServer();
        // The two feeds give 2 and 3 entries, so a full sync yields 5 unread.
        server.put("/rss.xml", "application/rss+xml", rss("Rss Site", "http://site.test/", null,
                rssItem("R one", "http://site.test/1", hoursAgo(30)) + rssItem("R two", "http://site.test/2", hoursAgo(20))));
        server.put("/atom.xml", "application/atom+xml", atom("Atom Site", "http://atom.test/",
                atomEntry("A one", "http://atom.test/1", hoursAgo(10), hoursAgo(10))
                        + atomEntry("A two", "http://atom.test/2", hoursAgo(5), hoursAgo(5))
                        + atomEntry("A three", "http://atom.test/3", hoursAgo(4), hoursAgo(4))));
        // Subscribing does not sync, which is why the pull test first sees no "Rss Site" row.
        account = signIn();
        subscribe(account, server.url("/rss.xml"), "");
        subscribe(account, server.url("/atom.xml"), "");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void theFirstLaunchAfterSignInSyncsEveryFeedAndTheCountsFollow() {
        // the deep link the local sign-in sends (LocalRssLoginDialog) with the account its feeds belong to
        Intent signIn = new Intent(Intent.ACTION_VIEW, Uri.parse("allentown://baseoauth?code=111&a=111"))
                .putExtra("account_key", account).setClass(app(), AuthActivity.class);
        launch(AuthActivity.class, signIn);
        // AuthActivity answers by starting HomeActivity. The test takes that intent and launches
        // the activity with it.
        Intent first = nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), first.getComponent().getClassName());
        HomeActivity home = launch(HomeActivity.class, first);
        String unread = app().getString(R.string.unread);
        // each count is a query of its own, so the rows change one by one
        assertTrue(waitFor(30, () -> titles(home).containsAll(List.of("Rss Site", "Atom Site"))
                && count(items(home), unread) == 5 && count(items(home), "Rss Site") == 2
                && count(items(home), "Atom Site") == 3
                && count(items(home), app().getString(R.string.all_group)) == 5));
    }

    @Test
    public void pullToRefreshSyncsAndItsSpinnerStopsWhenTheSyncEnds() throws Exception {
        // without the bottom bar the pull's own spinner shows the sync
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(app().getString(R.string.pref_feed_list_show_bottom_bar_key), false).commit();
        HomeActivity home = launch(HomeActivity.class);
        SwipeRefreshLayout swipe = home.findViewById(R.id.swiperefresh);
        assertFalse(titles(home).contains("Rss Site"));

        // While the server is held, the sync sits at its first request, so the in-progress spinner
        // can be seen.
        server.hold();
        pull(swipe);
        // One hit on /rss.xml shows the pull did start a sync.
        assertTrue(waitFor(10, () -> server.hits("/rss.xml") == 1));
        // isRefreshing is read on the main thread while the sync is still held.
        assertTrue(onMain(swipe::isRefreshing));
        server.release();
        // After release, the spinner must stop once the sync ends, within 30.
        assertTrue(waitFor(30, () -> !swipe.isRefreshing()));
        assertTrue(waitFor(5, () -> count(items(home), app().getString(R.string.unread)) == 5
                && titles(home).contains("Rss Site") && count(items(home), "Rss Site") == 2));
    }

    @Test
    public void theRefreshActionSyncsAndItsIconTurnsUntilTheSyncEnds() {
        HomeActivity home = launch(HomeActivity.class);
        View refresh = home.findViewById(R.id.action_refresh);
        server.hold();
        click(home, R.id.action_refresh);
        assertTrue(waitFor(10, () -> server.hits("/rss.xml") == 1));
        // A non-null animation on the refresh view means its icon is turning while the held sync
        // runs.
        assertNotNull(onMain(refresh::getAnimation));
        server.release();
        // The animation is cleared when the sync ends.
        assertTrue(waitFor(30, () -> refresh.getAnimation() == null));
        assertTrue(waitFor(5, () -> count(items(home), app().getString(R.string.unread)) == 5));
    }

    /**
     * A finished pull: SwipeRefreshLayout calls its refresh listener once its spinner has settled, an animation
     * that does not run here, so the test calls the listener the layout holds.
     */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The listener sits in a private field, so reflection reads it. The field name must match
        // the one in the SwipeRefreshLayout version in use, or getDeclaredField throws.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
        // The listener is called on the main thread, as the layout itself would call it.
        onMain(refresh::onRefresh);
    }
}
