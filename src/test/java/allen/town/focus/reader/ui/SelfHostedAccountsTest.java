/*
 * Parameterized Robolectric tests for the Tiny Tiny RSS, Feedbin and Fever account types. Each run
 * builds a SelfHostedFixture rule for its type. The rule starts the fake server and feed sites
 * before each test and closes them after it. The tests sign in through the fixture and act through
 * ArticleMarker or the fake server. They then compare the server's state with the entries stored
 * in the app's database. Calls on the fixture follow its order: signIn must come first, because it
 * sets the account that sync, entry and titles use.
 */
package allen.town.focus.reader.ui;

import static allen.town.focus.reader.AppTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.api.localRss.LocalFeeds;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus.reader.service.ArticleMarker;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.dialog.BasicAuthDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import replacement.SelfHostedServer;

/** For each service: sign-in, first sync, read and star both ways, and a password the server no longer takes. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SelfHostedAccountsTest {
    /**
     * There is one parameter array for each service type, and name "{0}" labels each run with its
     * type.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> services() {
        List<Object[]> services = new ArrayList<>();
        for (Account.Type type : new Account.Type[]{Account.Type.TTRSS, Account.Type.FEEDBIN, Account.Type.FEVER}) {
            services.add(new Object[]{type});
        }
        return services;
    }

    @Rule
    public final SelfHostedFixture f;

    public SelfHostedAccountsTest(Account.Type type) {
        f = new SelfHostedFixture(type);
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndStoresNoAccountTheRightOneSignsIn() {
        // This signs in with a wrong password, then waits for the snackbar on the sign-in dialog's
        // activity.
        BasicAuthDialog dialog = f.signInWith("wrong");
        assertTrue(LocalFeeds.waitFor(10, () -> HomeTest.snackText(dialog.requireActivity()) != null));
        // The messages are listed in the order TTRSS, FEEDBIN, FEVER. The index from the same
        // order picks the text this type is expected to show.
        String[] errors = {"username or password is incorrect (400)", "HTTP 401 Unauthorized", "username or password is incorrect"};
        assertEquals(errors[List.of(Account.Type.TTRSS, Account.Type.FEEDBIN, Account.Type.FEVER).indexOf(f.type)],
                HomeTest.snackText(dialog.requireActivity()));
        // A failed sign-in leaves the account store empty.
        assertEquals(0, MyApp.getDatabase(app()).getAccountStore().getAllAccounts().length);

        // Signing in again with the right password stores an account of this type.
        f.signIn();
        assertEquals(f.type, f.account.type());
        // The server is stored with a trailing slash added to the address the user typed.
        assertEquals(f.address() + "/", f.account.server());
    }

    @Test
    public void theFirstSyncListsFoldersFeedsTagsAndEntriesWithStarredInStarred() {
        HomeActivity home = f.signIn();
        // Only Tiny Tiny RSS reports the label "Later" that the fixture puts on "Beta two", so
        // only that run expects a Later row.
        List<String> shown = new ArrayList<>(List.of("News", "Alpha", "Beta"));
        if (f.type == Account.Type.TTRSS) {
            shown.add("Later");
        }
        // the sync stores the entries before their read state, and each count is a query of its own
        boolean listed = LocalFeeds.waitFor(30, () -> HomeTest.titles(home).containsAll(shown)
                && HomeTest.count(HomeTest.items(home), "News") == 1
                && HomeTest.count(HomeTest.items(home), "Alpha") == 1
                && HomeTest.count(HomeTest.items(home), "Beta") == 2
                && HomeTest.count(HomeTest.items(home), app().getString(R.string.unread)) == 3
                && (f.type != Account.Type.TTRSS || HomeTest.count(HomeTest.items(home), "Later") == 1));
        // The row titles and counts are gathered so that a timeout reports what the list actually
        // showed.
        StringBuilder rows = new StringBuilder();
        HomeTest.items(home).forEach(group -> rows.append(group.getTitle()).append('=').append(group.getUnreadCount())
                .append(' '));
        assertTrue(rows + " unread: " + f.titles("unread = 1"), listed);
        // "Alpha two", which was starred on the server before sign-in, arrives starred.
        assertEquals(List.of("Alpha two"), f.titles("starred = 1"));
    }

    @Test
    public void readAndStarReachTheServerAndTheServersChangesComeWithTheNextSync() {
        f.signIn();
        ReaderDatabase db = MyApp.getDatabase(app());
        SyncService sync = f.sync();
        FeedEntry betaOne = f.entry("Beta one"), alphaTwo = f.entry("Alpha two");
        // toBlocking().lastOrDefault(null) waits for each Observable to complete, so each change
        // has reached the server before its state is checked.
        ArticleMarker.markAsRead(betaOne, db, sync, true).toBlocking().lastOrDefault(null);
        ArticleMarker.markAsStarred(betaOne, db, sync).toBlocking().lastOrDefault(null);
        ArticleMarker.markAsUnread(alphaTwo, db, sync).toBlocking().lastOrDefault(null);
        ArticleMarker.markAsUnstarred(alphaTwo, db, sync).toBlocking().lastOrDefault(null);
        // These look up the server's own ids for the two entries, so its flags can be read
        // directly.
        int b1 = f.server.entry("Beta one"), a2 = f.server.entry("Alpha two");
        assertFalse(f.server.isUnread(b1));
        assertTrue(f.server.isStarred(b1));
        assertTrue(f.server.isUnread(a2));
        assertFalse(f.server.isStarred(a2));

        // on the server: Alpha one read and starred, Beta one unstarred; Beta's site gains an item
        f.server.mark(f.server.entry("Alpha one"), false, true);
        f.server.mark(b1, false, false);
        f.beta("Beta three");
        f.syncNow();
        // After the sync, "Alpha two" stays unread because it was marked unread locally. "Beta
        // three" is new and "Beta two" was never read. "Alpha one" and "Beta one" were read on the
        // server. The list is ordered by title.
        assertEquals(List.of("Alpha two", "Beta three", "Beta two"), f.titles("unread = 1"));
        // The server's stars replace the local ones, so "Beta one" loses its star and "Alpha one"
        // gains one.
        assertEquals(List.of("Alpha one"), f.titles("starred = 1"));
    }

    @Test
    public void aServerThatNoLongerTakesThePasswordKeepsTheFeedsAndTheReadThatWaitsForIt() throws Exception {
        f.signIn();
        ReaderDatabase db = MyApp.getDatabase(app());
        f.server.close();
        // The new server reuses the port from the stored address, so the app reaches the same URL
        // but is refused the password.
        f.server = new SelfHostedServer(URI.create(f.address()).getPort(), SelfHostedFixture.USER, "changed");
        FeedEntry betaOne = f.entry("Beta one");
        ArticleMarker.markAsRead(betaOne, db, f.sync(), true).toBlocking().lastOrDefault(null);
        // The read that could not be sent is queued in the local action store under the entry's
        // id.
        assertEquals(List.of(betaOne.id()), db.getLocalActionStore().listOpItems0(f.account.id()));

        // through SyncWork, which goes on past a failed sync as on a device
        LocalFeeds.syncNow(f.account);
        // After the refused sync the queued read is still waiting, and both subscriptions are
        // still stored.
        assertEquals(List.of(betaOne.id()), db.getLocalActionStore().listOpItems0(f.account.id()));
        assertEquals(2, db.getEntryStore().getSubscriptions(f.account).size());
    }
}
