/*
 * Robolectric tests that open reading groups in ReadingGroupActivity and check what its
 * EntriesFragment lists. Before each test the ReadingFixture rule builds a fresh local account
 * whose feeds, Alpha in the folder News and Beta, are served from a local FeedServer and synced,
 * giving five entries. Tests change that state through ArticleMarker, a tag store fed by a stub
 * SyncApi, preferences or a re-served feed, then open a group and wait until the list matches. The
 * helpers at the end read rows back on the main thread and tell row layouts apart by their view
 * trees.
 */
package allen.town.focus.reader.ui.reading;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.nextStartedActivity;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.api.localRss.LocalFeeds.waitFor;
import static allen.town.focus.reader.ui.reading.ReadingFixture.await;
import static allen.town.focus.reader.ui.reading.ReadingFixture.entries;
import static allen.town.focus.reader.ui.reading.ReadingFixture.firstRow;
import static allen.town.focus.reader.ui.reading.ReadingFixture.headers;
import static allen.town.focus.reader.ui.reading.ReadingFixture.listed;
import static allen.town.focus.reader.ui.reading.ReadingFixture.setPref;
import static allen.town.focus.reader.ui.reading.ReadingFixture.waitListed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.SyncApi;
import allen.town.focus.reader.api.localRss.FeedServer;
import allen.town.focus.reader.data.AccessToken;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus.reader.service.ArticleMarker;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.activity.PurchaseActivity;
import allen.town.focus.reader.ui.activity.ReadingGroupActivity;
import allen.town.focus_common.util.AppPreferences;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import rx.Observable;

/** A group opened in ReadingGroupActivity lists its entries through EntriesFragment. */
@RunWith(RobolectricTestRunner.class)
public class ReadingGroupsTest {

    /**
     * JUnit runs the fixture's before and after around every test, so each test starts from the
     * same five synced entries.
     */
    @Rule
    public final ReadingFixture f = new ReadingFixture();

    @Test
    public void eachGroupListsItsEntriesNewestFirst() throws Exception {
        ReaderDatabase db = MyApp.getDatabase(app());
        SyncService sync = SyncService.forAccount(app(), f.account);
        // Beta one marked read and Alpha two starred set up the Unread, Starred and Recently read
        // expectations below: Unread drops Beta one, Starred holds Alpha two, Recently read holds
        // Beta one.
        await(ArticleMarker.markAsRead(f.entry("Beta one"), db, sync, true));
        await(ArticleMarker.markAsStarred(f.entry("Alpha two"), db, sync));
        // a tag as a tag-syncing service stores one: its entries come from the service's API
        Category tag = Category.from("tag/saved", f.account.id(), "Saved", "");
        // The tag is stored first; refreshTagEntries then fills its entries from TagApi, which
        // hands back Alpha three and Beta two.
        db.getTagStore().replaceTags(f.account, List.of(tag));
        db.getTagStore().refreshTagEntries(db, f.account, List.of(tag), new TagApi(f.entry("Alpha three"), f.entry("Beta two")));

        // Newest first by age: Alpha one 1 h, Beta one 2 h, Alpha two 25 h, Beta two 2 days, Alpha
        // three 3 days.
        waitListed(f.open(ReadingGroup.newAll(app(), 4)), List.of("Alpha one", "Beta one", "Alpha two", "Beta two", "Alpha three"));
        waitListed(f.open(ReadingGroup.newUnread(app(), 4)), List.of("Alpha one", "Alpha two", "Beta two", "Alpha three"));
        waitListed(f.open(ReadingGroup.newStarred(app(), 1)), List.of("Alpha two"));
        waitListed(f.open(ReadingGroup.newRecentlyRead(app(), 0)), List.of("Beta one"));
        // Set before the News folder is opened; the expectation for that folder is Alpha's three
        // entries.
        setPref(R.string.pref_open_collections_key, "articles");
        waitListed(f.open(ReadingGroup.newCategory(f.folder("News"), false)), List.of("Alpha one", "Alpha two", "Alpha three"));
        // Beta one is not expected here: it was marked read above, so only Beta two is listed.
        waitListed(f.open(ReadingGroup.newSubscription(f.subscription("Beta"))), List.of("Beta two"));
        // The tag lists just the two entries TagApi returned, newest first: Beta two (2 days)
        // before Alpha three (3 days).
        waitListed(f.open(ReadingGroup.newCategory(tag, true)), List.of("Beta two", "Alpha three"));
    }

