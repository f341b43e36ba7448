/*
 * Robolectric tests of the home list of a local account. Before each test, one account is imported
 * from the shared OPML and five entries are stored in it. Each test then launches HomeActivity and
 * polls the adapter's current ReadingGroup items until the expected titles and unread counts
 * appear. The static helpers below are reused by the other UI tests. removeAllAccounts and
 * importedAccount set up the database and the current-account preference, and save and entry write
 * entries through SyncService. items, titles, indexOf, count, row, shownTexts and snackText read
 * the screen back on the main thread. Checks wait through runUntil or run because each count is
 * filled by a query of its own.
 */
package allen.town.focus.reader.ui;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.click;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static allen.town.focus.reader.AppTest.runUntil;
import static allen.town.focus.reader.AppTest.startWorkManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.api.localRss.OpmlManager;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.activity.LoginActivity;
import allen.town.focus.reader.ui.adapter.MainContentAdapter;
import allen.town.focus.reader.ui.fragment.MainFragment;
import allen.town.focus.reader.ui.reading.ReadingGroup;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The home list (HomeActivity, MainFragment, MainContentAdapter) of a local account. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * One day in milliseconds, used to back-date entries by whole days from the test's start time.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * The account made before each test; tests that import another account set this one current
     * again before launching the home screen.
     */
    private Account account;

    /**
     * Runs before each test: removes every stored account, imports the shared OPML as a fresh
     * local account and stores entries, so the counts asserted below are known in advance.
     */
    @Before
    public void localAccountWithEntries() throws Exception {
        startWorkManager();
        removeAllAccounts();
        account = importedAccount(LocalSignInTest.OPML);
        // Daily: 2 unread (one of today), 1 read; Weekly: 1 unread starred; Gadgets: 1 read starred; Loose: none
        long now = System.currentTimeMillis();
        // Entries are matched to feeds by title, so these names must equal the OPML's feed titles;
        // the entry arguments are id, unread, starred and published time.
        save("Daily", entry("d1", true, false, now), entry("d2", true, false, now - 3 * DAY),
                entry("d3", false, false, now - 2 * DAY));
        save("Weekly", entry("w1", true, true, now - 5 * DAY));
        save("Gadgets", entry("g1", false, true, now - DAY));
    }

    /**
     * Worked counts from the setup: All is 5 (every entry), Unread is 3 (d1, d2, w1), Starred is 2
     * (w1, g1) and Today is 1 (d1). The folder News sums its feeds: Daily 2 plus Weekly 1 gives 3.
     */
    @Test
    public void homeListShowsSmartGroupsFoldersAndFeedsWithUnreadCounts() {
        HomeActivity home = launch(HomeActivity.class);
        // The list fills only after its queries return; once Daily is listed, the feed rows are
        // present.
        assertTrue(runUntil(3000, () -> titles(home).contains("Daily")));
        List<ReadingGroup> items = items(home);
        // The first six rows are the smart-view header followed by the five smart groups, in this
        // fixed order.
        assertEquals(List.of(app().getString(R.string.smart_view), app().getString(R.string.all_group),
                app().getString(R.string.recently_read), app().getString(R.string.starred_group),
                app().getString(R.string.unread), app().getString(R.string.today_group)), titles(home).subList(0, 6));
        assertEquals(5, count(items, app().getString(R.string.all_group)));
        assertEquals(3, count(items, app().getString(R.string.unread)));
        assertEquals(2, count(items, app().getString(R.string.starred_group)));
        assertEquals(1, count(items, app().getString(R.string.today_group)));
        assertEquals(3, count(items, "News"));
        assertEquals(2, count(items, "Daily"));
        assertEquals(1, count(items, "Weekly"));
        // read items are hidden: Tech, Gadgets and Loose have nothing unread
        assertFalse(titles(home).contains("Tech"));
        assertFalse(titles(home).contains("Loose"));
        // the rows show the titles and counts
        assertTrue(runUntil(2000, () -> shownTexts(home).containsAll(List.of("News", "3", "Daily", "2"))));
    }

    /**
     * Entries with the same ids in another account must not reach the current account's counts, so
     * the expected numbers equal those of the single-account test.
     */
    @Test
    public void theCountsAreThoseOfTheCurrentAccountOnly() throws Exception {
        // a second import gives another account the same folder, feed and entry ids
        Account other = importedAccount(LocalSignInTest.OPML);
        // importedAccount made the second account current, so the first is set current again
        // before the home screen opens.
        MyApp.getPrefs(app()).currentAccount.setValue(account.id());
        long now = System.currentTimeMillis();
        // Every entry saved for the other account is unread or starred. Counting across accounts
        // would therefore raise All, Unread or Starred above the asserted values, or bring Tech
        // onto the list.
        save(other, "Daily", entry("d1", true, true, now), entry("d3", true, true, now), entry("x", true, true, now));
        save(other, "Gadgets", entry("g1", true, false, now));

        HomeActivity home = launch(HomeActivity.class);
        assertTrue(runUntil(3000, () -> titles(home).contains("Daily")));
        List<ReadingGroup> items = items(home);
        assertEquals(5, count(items, app().getString(R.string.all_group)));
        assertEquals(3, count(items, app().getString(R.string.unread)));
        assertEquals(2, count(items, app().getString(R.string.starred_group)));
        assertEquals(3, count(items, "News"));
        assertEquals(2, count(items, "Daily"));
        assertFalse(titles(home).contains("Tech"));
    }

    /**
     * An entry saved through the sync store after the screen is open must refresh the rows. g2 is
     * unread and dated now, so Gadgets and its folder Tech appear with 1, Unread goes from 3 to 4
     * and Today from 1 to 2.
     */
    @Test
    public void entriesSavedBySyncShowOnTheHomeList() {
        HomeActivity home = launch(HomeActivity.class);
        // Also waiting for the Daily count ensures the first load has finished before the new
        // entry is written.
        assertTrue(runUntil(3000, () -> titles(home).contains("Daily") && count(items(home), "Daily") == 2));
        save("Gadgets", entry("g2", true, false, System.currentTimeMillis()));
        // each count is a query of its own, so the rows change one by one
        assertTrue(runUntil(3000, () -> titles(home).containsAll(List.of("Gadgets", "Tech"))
                && count(items(home), "Gadgets") == 1 && count(items(home), "Tech") == 1
                && count(items(home), app().getString(R.string.unread)) == 4
                && count(items(home), app().getString(R.string.today_group)) == 2));
    }

    /**
     * The read-articles action flips the showReadItems preference. With it on, folders and feeds
     * with no unread entries are listed too; a second toggle hides them again.
     */
    @Test
    public void showingReadItemsListsEveryFolderAndFeed() {
        HomeActivity home = launch(HomeActivity.class);
        assertTrue(runUntil(3000, () -> titles(home).contains("Daily")));
        click(home, R.id.action_switch_read_articles);
        assertTrue(MyApp.getPrefs(app()).showReadItems.getValue());
        assertTrue(runUntil(3000, () -> titles(home).containsAll(List.of("Tech", "Gadgets", "Loose"))));
        // Tech is listed but its unread count is 0, since Gadgets holds only the read g1.
        assertEquals(0, count(items(home), "Tech"));
        click(home, R.id.action_switch_read_articles);
        assertTrue(runUntil(3000, () -> !titles(home).contains("Tech")));
    }

    /**
     * With read items shown, every feed can be listed, so the search result depends on titles
     * alone.
     */
    @Test
    public void searchFiltersTheFeedsByTitle() {
        MyApp.getPrefs(app()).showReadItems.setValue(true);
        HomeActivity home = launch(HomeActivity.class);
        assertTrue(runUntil(3000, () -> titles(home).contains("Daily")));
        // With submit true, setQuery acts like a submitted query. "ly" matches Daily and Weekly
        // but not Gadgets or Loose.
        onMain(() -> fragment(home).getSearchView().setQuery("ly", true));
        // While filtering, the list is exactly the subscriptions header followed by the matching
        // feeds; smart groups and folders are gone.
        assertTrue(runUntil(3000, () -> titles(home).equals(
                List.of(app().getString(R.string.subscriptions), "Daily", "Weekly"))));
        // An empty query brings back the normal list with its smart-view header.
        onMain(() -> fragment(home).getSearchView().setQuery("", false));
        assertTrue(runUntil(3000, () -> titles(home).contains(app().getString(R.string.smart_view))));
    }

    /**
     * Clicking the unread area of a folder row toggles its expansion. The feed rows stay in the
     * adapter while collapsed, but their views are GONE.
     */
    @Test
    public void aFolderExpandsAndCollapsesItsFeeds() {
        HomeActivity home = launch(HomeActivity.class);
        assertTrue(runUntil(3000, () -> titles(home).contains("Daily")));
        assertFalse(items(home).get(indexOf(items(home), "Daily")).isExpanded());
        assertEquals(View.GONE, (int) onMain(() -> row(home, "Daily").getVisibility()));

        // Views are touched only through onMain; run(300) then lets the click's updates settle
        // before the checks.
        onMain(() -> row(home, "News").findViewById(R.id.unread_ll).performClick());
        run(300);
        assertTrue(items(home).get(indexOf(items(home), "Daily")).isExpanded());
        assertEquals(View.VISIBLE, (int) onMain(() -> row(home, "Daily").getVisibility()));
        // the state is kept in the folder's row
        assertTrue(runUntil(2000, () -> MyApp.getDatabase(app()).getCategoryStore().getCategories(account).stream()
                .anyMatch(c -> c.label().equals("News") && c.expanded())));

        // A second click on the same area collapses the folder again.
        onMain(() -> row(home, "News").findViewById(R.id.unread_ll).performClick());
        run(300);
        assertEquals(View.GONE, (int) onMain(() -> row(home, "Daily").getVisibility()));
    }

    /**
     * A Robolectric controller is used instead of launch, so the test can drive pause and resume
     * itself.
     */
    @Test
    public void theHomeScreenStaysWhenTheCurrentAccountIsGone() {
        ActivityController<HomeActivity> screen = onMain(() -> Robolectric.buildActivity(HomeActivity.class).setup());
        assertTrue(runUntil(3000, () -> titles(screen.get()).contains("Daily")));
        // the preference still names the account, but no stored account has that id any more
        MyApp.getDatabase(app()).deleteAccountData(account.id());
        // After a pause and resume with the account's data deleted, the header must still show
        // that account's label.
        onMain(() -> screen.pause().resume());
        run(300);
        assertEquals(account.label(), onMain(() ->
                ((TextView) screen.get().findViewById(R.id.account_text)).getText().toString()));
    }

    // ---- shared with the other tests

    public static void removeAllAccounts() {
        // Deletes the data of every stored account. The next line then clears the current-account
        // preference, leaving no current account.
        for (Account account : MyApp.getDatabase(app()).getAccountStore().getAllAccounts()) {
            MyApp.getDatabase(app()).deleteAccountData(account.id());
        }
        MyApp.getPrefs(app()).currentAccount.clear();
    }

    /** A local account as the OPML import makes it, stored and current as AuthActivity leaves it. */
    static Account importedAccount(String opml) throws Exception {
        // The import reads a Uri, so the OPML text is written to a temp file first.
        File file = File.createTempFile("feeds", ".opml");
        Files.write(file.toPath(), opml.getBytes(StandardCharsets.UTF_8));
        // The launched LoginActivity serves as the context passed to OpmlManager.
        LoginActivity login = launch(LoginActivity.class);
        Account account = onMain(() -> new OpmlManager(login).importOpml(Uri.fromFile(file), null));
        MyApp.getDatabase(app()).getAccountStore().insertAccount(account);
        MyApp.getPrefs(app()).currentAccount.setValue(account.id());
        return account;
    }

    /** Stores entries of the named feed through the sync code's own store. */
    void save(String feed, FeedEntry.Builder... entries) {
        // Saves into the account made in the setup.
        save(account, feed, entries);
    }

    /**
     * Finds the account's feeds by title and saves the built entries through
     * SyncService.saveEntries. The account and feed ids are added here, so callers pass only the
     * entry fields. A title that matches no feed saves nothing and asserts nothing. The assertion
     * expects saveEntries to return the number of entries passed, e.g. 3 for the Daily call in the
     * setup.
     */
    static void save(Account account, String feed, FeedEntry.Builder... entries) {
        SyncService sync = SyncService.forAccount(app(), account);
        for (Subscription subscription : MyApp.getDatabase(app()).getEntryStore().getSubscriptions(account)) {
            if (subscription.title().equals(feed)) {
                List<FeedEntry> list = new ArrayList<>();
                for (FeedEntry.Builder entry : entries) {
                    list.add(entry.accountId(account.id()).subscriptionId(subscription.id()).build());
                }
                assertEquals(entries.length, sync.saveEntries(list, subscription));
            }
        }
    }

    /**
     * Builds an entry whose text fields are derived from its id. An unread entry gets a read
     * timestamp of 0; a read one gets its publish time.
     */
    static FeedEntry.Builder entry(String id, boolean unread, boolean starred, long published) {
        return FeedEntry.builder().id(id).title("entry " + id).author("me").url("http://127.0.0.1:1/" + id)
                .content("<p>" + id + "</p>").summary(id).published(new Date(published)).unread(unread)
                .starred(starred).readTimestamp(new Date(unread ? 0 : published));
    }

    /**
     * Finds the home content fragment in R.id.content; callers run this on the main thread.
     */
    static MainFragment fragment(HomeActivity home) {
        return (MainFragment) home.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Copies the adapter's current items on the main thread, so a caller can inspect a fixed list
     * while the adapter goes on updating.
     */
    static List<ReadingGroup> items(HomeActivity home) {
        return onMain(() -> new ArrayList<>(((MainContentAdapter) ((RecyclerView) home
                .findViewById(R.id.account_content_list)).getAdapter()).getCurrentItems()));
    }

    /**
     * Titles in list order, so the smart-view header comes first on the normal list.
     */
    static List<String> titles(HomeActivity home) {
        List<String> titles = new ArrayList<>();
        for (ReadingGroup group : items(home)) {
            titles.add(group.getTitle());
        }
        return titles;
    }

    /**
     * Returns the position of the first group with that title. A missing title fails the test with
     * an AssertionError instead of returning -1, so count and row need the group to be listed.
     */
    static int indexOf(List<ReadingGroup> items, String title) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getTitle().equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no group " + title);
    }

    /**
     * Reads the unread count of the named group.
     */
    static long count(List<ReadingGroup> items, String title) {
        return items.get(indexOf(items, title)).getUnreadCount();
    }

    /** The list row bound to the named group. */
    static View row(HomeActivity home, String title) {
        // Must run on the main thread. The row must also be laid out:
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, and
        // reading itemView would then throw.
        RecyclerView list = home.findViewById(R.id.account_content_list);
        int position = indexOf(((MainContentAdapter) list.getAdapter()).getCurrentItems(), title);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Collects the texts of the visible TextViews in the window, depth first, to check what is
     * actually drawn rather than only the adapter data.
     */
    static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is GONE or INVISIBLE is skipped with its whole subtree, so the texts of
        // collapsed rows are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The text of the snackbar the app shows last in the activity's window. */
    public static String snackText(Activity activity) {
        // Looks up the Material snackbar text view in the window's views; returns null when none
        // is present.
        return onMain(() -> {
            View bar = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
            return bar == null ? null : ((TextView) bar).getText().toString();
        });
    }
}
