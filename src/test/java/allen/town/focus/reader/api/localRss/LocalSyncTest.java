/*
 * Robolectric tests of a local account's sync. Each test serves feeds from a FeedServer,
 * subscribes the account through LocalFeeds, and runs syncNow, which goes through WorkManager. The
 * checks use SQL on the stored entries and subscriptions, along with the posted events, the log
 * and the notifications.
 */
package allen.town.focus.reader.api.localRss;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.startWorkManager;
import static allen.town.focus.reader.api.localRss.FeedServer.DAY;
import static allen.town.focus.reader.api.localRss.FeedServer.HOUR;
import static allen.town.focus.reader.api.localRss.FeedServer.atom;
import static allen.town.focus.reader.api.localRss.FeedServer.atomEntry;
import static allen.town.focus.reader.api.localRss.FeedServer.hoursAgo;
import static allen.town.focus.reader.api.localRss.FeedServer.rss;
import static allen.town.focus.reader.api.localRss.FeedServer.rssItem;
import static allen.town.focus.reader.api.localRss.LocalFeeds.count;
import static allen.town.focus.reader.api.localRss.LocalFeeds.signIn;
import static allen.town.focus.reader.api.localRss.LocalFeeds.subscribe;
import static allen.town.focus.reader.api.localRss.LocalFeeds.syncNow;
import static allen.town.focus.reader.api.localRss.LocalFeeds.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.event.TitleEvent;
import allen.town.focus.reader.event.UrlEvent;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** At the sync layer: a local account's feeds fetched from 127.0.0.1 by WorkManager's SyncWork. */
@RunWith(RobolectricTestRunner.class)
public class LocalSyncTest {
    private FeedServer server;
    private Account account;

    @Before
    public void setUp() throws Exception {
        // WorkManager is started before the account is made, so syncNow's work has something to
        // run on.
        startWorkManager();
        server = new FeedServer();
        account = signIn();
    }

    @After
    public void tearDown() {
        // Closing also releases any held request.
        server.close();
    }

    @Test
    public void syncFetchesEveryFeedAndStoresNewEntriesOnce() {
        // R one is 30 h old, R two 20 h, A one 10 h, and A two 5 h.
        Date r1 = hoursAgo(30), r2 = hoursAgo(20), a1 = hoursAgo(10), a2 = hoursAgo(5);
        String r = rssItem("R one", "http://site.test/1", r1) + rssItem("R two", "http://site.test/2", r2);
        server.put("/rss.xml", "application/rss+xml", rss("Rss Site", "http://site.test/", "http://site.test/logo.png", r));
        server.put("/atom.xml", "application/atom+xml", atom("Atom Site", "http://atom.test/",
                atomEntry("A one", "http://atom.test/1", a1, a1), atomEntry("A two", "http://atom.test/2", a2, a2)));
        // An empty title leaves the subscription to take the feed's title; "Mine" is a title the
        // subscription already has.
        String rssId = subscribe(account, server.url("/rss.xml"), "");
        String atomId = subscribe(account, server.url("/atom.xml"), "Mine");

        // Two RSS items plus two Atom entries make 4 unread.
        syncNow(account);
        assertEquals(4, unread());
        // UNION ALL with the one ?1 argument returns title, website and visual_url in that order.
        assertEquals(Arrays.asList("Rss Site", "http://site.test/", "http://site.test/logo.png"),
                text("SELECT title FROM subscription WHERE id = ?1 UNION ALL SELECT website FROM subscription WHERE id = ?1"
                        + " UNION ALL SELECT visual_url FROM subscription WHERE id = ?1", rssId));
        // a title the feed already has stays; the site fills in
        assertEquals(Arrays.asList("Mine", "http://atom.test/"),
                text("SELECT title FROM subscription WHERE id = ?1 UNION ALL SELECT website FROM subscription WHERE id = ?1", atomId));

        // A second sync of unchanged feeds must add nothing.
        syncNow(account);
        assertEquals(4, unread());

        // R three, one hour old, is newer than R two, the newest already stored, so it is the only
        // one added: 4 + 1 = 5.
        server.put("/rss.xml", "application/rss+xml", rss("Rss Site", "http://site.test/", null,
                rssItem("R three", "http://site.test/3", hoursAgo(1)) + r));
        syncNow(account);
        assertEquals(5, unread());
        assertEquals(Arrays.asList("R one", "R three", "R two"),
                text("SELECT title FROM entry WHERE subscription_id = ? ORDER BY title", rssId));
    }

