/*
 * Checks the caching workers that a sync of a local RSS account enqueues: full-text caching,
 * image-caching progress notifications, relative image URLs and unreachable image hosts. Each test
 * puts pages and feeds on a FeedServer, subscribes the signed-in account, sets the caching
 * preferences and calls syncNow. It then waits until all of a worker's WorkManager runs have
 * finished before querying the entry tables or notifications. The order in setUp matters: accounts
 * are cleared and WorkManager is started before the account is signed in.
 */
package allen.town.focus.reader.service.work;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.startWorkManager;
import static allen.town.focus.reader.api.localRss.FeedServer.hoursAgo;
import static allen.town.focus.reader.api.localRss.FeedServer.rss;
import static allen.town.focus.reader.api.localRss.FeedServer.rssItem;
import static allen.town.focus.reader.api.localRss.LocalFeeds.count;
import static allen.town.focus.reader.api.localRss.LocalFeeds.saveFeedSettings;
import static allen.town.focus.reader.api.localRss.LocalFeeds.signIn;
import static allen.town.focus.reader.api.localRss.LocalFeeds.subscribe;
import static allen.town.focus.reader.api.localRss.LocalFeeds.syncNow;
import static allen.town.focus.reader.api.localRss.LocalFeeds.text;
import static allen.town.focus.reader.api.localRss.LocalFeeds.waitFor;
import static allen.town.focus.reader.ui.HomeTest.removeAllAccounts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import allen.town.focus.reader.R;
import allen.town.focus.reader.api.localRss.FeedServer;
import allen.town.focus.reader.data.Account;
import allen.town.focus_common.util.AppPreferences;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The caching work a pro sync starts (WorkScheduler.startCacheWork) on a local account served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CacheWorkTest {
    /**
     * A fresh server for each test, closed in tearDown.
     */
    private FeedServer server;
    private Account account;

    @Before
    public void setUp() throws Exception {
        // the caching works read every account's entries, and the database outlives a test here
        removeAllAccounts();
        startWorkManager();
        server = new FeedServer();
        // The signed-in account is used by every subscribe, sync and query below.
        account = signIn();
        // pro: the hour a rewarded ad gives
        AppPreferences.setRewardTime(System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void fullTextCachingTakesTheFeedsTheGlobalSwitchSaysAndStoresEveryEntryBeforeTheWorkerEnds() {
        StringBuilder items = new StringBuilder();
        // Twelve stories, dated 1 to 12 hours ago, each linking to its own page with enough text
        // for extraction.
        for (int i = 1; i <= 12; i++) {
            server.put("/p" + i + ".html", "text/html", page("Story " + i, ""));
            items.append(rssItem("Story " + i, server.url("/p" + i + ".html"), hoursAgo(i)));
        }
        server.put("/rss.xml", "application/rss+xml", rss("Site", server.url("/"), null, items.toString()));
        server.put("/own.html", "text/html", page("Own", ""));
        server.put("/own.xml", "application/rss+xml", rss("Own", server.url("/"), null,
                rssItem("Own story", server.url("/own.html"), hoursAgo(1))));
        subscribe(account, server.url("/rss.xml"), "Site");
        // the feed's own "Load full text automatically"
        ContentValues own = new ContentValues();
        own.put("get_fulltext_auto", true);
        // subscribe returns the new feed, which is passed straight to saveFeedSettings with only
        // get_fulltext_auto set.
        saveFeedSettings(account, subscribe(account, server.url("/own.xml"), "Own"), own);

        // "Load full text for all feeds" off: only the feed whose own switch is on
        syncNow(account);
        // The first sync gives the first CacheFullTextWork run, waited for up to 60 s.
        assertTrue(waitFor(60, () -> finished(CacheFullTextWork.class, 1)));
        // Only "Own story" is cached; none of the 12 "Story" entries are.
        assertEquals(List.of("Own story"), text("SELECT title FROM entry WHERE account_id = ? AND full_text_cached = 1", account.id()));

        // commit stores the switch synchronously, before the next sync reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(app().getString(R.string.pref_auto_get_full_global_key), true).commit();
        syncNow(account);
        // The second sync must add a second finished run; 13 is the 12 Site stories plus the one
        // Own story.
        assertTrue(waitFor(60, () -> finished(CacheFullTextWork.class, 2)));
        assertEquals(13, count("SELECT COUNT(*) FROM entry WHERE account_id = ? AND full_text_cached = 1", account.id()));
        // The extracted text is stored in entry_extra, joined to its entry by id, and contains the
        // article paragraph built by page.
        assertTrue(text("SELECT x.full_text FROM entry_extra x JOIN entry e ON e.id = x.id WHERE e.title = ?", "Story 7")
                .get(0).contains("Story 7 is told at length"));
    }

    @Test
    public void theImageCachingProgressShowsOnChannelsThatExist() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.pref_cache_image_key), "always")
                .putBoolean(app().getString(R.string.pref_auto_get_full_global_key), true).commit();
        // each image site answers only when let go, so the progress stays up meanwhile
        try (FeedServer entryImages = new FeedServer(); FeedServer fullTextImages = new FeedServer()) {
            // Both image servers hold their answers, so the caching stays in progress and its
            // notification stays posted.
            entryImages.hold();
            fullTextImages.hold();
            server.put("/p.html", "text/html", page("Story", "<img src=\"" + fullTextImages.url("/f.png") + "\">"));
            server.put("/rss.xml", "application/rss+xml", rss("Site", server.url("/"), null, "<item><title>Story</title><link>"
                    + server.url("/p.html") + "</link><description>&lt;img src=\"" + entryImages.url("/e.png") + "\"&gt;</description></item>"));
            subscribe(account, server.url("/rss.xml"), "Site");

            syncNow(account);
            // Notification 99 must appear while entry images are held, and its channel must exist
            // on the manager.
            assertTrue(waitFor(30, () -> notification(99) != null));
            assertNotNull(manager().getNotificationChannel(notification(99).getChannelId()));
            // Notification 100 is expected only after the entry-image server is released, while
            // the full-text image server is still held.
            entryImages.release();
            assertTrue(waitFor(30, () -> notification(100) != null));
            assertNotNull(manager().getNotificationChannel(notification(100).getChannelId()));
        }
    }

    @Test
    public void aRelativeImageIsCachedFromTheSiteRootAsTheReaderAsksForIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.pref_cache_image_key), "always").commit();
        // The page link is /blog/p.html; resolving "img/r.png" against the page would give
        // /blog/img/r.png, so a hit on /img/r.png shows that the URL was resolved from the site
        // root.
        server.put("/img/r.png", "image/png", "x");
        server.put("/rss.xml", "application/rss+xml", rss("Site", server.url("/"), null, "<item><title>Story</title><link>"
                + server.url("/blog/p.html") + "</link><description>&lt;img src=\"img/r.png\"&gt;</description></item>"));
        subscribe(account, server.url("/rss.xml"), "Site");

        syncNow(account);
        assertTrue(waitFor(30, () -> finished(CacheWork.class, 1)));
        // At least one hit, not exactly one, since more than one request may reach the image.
        assertTrue(server.hits("/img/r.png") >= 1);
    }

    @Test
    public void anEntryWhoseImageHostIsUnknownIsLeftUncached() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.pref_cache_image_key), "always").commit();
        // The .invalid top-level domain is reserved and never resolves, so this image cannot be
        // fetched.
        server.put("/rss.xml", "application/rss+xml", rss("Site", server.url("/"), null, "<item><title>Lost</title><link>"
                + server.url("/p.html") + "</link><description>&lt;img src=\"http://no-such-host.invalid/e.png\"&gt;</description></item>"));
        subscribe(account, server.url("/rss.xml"), "Site");

        syncNow(account);
        assertTrue(waitFor(30, () -> finished(CacheWork.class, 1)));
        // An entry whose image failed keeps cached NULL or not 1.
        assertEquals(List.of("Lost"), text("SELECT title FROM entry WHERE account_id = ? AND (cached IS NULL OR cached != 1)", account.id()));
    }

    /** A web page whose article Readability finds. */
    private static String page(String title, String extra) {
        // Four copies of this paragraph inside an article, after a nav, make the article the part
        // of the page that gets extracted; extra goes after the first copy.
        String paragraph = "<p>" + title + " is told at length here, with enough words in every sentence for a reader to pick"
                + " this part of the page as the article, and more words after them to make it longer still.</p>";
        return "<html><head><title>" + title + "</title></head><body><nav>Home</nav><article><h1>" + title + "</h1>"
                + paragraph + extra + paragraph + paragraph + paragraph + "</article></body></html>";
    }

    /** At least the given number of the worker's runs were enqueued, and all have ended. */
    private static boolean finished(Class<?> worker, int runs) throws Exception {
        // Runs are found by the worker's class name used as a tag; get() blocks until the list is
        // ready.
        List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosByTag(worker.getName()).get();
        // With runs = 2, a single finished run from the first sync does not count; the second run
        // must have been enqueued and must have ended too.
        return infos.size() >= runs && infos.stream().allMatch(info -> info.getState().isFinished());
    }

    private static NotificationManager manager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification(int id) {
        // Returns the notification posted with this id, or null when none is posted.
        return shadowOf(manager()).getNotification(id);
    }
}