    @Test
    public void aTapOnHomeOpensTheGroupButTodayStaysBehindThePro() {
        HomeActivity home = launch(HomeActivity.class);
        ReadingFixture.tapHomeRow(home, app().getString(R.string.all_group));
        // The tap's started activity is only recorded, so the test reads the intent and launches
        // it itself.
        Intent opened = nextStartedActivity();
        assertEquals(ReadingGroupActivity.class.getName(), opened.getComponent().getClassName());
        ReadingGroupActivity all = launch(ReadingGroupActivity.class, opened);
        waitListed(all, List.of("Alpha one", "Beta one", "Alpha two", "Beta two", "Alpha three"));
        // the list lies on the screen, not beside it (the swipe-to-close pane starts covering the screen)
        assertEquals(0, (int) onMain(() -> {
            int[] at = new int[2];
            entries(all).entriesList.getLocationInWindow(at);
            return at[0];
        }));

        ReadingFixture.tapHomeRow(home, app().getString(R.string.today_group));
        // Without pro the Today row leads to PurchaseActivity instead of the group.
        assertEquals(PurchaseActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // with pro (here: the hour a rewarded ad gives) Today lists what was published since midnight
        AppPreferences.setRewardTime(System.currentTimeMillis());
        ReadingFixture.tapHomeRow(home, app().getString(R.string.today_group));
        ReadingGroupActivity today = launch(ReadingGroupActivity.class, nextStartedActivity());
        // The expected list is computed at run time because midnight moves with the clock: at
        // 00:30, Alpha one (1 h old) already belongs to yesterday and is left out.
        waitListed(today, f.publishedToday("Alpha one", "Beta one", "Alpha two", "Beta two", "Alpha three"));
    }

    @Test
    public void theListPagesAHundredEntriesAtATime() {
        // Beta gets 145 more entries: 150 in all
        String[] items = new String[147];
        for (int i = 0; i < 145; i++) {
            items[i] = ReadingFixture.item(String.format("Extra %03d", i), "/x" + i, f.now - 2 * FeedServer.HOUR + (i + 1) * 10_000L);
        }
        items[145] = ReadingFixture.item("Beta one", "/b1", f.now - 2 * FeedServer.HOUR);
        items[146] = ReadingFixture.item("Beta two", "/b2", f.now - 2 * FeedServer.DAY);
        f.server.put("/beta.xml", "application/rss+xml", f.rss("Beta", "/beta", items));
        f.sync();
        // 150 = Alpha's 3 plus Beta's 147; "1 = 1" matches every entry of the account.
        assertEquals(150, f.count("1 = 1"));

        ReadingGroupActivity all = f.open(ReadingGroup.newAll(app(), 150));
        // The first page stops at 100; scrolling to the end loads the remaining 50 and clears
        // hasMore.
        assertTrue(waitFor(30, () -> listed(all).size() == 100));
        assertTrue(entries(all).hasMore);
        scrollToEnd(all);
        assertTrue(waitFor(30, () -> listed(all).size() == 150));
        assertFalse(entries(all).hasMore);

        // a page that comes back exactly full may have more behind it: the next one is asked for, then no more
        FeedEntry hundredth = onMain(() -> entries(all).entryAdapter.getItems().stream()
                .filter(item -> item.entry != null).skip(99).findFirst().get().entry);
        // Marking everything older than the hundredth listed entry as read leaves exactly 100
        // unread, the hundredth and the 99 newer ones, as the assertions below expect.
        await(ArticleMarker.markOlderAsRead(ReadingGroup.newAll(app(), 150), hundredth, MyApp.getDatabase(app()), f.account,
                SyncService.forAccount(app(), f.account)));
        ReadingGroupActivity unread = f.open(ReadingGroup.newUnread(app(), 100));
        assertTrue(waitFor(30, () -> listed(unread).size() == 100));
        assertTrue(entries(unread).hasMore);
        scrollToEnd(unread);
        // The full first page keeps hasMore true; the next, empty page clears it, and the wait
        // also requires loading to end so the count below is final.
        assertTrue(waitFor(30, () -> !entries(unread).hasMore && !entries(unread).loading));
        assertEquals(100, listed(unread).size());
    }

    @Test
    public void eachViewTypeShowsItsRowLayout() {
        // Parallel arrays: view type types[i] must render rows shaped like layouts[i].
        String[] types = {"none", "small", "small2", "big", "big2"};
        int[] layouts = {R.layout.list_item_entry, R.layout.list_item_entry_small_thumbnail, R.layout.list_item_entry_small_thumbnail2,
                R.layout.list_item_entry_big_thumbnail, R.layout.list_item_entry_big_thumbnail2};
        for (int i = 0; i < types.length; i++) {
            MyApp.getPrefs(app()).viewTypePreference.setViewType(ReadingGroup.newAll(app(), 5), f.account.id(), types[i]);
            ReadingGroupActivity all = f.open(ReadingGroup.newAll(app(), 5));
            waitListed(all, List.of("Alpha one", "Beta one", "Alpha two", "Beta two", "Alpha three"));
            int layout = layouts[i];
            // Polled, because the first row may be bound or rebound with the new layout after the
            // list itself appears.
            assertTrue(types[i], waitFor(30, () -> {
                View row = firstRow(all);
                return row != null && structure(row).equals(structure(LayoutInflater.from(all).inflate(layout, null)));
            }));
        }
        // the row shows title, feed, date and summary (big2 shows no summary)
        MyApp.getPrefs(app()).viewTypePreference.setViewType(ReadingGroup.newAll(app(), 5), f.account.id(), "small");
        ReadingGroupActivity all = f.open(ReadingGroup.newAll(app(), 5));
        assertTrue(waitFor(30, () -> firstRow(all) != null));
        View row = onMain(() -> firstRow(all));
        assertEquals("Alpha one", text(row, R.id.title));
        assertEquals("Alpha", text(row, R.id.subscription));
        // The date follows a space, a bullet (U+2022) and a space.
        assertTrue(text(row, R.id.date).startsWith(" \u2022 "));
        assertEquals("Summary of Alpha one", text(row, R.id.summary));
    }

    @Test
    public void theListIsDatedByDay() {
        ReadingGroupActivity all = f.open(ReadingGroup.newAll(app(), 5));
        waitListed(all, List.of("Alpha one", "Beta one", "Alpha two", "Beta two", "Alpha three"));
        // one header per day: the entries are 1 h, 2 h, 25 h, 2 days and 3 days old
        assertEquals(f.distinctDays("Alpha one", "Beta one", "Alpha two", "Beta two", "Alpha three"), headers(all).size());
    }

    private static void scrollToEnd(ReadingGroupActivity activity) {
        // The last adapter position may be a footer rather than an entry; reaching it is what asks
        // for the next page.
        onMain(() -> entries(activity).entriesList.scrollToPosition(entries(activity).entryAdapter.getItemCount() - 1));
    }

    /** The view classes and ids of a row, depth first: tells the row layouts apart. */
    private static String structure(View view) {
        // Class name then id, with children in parentheses, each followed by a comma; e.g. a
        // LinearLayout with id 5 holding TextViews 7 and 8 gives
        // "LinearLayout5(TextView7,TextView8,)".
        StringBuilder sb = new StringBuilder(view.getClass().getSimpleName()).append(view.getId());
        if (view instanceof ViewGroup) {
            sb.append('(');
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(structure(((ViewGroup) view).getChildAt(i))).append(',');
            }
            sb.append(')');
        }
        return sb.toString();
    }

    private static String text(View row, int id) {
        // Read on the main thread; the id must name a TextView in the row or the cast fails.
        return onMain(() -> ((TextView) row.findViewById(id)).getText().toString());
    }

    /** A SyncApi of a tag-syncing service: the tag's stream holds the given entries. */
    private static final class TagApi implements SyncApi {
        /**
         * Fixed list held for the test's life.
         */
        private final List<FeedEntry> entries;

        TagApi(FeedEntry... entries) {
            this.entries = Arrays.asList(entries);
        }

        @Override
        public Observable<Account> login(Activity activity) {
            return Observable.empty();
        }

        @Override
        public AccessToken refreshAccessToken(AccessToken token) {
            return token;
        }

        @Override
        public List<FeedEntry> fetchTagEntries(Account account, String streamId) {
            // Returns the same entries for any account and stream id.
            return entries;
        }
    }
}
