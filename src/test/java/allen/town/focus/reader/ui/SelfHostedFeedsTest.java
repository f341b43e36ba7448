/*
 * Parameterized Robolectric tests, run only for Tiny Tiny RSS and Feedbin, that change
 * subscriptions through the app and check the result on the fake server. The test adds a Gamma
 * feed on the sites server and subscribes to it through SyncService. It unsubscribes Alpha through
 * FeedSubscriber and moves Beta into News through chooseFolder. It waits for the server's folders
 * to match, then syncs and checks the subscriptions and unread entries the database holds.
 * chooseFolder is static and package-visible so other tests can reuse it.
 */
package allen.town.focus.reader.ui;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.api.localRss.FeedServer.hoursAgo;
import static allen.town.focus.reader.api.localRss.FeedServer.rss;
import static allen.town.focus.reader.api.localRss.FeedServer.rssItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.api.localRss.LocalFeeds;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.service.FeedSubscriber;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.dialog.ChooseFolderDialog;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** For the services whose code sends them: subscribe, unsubscribe and choose folder. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SelfHostedFeedsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> services() {
        // Fever is left out, so this test class runs twice.
        return List.of(new Object[]{Account.Type.TTRSS}, new Object[]{Account.Type.FEEDBIN});
    }

    @Rule
    public final SelfHostedFixture f;

    public SelfHostedFeedsTest(Account.Type type) {
        f = new SelfHostedFixture(type);
    }

    @Test
    public void subscribeUnsubscribeAndChooseFolderReachTheServer() {
        HomeActivity home = f.signIn();
        // Gamma's feed has to be served before the subscribe call, which gives the server
        // something to fetch.
        f.sites.put("/gamma.xml", "application/rss+xml", rss("Gamma", f.sites.url("/gamma"), null,
                rssItem("Gamma one", f.sites.url("/g1"), hoursAgo(1))));
        // first() blocks until the subscribe emits, so the server has Gamma before the next step.
        f.sync().subscribe(f.sites.url("/gamma.xml"), "Gamma").toBlocking().first();
        FeedSubscriber.unsubscribe(f.subscription("Alpha"), MyApp.getDatabase(app()), f.sync()).toBlocking().first();
        chooseFolder(home, f.subscription("Beta"), "News");
        // The key "" holds the feeds that have no folder. Alpha is gone after the unsubscribe. The
        // folder change happens through the dialog's own work, so this check waits instead of
        // asserting at once.
        assertTrue(LocalFeeds.waitFor(10, () -> f.server.folders().equals(Map.of("News", List.of("Beta"), "", List.of("Gamma")))));

        f.syncNow();
        // Once synced, the database matches the server: Alpha's subscription is gone.
        assertEquals(List.of("Beta", "Gamma"), LocalFeeds.text("SELECT title FROM subscription WHERE account_id = ? ORDER BY title", f.account.id()));
        // Alpha's entries leave with its feed, and "Gamma one" arrives unread.
        assertEquals(List.of("Beta one", "Beta two", "Gamma one"), f.titles("unread = 1"));
    }

    /** Checks the folder in the feed's folder dialog, as the feed's menu opens it, and taps Done. */
    static void chooseFolder(HomeActivity home, Subscription subscription, String folder) {
        // The dialog is shown on the main thread through the same static call the feed's menu
        // uses.
        onMain(() -> ChooseFolderDialog.showFolderDialog(home.getSupportFragmentManager(), subscription));
        // Showing the dialog adds a fragment, so the dialog is found among the manager's
        // fragments. If none is found, the test fails with "no folder dialog".
        ChooseFolderDialog dialog = onMain(() -> {
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ChooseFolderDialog) {
                    return (ChooseFolderDialog) fragment;
                }
            }
            throw new AssertionError("no folder dialog");
        });
        // The list has no adapter until the folders have loaded, so clicks made before then would
        // find no rows.
        assertTrue(LocalFeeds.waitFor(10, () -> dialog.getListView().getAdapter() != null));
        onMain(() -> {
            ListView list = dialog.getListView();
            // Every row whose Category label equals the folder is clicked, with its position
            // doubling as its id.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (folder.equals(((Category) list.getAdapter().getItem(i)).label())) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                }
            }
            ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
    }
}
