/*
 * Runs the same three tests once for each account type that syncs gives, against the server and
 * feed sites the GReaderFixture rule sets up. A test signs in through the fixture. It then acts
 * either through ArticleMarker with the fixture's service, or through the home list's long-press
 * sheets and the dialogs they open, and compares the server state read back from f.server with
 * expected lists. act and press run the app after each click, so the work a click starts can
 * happen before the next step.
 */
package allen.town.focus.reader.api.greader;

import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static allen.town.focus.reader.api.greader.GReaderFixture.db;
import static allen.town.focus.reader.api.greader.GReaderFixture.home;
import static allen.town.focus.reader.api.greader.GReaderFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.service.ArticleMarker;
import allen.town.focus.reader.service.FeedSubscriber;
import allen.town.focus.reader.ui.activity.AddContentActivity;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.adapter.MainContentAdapter;
import allen.town.focus.reader.ui.dialog.ChooseFolderDialog;
import allen.town.focus.reader.ui.dialog.ConfirmDialog;
import allen.town.focus.reader.ui.fragment.RenameFeedFragment;
import allen.town.focus.reader.ui.fragment.RenameFolderFragment;
import allen.town.focus.reader.ui.reading.ReadingGroup;
import allen.town.focus_common.util.AppPreferences;
import allen.town.focus.reader.ui.reading.SubscriptionGroup;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;

