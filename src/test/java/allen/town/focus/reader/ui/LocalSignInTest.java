/*
 * Drives local sign-in, from the login page's local-account dialog through to the home list. A
 * successful sign-in sends a deep link: followSignIn checks that the manifest routes it to
 * AuthActivity and that AuthActivity starts HomeActivity. The OPML constant is the fixture other
 * tests share: folder News with Daily and Weekly, folder Tech with Gadgets, and Loose outside any
 * folder. The helpers fake the document picker by writing a temp file and handing its Uri to
 * onActivityResult with request code 3.
 */
package allen.town.focus.reader.ui;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.click;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.nextStartedActivity;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static allen.town.focus.reader.AppTest.runUntil;
import static allen.town.focus.reader.AppTest.startWorkManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.api.localRss.FeedServer;
import allen.town.focus.reader.api.localRss.LocalFeeds;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.ui.activity.AuthActivity;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.activity.LoginActivity;
import allen.town.focus.reader.ui.activity.SettingsActivity;
import allen.town.focus.reader.ui.activity.SplashActivity;
import allen.town.focus.reader.ui.dialog.LocalRssLoginDialog;
import allen.town.focus.reader.ui.reading.ReadingGroup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A local account made from the welcome page, started empty or from an OPML file. */
@RunWith(RobolectricTestRunner.class)
public class LocalSignInTest {

    /**
     * All feed URLs share one prefix; the import test replaces it with a local FeedServer's URL so
     * that sync can fetch the feeds.
     */
    static final String OPML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<opml version=\"2.0\"><head><title>mine</title></head><body>\n"
            + "<outline text=\"News\" title=\"News\">\n"
            + "  <outline type=\"rss\" text=\"Daily\" title=\"Daily\" xmlUrl=\"http://127.0.0.1:1/daily.xml\" htmlUrl=\"http://127.0.0.1:1/\"/>\n"
            + "  <outline type=\"rss\" text=\"Weekly\" title=\"Weekly\" xmlUrl=\"http://127.0.0.1:1/weekly.xml\"/>\n"
            + "</outline>\n"
            + "<outline text=\"Tech\" title=\"Tech\">\n"
            + "  <outline type=\"rss\" text=\"Gadgets\" title=\"Gadgets\" xmlUrl=\"http://127.0.0.1:1/gadgets.xml\"/>\n"
            + "</outline>\n"
            + "<outline type=\"rss\" text=\"Loose\" title=\"Loose\" xmlUrl=\"http://127.0.0.1:1/loose.xml\"/>\n"
            + "</body></opml>\n";

    /**
     * Each test starts with no stored accounts and no current account.
     */
    @Before
    public void noAccounts() {
        startWorkManager();
        HomeTest.removeAllAccounts();
    }