    @Test
    public void anEntryIsKnownByItsIdSoAnUndatedItemIsStoredOnce() {
        // an item without a date passes every cutoff; its id (feed + link) keeps it from coming twice
        server.put("/a.xml", "application/rss+xml", rss("A", "http://a.test/", null, rssItem("undated", "http://a.test/u", null)));
        // B's item has the same link as A's.
        server.put("/b.xml", "application/rss+xml", rss("B", "http://b.test/", null, rssItem("undated", "http://a.test/u", null)));
        subscribe(account, server.url("/a.xml"), "A");
        subscribe(account, server.url("/b.xml"), "B");

        syncNow(account);
        // The second sync tests that the undated items, which pass the cutoff again, are not
        // stored again.
        syncNow(account);
        // the same link in two feeds is two entries
        assertEquals(2, count("SELECT COUNT(*) FROM entry WHERE account_id = ?", account.id()));
        // The ids differ too, because each includes its own feed.
        assertEquals(2, count("SELECT COUNT(DISTINCT id) FROM entry WHERE account_id = ?", account.id()));
    }

    @Test
    public void anItemWhoseTextEndsInsideAnUnclosedBaseHrefIsStored() {
        // Cuts the escaped description short, so it ends inside a base tag whose href has no
        // closing quote.
        String item = rssItem("cut", "http://a.test/c", hoursAgo(1))
                .replace("cut text&lt;/p&gt;", "cut &lt;base href=\"http://a.test/img");
        server.put("/a.xml", "application/rss+xml", rss("A", "http://a.test/", null, item));
        subscribe(account, server.url("/a.xml"), "A");

        syncNow(account);
        assertEquals(Arrays.asList("cut"), text("SELECT title FROM entry WHERE account_id = ?", account.id()));
    }

    @Test
    public void eachFeedKeepsItsOwnCutoffAtItsNewestEntry() {
        // A's newest entry is 2 h old and B's is 50 h old, so their cutoffs are far apart.
        server.put("/a.xml", "application/rss+xml", rss("A", "http://a.test/", null, rssItem("a new", "http://a.test/1", hoursAgo(2))));
        server.put("/b.xml", "application/rss+xml", rss("B", "http://b.test/", null, rssItem("b old", "http://b.test/1", hoursAgo(50))));
        String a = subscribe(account, server.url("/a.xml"), "A");
        String b = subscribe(account, server.url("/b.xml"), "B");
        syncNow(account);

        // A gains an item older than its newest one: not stored. B gains one older than A's newest but
        // newer than its own: stored.
        server.put("/a.xml", "application/rss+xml", rss("A", "http://a.test/", null, rssItem("a new", "http://a.test/1",
                hoursAgo(2)) + rssItem("a late", "http://a.test/2", hoursAgo(3))));
        server.put("/b.xml", "application/rss+xml", rss("B", "http://b.test/", null, rssItem("b old", "http://b.test/1",
                hoursAgo(50)) + rssItem("b later", "http://b.test/2", hoursAgo(10))));
        syncNow(account);
        // "a late" at 3 h ago is older than A's 2 h cutoff; "b later" at 10 h ago is newer than
        // B's 50 h cutoff.
        assertEquals(Arrays.asList("a new"), text("SELECT title FROM entry WHERE subscription_id = ?", a));
        assertEquals(Arrays.asList("b later", "b old"), text("SELECT title FROM entry WHERE subscription_id = ? ORDER BY title", b));
    }

    @Test
    public void rssAndAtomDatesBecomeThePublishedTime() {
        // Each date is on a whole second, so the stored milliseconds compare exactly.
        Date rssDate = hoursAgo(7), atomPublished = hoursAgo(9), atomUpdated = hoursAgo(8), onlyUpdated = hoursAgo(6);
        server.put("/rss.xml", "application/rss+xml", rss("R", "http://r.test/", null,
                rssItem("rss", "http://r.test/1", rssDate) + rssItem("future", "http://r.test/2", new Date(System.currentTimeMillis() + DAY))));
        server.put("/atom.xml", "application/atom+xml", atom("A", "http://a.test/",
                atomEntry("published", "http://a.test/1", atomPublished, atomUpdated) + atomEntry("updated", "http://a.test/2", null, onlyUpdated)));
        subscribe(account, server.url("/rss.xml"), "R");
        subscribe(account, server.url("/atom.xml"), "A");
        // Taken before the sync, so the sync time given to the future item lies within the hour
        // after it.
        long before = System.currentTimeMillis();
        syncNow(account);

        // The published time is stored as epoch milliseconds and read back as text.
        assertEquals(Long.toString(rssDate.getTime()), published("rss"));
        assertEquals(Long.toString(atomPublished.getTime()), published("published"));
        // An Atom entry with no published date takes its updated date.
        assertEquals(Long.toString(onlyUpdated.getTime()), published("updated"));
        // a date ahead of the sync is taken as the sync time
        long future = Long.parseLong(published("future"));
        assertTrue(future >= before && future < before + HOUR);
    }