/**
 * What the user does reaches the server, and what changes on the server shows after the next sync,
 * for the FreshRSS sync, BazQux's (also The Old Reader's: the same sync, with its own branches in GrClient) and
 * Inoreader's.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GReaderActionsTest {
    /**
     * Google Reader stream and state ids, handed to the fixture server's titles and tag.
     */
    static final String UNREAD = "user/-/state/com.google/reading-list";
    static final String READ = "user/-/state/com.google/read";
    static final String STARRED = "user/-/state/com.google/starred";

    /**
     * {0} names each run after its account type.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> syncs() {
        return List.of(new Object[]{Account.Type.FRESHRSS}, new Object[]{Account.Type.BAZQUX},
                new Object[]{Account.Type.INOREADER});
    }

    /**
     * A new fixture is made for each test, since each test gets its own instance of this class.
     */
    @Rule
    public final GReaderFixture f = new GReaderFixture();
    private final Account.Type type;

    public GReaderActionsTest(Account.Type type) {
        this.type = type;
    }

    @Test
    public void readUnreadStarAndMarkAllReadReachTheServer() throws Exception {
        signIn();
        // Unread on the server at first: Alpha one, Alpha two and Beta one. After Alpha one is
        // read, the other two remain.
        await(ArticleMarker.markAsRead(f.entry("Alpha one"), db(), f.service(), false));
        assertEquals(List.of("Alpha two", "Beta one"), f.server.titles(UNREAD, READ));
        await(ArticleMarker.markAsUnread(f.entry("Alpha one"), db(), f.service()));
        await(ArticleMarker.markAsStarred(f.entry("Alpha one"), db(), f.service()));
        assertEquals(List.of("Alpha one", "Alpha two", "Beta one"), f.server.titles(UNREAD, READ));
        // Beta two was already starred on the server; Alpha one joins it.
        assertEquals(List.of("Alpha one", "Beta two"), f.server.titles(STARRED, null));
        await(ArticleMarker.markAsUnstarred(f.entry("Beta two"), db(), f.service()));
        assertEquals(List.of("Alpha one"), f.server.titles(STARRED, null));
        // Only Alpha is in News, so reading the folder leaves Beta one.
        await(ArticleMarker.markFolderAsRead(f.account, db(), f.folder("News").category.id(), f.service()));
        assertEquals(List.of("Beta one"), f.server.titles(UNREAD, READ));
        // Beta's group is read as a whole, which leaves no unread entry on the server.
        await(ArticleMarker.markReadingGroupAsRead(new SubscriptionGroup(f.subscription("Beta")), db(), f.account,
                f.service()));
        assertEquals(List.of(), f.server.titles(UNREAD, READ));
    }

    @Test
    public void feedAndFolderChangesReachTheServer() throws Exception {
        // Gamma is served by the sites but not subscribed.
        f.serve("/gamma.xml", "Gamma", "Gamma one");
        // no feed search service here: the search falls back to reading the address itself
        System.setProperty("focus.feedly.url", f.sites.url("/none/"));
        signIn();
        AddContentActivity add = launch(AddContentActivity.class);
        onMain(() -> ((SearchView) add.findViewById(R.id.search_view)).setQuery(f.sites.url("/gamma.xml"), true));
        RecyclerView results = add.findViewById(R.id.result_list);
        // Waits for both the one adapter item and its bound row, since the click needs the row's
        // view.
        assertTrue(waitFor(() -> results.getAdapter().getItemCount() == 1
                && results.findViewHolderForAdapterPosition(0) != null));
        Thread.sleep(1100); // SyncWork skips an account synced less than a second ago
        onMain(() -> results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.subscribe).performClick());
        // feeds() gives each title, with its folder in brackets when it has one.
        assertTrue(waitFor(() -> f.server.feeds().contains("Gamma")));
        // the sync the subscription starts brings the new feed's entries
        assertTrue(waitFor(() -> f.entries("unread = 1").contains("Gamma one")));

        // through the home list's action sheets; rename and a new folder need pro (a rewarded ad's hour, set here)
        AppPreferences.setRewardTime(System.currentTimeMillis());
        HomeActivity home = launch(HomeActivity.class);
        act(home, "Beta", R.id.action_rename_feed);
        RenameFeedFragment renameFeed = dialog(home, RenameFeedFragment.class);
        onMain(() -> renameFeed.getEdit().setText("Beta news"));
        press(renameFeed, DialogInterface.BUTTON_NEGATIVE);
        act(home, "Beta", R.id.action_folder);
        ChooseFolderDialog choose = dialog(home, ChooseFolderDialog.class);
        // The folder list has to be loaded before the new folder's name is typed.
        assertTrue(waitFor(() -> choose.getListView().getChildCount() > 0));
        onMain(() -> choose.getNewFolderInput().setText("Later"));
        press(choose, DialogInterface.BUTTON_POSITIVE);
        // Beta keeps its new title and moves to the new folder Later, while Alpha stays in News.
        assertTrue(waitFor(() -> f.server.feeds().equals(List.of("Alpha [News]", "Beta news [Later]", "Gamma"))));
        act(home, "News", R.id.action_rename_folder);
        RenameFolderFragment renameFolder = dialog(home, RenameFolderFragment.class);
        onMain(() -> renameFolder.getEdit().setText("World"));
        press(renameFolder, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(waitFor(() -> f.server.feeds().contains("Alpha [World]")));
        // The sync brings the folder, now named World, into the home list, so act can find its
        // row.
        f.sync();
        act(home, "World", R.id.action_delete_folder);
        press(dialog(home, ConfirmDialog.class), DialogInterface.BUTTON_POSITIVE);
        // With the folder deleted, Alpha is listed without one.
        assertTrue(waitFor(() -> f.server.feeds().contains("Alpha")));
        act(home, "Alpha", R.id.action_unsubscribe);
        press(dialog(home, ConfirmDialog.class), DialogInterface.BUTTON_POSITIVE);
        // After the unsubscribe only Beta news and Gamma are left.
        assertTrue(waitFor(() -> f.server.feeds().equals(List.of("Beta news [Later]", "Gamma"))));
    }

    @Test
    public void whatChangesOnTheServerShowsAfterTheNextSync() throws Exception {
        signIn();
        // Alpha's feed gains Alpha new, and Alpha one is marked read on the server only.
        f.serve("/alpha.xml", "Alpha", "Alpha new", "Alpha one", "Alpha two");
        f.server.tag("Alpha one", READ, true);
        f.sync();
        // After the sync, Alpha new is unread, Alpha one has turned read, and the others are
        // unchanged.
        assertEquals(List.of("Alpha new", "Alpha two", "Beta one"), f.entries("unread = 1"));
    }

    private void signIn() throws Exception {
        HomeActivity home = (HomeActivity) f.signIn(type, "secret");
        // Waits until the home text includes "Alpha 2" and the fixture reports the first sync
        // done.
        assertTrue(waitFor(() -> home(home).contains("Alpha 2") && f.synced()));
    }

    /** Long-presses the group's home row and taps the action in the sheet that comes up. */
    private static void act(HomeActivity home, String title, int action) {
        // Retried until the row exists, is not hidden, is bound and accepts the long press; on
        // failure the title names the missing row.
        assertTrue(title, waitFor(() -> {
            RecyclerView list = home.findViewById(R.id.account_content_list);
            List<ReadingGroup> groups = ((MainContentAdapter) list.getAdapter()).getCurrentItems();
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getTitle().equals(title) && !groups.get(i).isHidden()) {
                    // Scrolling only requests layout, so the holder can be null until a later try.
                    list.scrollToPosition(i);
                    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                    return holder != null && holder.itemView.performLongClick();
                }
            }
            return false;
        }));
        // Runs the app so the sheet comes up before its action is looked for in the window.
        run(100);
        onMain(() -> home.getWindow().getDecorView().findViewById(action).performClick());
        run(300);
    }

    /**
     * Returns the first added fragment of the type, or fails when none is shown.
     */
    private static <T extends Fragment> T dialog(FragmentActivity activity, Class<T> type) {
        return onMain(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.isAdded()) {
                    return type.cast(fragment);
                }
            }
            throw new AssertionError("no " + type.getSimpleName());
        });
    }

    /**
     * Clicks a button of the AlertDialog, then runs the app 300 ms so what the click started can
     * proceed.
     */
    private static void press(DialogFragment dialog, int button) {
        onMain(() -> ((AlertDialog) dialog.getDialog()).getButton(button).performClick());
        run(300);
    }

    /**
     * Blocks until the marking completes; an observable that emits nothing ends with null.
     */
    private static void await(rx.Observable<?> marking) {
        marking.toBlocking().lastOrDefault(null);
    }
}