    /**
     * A fresh local account has no entries, so the home list is exactly the six smart rows plus
     * the nothing-new row.
     */
    @Test
    public void startMakesALocalAccountAndOpensHomeThenRestartGoesStraightHome() {
        LocalRssLoginDialog dialog = openLocalDialog();
        onMain(() -> dialog.getDialog().findViewById(R.id.start_local_rss).performClick());
        HomeActivity home = followSignIn();

        Account account = MyApp.getDatabase(app()).getAccountStore().getAccountById(MyApp.getPrefs(app()).currentAccount.getValue());
        assertEquals(Account.Type.LOCALRSS, account.type());
        assertTrue(runUntil(3000, () -> HomeTest.titles(home).equals(List.of(app().getString(R.string.smart_view),
                app().getString(R.string.all_group), app().getString(R.string.recently_read),
                app().getString(R.string.starred_group), app().getString(R.string.unread),
                app().getString(R.string.today_group), app().getString(R.string.nothing_new_to_read)))));

        // the app started again: the launcher's login page goes straight to the home list
        launch(SplashActivity.class);
        // run(1000) lets the splash screen start its next activity, which is then launched with
        // that same intent.
        run(1000);
        launch(LoginActivity.class, nextStartedActivity());
        // With a current account stored, the login page forwards to HomeActivity instead of
        // showing its choices.
        Intent again = nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), again.getComponent().getClassName());
        HomeActivity second = launch(HomeActivity.class, again);
        assertTrue(runUntil(3000, () -> HomeTest.titles(second).contains(app().getString(R.string.smart_view))));
    }

    /**
     * Each of the four feeds serves one item that is two hours old, so after the first sync every
     * feed has 1 unread. News is Daily 1 plus Weekly 1, which gives 2, and Unread totals 4.
     */
    @Test
    public void opmlImportGivesItsFoldersAndFeedsOnTheHomeList() throws Exception {
        FeedServer server = new FeedServer();
        for (String feed : List.of("Daily", "Weekly", "Gadgets", "Loose")) {
            server.put("/" + feed.toLowerCase() + ".xml", "application/rss+xml", FeedServer.rss(feed, "http://127.0.0.1/", null,
                    FeedServer.rssItem(feed + " one", "http://127.0.0.1/" + feed + "/1", FeedServer.hoursAgo(2))));
        }
        LocalRssLoginDialog dialog = openLocalDialog();
        // The OPML is rewritten to point at the running server before the picker result is
        // delivered.
        pickDocument(dialog, OPML.replace("http://127.0.0.1:1/", server.url("/")));
        HomeActivity home = followSignIn();

        Account account = MyApp.getDatabase(app()).getAccountStore().getAccountById(MyApp.getPrefs(app()).currentAccount.getValue());
        List<String> folders = new ArrayList<>();
        for (Category category : MyApp.getDatabase(app()).getCategoryStore().getCategories(account)) {
            folders.add(category.label());
        }
        // Sorted because the store's order is not part of the check; sort(null) uses natural
        // String order.
        folders.sort(null);
        assertEquals(List.of("News", "Tech"), folders);
        assertEquals(4, MyApp.getDatabase(app()).getEntryStore().getSubscriptions(account).size());
        // the first sync after sign-in fetches one new item for each feed (each count is a query of its own)
        assertTrue(LocalFeeds.waitFor(30, () -> HomeTest.titles(home).containsAll(
                List.of("News", "Tech", "Daily", "Weekly", "Gadgets", "Loose"))
                && HomeTest.count(HomeTest.items(home), "News") == 2
                && HomeTest.count(HomeTest.items(home), app().getString(R.string.unread)) == 4));
        server.close();
        // the feeds of a folder are listed right under it
        List<ReadingGroup> items = HomeTest.items(home);
        int news = HomeTest.indexOf(items, "News");
        // The two rows right after News are its feed rows, and both are hidden while the folder is
        // collapsed.
        assertTrue(items.get(news + 1).isHidden() && items.get(news + 2).isHidden());
    }

    /**
     * The second file adds folder Science with Space, and a Tech folder with Phones. The merge
     * must keep the four first feeds, add two, and link Phones to the existing Tech folder rather
     * than making a second one.
     */
    @Test
    public void aSecondOpmlImportedFromSettingsKeepsTheFirstAndJoinsAFolderOfTheSameName() throws Exception {
        Account account = HomeTest.importedAccount(OPML);
        File more = File.createTempFile("more", ".opml");
        Files.write(more.toPath(), ("<opml version=\"2.0\"><head><title>more</title></head><body>"
                + "<outline text=\"Science\"><outline text=\"Space\" xmlUrl=\"http://127.0.0.1:1/space.xml\"/></outline>"
                + "<outline text=\"Tech\"><outline text=\"Phones\" xmlUrl=\"http://127.0.0.1:1/phones.xml\"/></outline>"
                + "</body></opml>").getBytes(StandardCharsets.UTF_8));
        // the settings' OPML import answers the picker with request code 3; its end sends the sign-in link
        SettingsActivity settings = launch(SettingsActivity.class);
        // Request code 3 with RESULT_OK hands the file's Uri straight to the settings fragment, as
        // the picker would.
        onMain(() -> settings.getSupportFragmentManager().findFragmentById(R.id.content)
                .onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(more))));
        Intent[] done = new Intent[1];
        // done is an array so the polling lambda can keep the intent it found.
        assertTrue(runUntil(5000, () -> (done[0] = nextStartedActivity()) != null));
        assertEquals("allentown", done[0].getScheme());

        // A second Tech folder would show up twice in this sorted list.
        assertEquals(List.of("News", "Science", "Tech"),
                LocalFeeds.text("SELECT label FROM category WHERE account_id = ? ORDER BY label", account.id()));
        assertEquals(List.of("Daily", "Gadgets", "Loose", "Phones", "Space", "Weekly"),
                LocalFeeds.text("SELECT title FROM subscription WHERE account_id = ? ORDER BY title", account.id()));
        // The join through the link table lists the folders of Phones; there must be exactly one,
        // Tech.
        assertEquals(List.of("Tech"), LocalFeeds.text("SELECT c.label FROM subscription s JOIN subscription_categories sc"
                + " ON sc.subscription_id = s.id AND sc.account_id = s.account_id JOIN category c"
                + " ON c.id = sc.category_id AND c.account_id = s.account_id WHERE s.title = 'Phones'"));
    }

    /**
     * An HTML file has no feed outlines, so the import fails: no account is stored, no activity is
     * started, and the snackbar shows cannot_find_feeds.
     */
    @Test
    public void aFileThatIsNotOpmlEndsInTheErrorMessageWithNoAccount() throws Exception {
        LocalRssLoginDialog dialog = openLocalDialog();
        pickDocument(dialog, "<html><body>not a feed list</body></html>");
        // Gives the failing import time to finish before the checks.
        run(1000);

        assertEquals(0, MyApp.getDatabase(app()).getAccountStore().getAllAccounts().length);
        assertNull(nextStartedActivity());
        assertEquals(app().getString(R.string.cannot_find_feeds), HomeTest.snackText(dialog.requireActivity()));
    }

    /**
     * Opens the dialog with the login page's add-local-account button and returns it. Fails the
     * test if the dialog is not among the login activity's fragments.
     */
    static LocalRssLoginDialog openLocalDialog() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.add_local_account);
        return onMain(() -> {
            for (Fragment fragment : login.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof LocalRssLoginDialog) {
                    return (LocalRssLoginDialog) fragment;
                }
            }
            throw new AssertionError("no local sign-in dialog");
        });
    }

    /** The OPML choice, then the picker's answer as the dialog reads it: request code 3 with the document's Uri. */
    static void pickDocument(LocalRssLoginDialog dialog, String content) throws Exception {
        onMain(() -> dialog.getDialog().findViewById(R.id.import_opml).performClick());
        // Clicking the import choice must start a system document picker; the intent is only
        // checked, never answered.
        Intent picker = nextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File file = File.createTempFile("feeds", ".opml");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The result is delivered to the dialog directly, on the main thread.
        onMain(() -> dialog.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file))));
    }

    /** The deep link the dialog sends reaches AuthActivity, which opens HomeActivity. */
    static HomeActivity followSignIn() {
        // Polls up to 60 times with 50 ms of run time in between, about 3 s in all, because the
        // sign-in sends its link only after its work completes.
        Intent link = null;
        for (int i = 0; i < 60 && link == null; i++) {
            run(50);
            link = nextStartedActivity();
        }
        assertNotNull(link);
        assertEquals("allentown", link.getData().getScheme());
        // Resolving through the package manager checks that the manifest's intent filter routes
        // the link to AuthActivity.
        String handler = app().getPackageManager().resolveActivity(link, 0).activityInfo.name;
        assertEquals(AuthActivity.class.getName(), handler);
        // Robolectric does not start activities on its own. AuthActivity is therefore launched
        // with the link made explicit, and the intent it starts is read next.
        launch(AuthActivity.class, new Intent(link).setClass(app(), AuthActivity.class));
        Intent home = nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        return launch(HomeActivity.class, home);
    }
}