    @Test
    public void aFeedThatAnswers404OrNoFeedIsLoggedWhileTheOthersSync() {
        // A page that answers 200 but holds no feed; /gone.xml is never put, so it answers 404.
        server.put("/page.html", "text/html", "<html><body>no feed here</body></html>");
        server.put("/ok.xml", "application/rss+xml", rss("Ok", "http://ok.test/", null,
                rssItem("one", "http://ok.test/1", hoursAgo(3)) + rssItem("two", "http://ok.test/2", hoursAgo(2))));
        String missing = subscribe(account, server.url("/gone.xml"), "Gone");
        String page = subscribe(account, server.url("/page.html"), "Page");
        String ok = subscribe(account, server.url("/ok.xml"), "Ok");
        // Collected from before the sync, so any failure event it posts would be seen.
        List<Object> events = events(UrlEvent.class);

        syncNow(account);
        // The missing feed is requested exactly once in the sync.
        assertEquals(1, server.hits("/gone.xml"));
        assertEquals(2, count("SELECT COUNT(*) FROM entry WHERE subscription_id = ?", ok));
        assertEquals(0, count("SELECT COUNT(*) FROM entry WHERE subscription_id IN (?, ?)", missing, page));
        // Both failures are logged under the app's tag, each message starting with the feed's
        // address.
        assertTrue(logged("Can't fetch feed " + server.url("/gone.xml")));
        assertTrue(logged("Can't fetch feed " + server.url("/page.html")));
        // no failure is posted for the account: the sync ended normally
        assertEquals(0, events.size());
    }

    @Test
    public void aFreeAccountSyncsFiftyFeedsAndSaysSo() {
        server.put("/feed.xml", "application/rss+xml", rss("F", "http://f.test/", null, rssItem("one", "http://f.test/1", hoursAgo(1))));
        // 52 subscriptions with distinct addresses, told apart only by the query. All of them are
        // served the same file and counted under "/feed.xml".
        for (int i = 1; i <= 52; i++) {
            subscribe(account, server.url("/feed.xml?n=" + i), "F" + i);
        }
        List<Object> notices = events(TitleEvent.class);

        syncNow(account);
        // Only 50 of the 52 are fetched, and each stores its one item as its own entry. One notice
        // carries the limit text.
        assertEquals(50, server.hits("/feed.xml"));
        assertEquals(50, count("SELECT COUNT(*) FROM entry WHERE account_id = ?", account.id()));
        assertEquals(1, notices.size());
        assertEquals(app().getString(R.string.local_sub_limit_error), ((TitleEvent) notices.get(0)).title);
    }

    @Test
    public void aFeedWhoseSettingsAskForItIsNotifiedOfItsNewItems() {
        // A has two items and B has one.
        server.put("/a.xml", "application/rss+xml", rss("A", "http://a.test/", null,
                rssItem("a1", "http://a.test/1", hoursAgo(3)) + rssItem("a2", "http://a.test/2", hoursAgo(2))));
        server.put("/b.xml", "application/rss+xml", rss("B", "http://b.test/", null, rssItem("b1", "http://b.test/1", hoursAgo(2))));
        String a = subscribe(account, server.url("/a.xml"), "A");
        subscribe(account, server.url("/b.xml"), "B");
        ContentValues values = new ContentValues();
        // Only A gets the setting that asks for new-item notifications.
        values.put("show_new_notify", true);
        LocalFeeds.saveFeedSettings(account, a, values);

        syncNow(account);
        assertTrue(LocalFeeds.waitFor(5, () -> notification("A") != null));
        // The text is the notification string formatted with A's 2 new items.
        assertEquals(app().getString(R.string.sync_feed_notification, 2), shownText(notification("A")));
        assertEquals(null, notification("B"));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's channel must exist in the manager, not only be named on the
        // notification.
        assertNotNull(manager.getNotificationChannel(notification("A").getChannelId()));

        // a3 is the only item A lacks, so the next notification should count 1.
        server.put("/a.xml", "application/rss+xml", rss("A", "http://a.test/", null, rssItem("a3", "http://a.test/3", hoursAgo(1))
                + rssItem("a1", "http://a.test/1", hoursAgo(3)) + rssItem("a2", "http://a.test/2", hoursAgo(2))));
        syncNow(account);
        assertTrue(LocalFeeds.waitFor(5, () -> app().getString(R.string.sync_feed_notification, 1).equals(shownText(notification("A")))));
    }

    /**
     * Looks through the notifications Robolectric's shadow has recorded for one whose title
     * matches; null if none.
     */
    private static Notification notification(String title) {
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    private static String shownText(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private int unread() {
        return count("SELECT COUNT(*) FROM entry WHERE account_id = ? AND unread = 1", account.id());
    }

    private String published(String title) {
        return text("SELECT published FROM entry WHERE account_id = ? AND title = ?", account.id(), title).get(0);
    }

    /**
     * A prefix match, so messages that add detail after the address still count.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("FocusReader").stream().anyMatch(log -> log.msg.startsWith(message));
    }

    /** Collects the events of a type the app posts from now on. */
    private static <E extends allen.town.focus.reader.event.BaseEvent> List<Object> events(Class<E> type) {
        // The subscription is kept for the rest of the test, and the returned list fills as events
        // arrive.
        List<Object> events = new ArrayList<>();
        MyApp.getEventBus(app()).observe(type).subscribe(events::add);
        return events;
    }
}
