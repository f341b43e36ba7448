/*
 * JUnit rule that, before each test, clears all stored accounts, serves two RSS sites from a
 * FeedServer, and starts a GReaderServer subscribed to them. After the test it clears the address
 * properties and closes both servers. Tests call signIn to drive the login screen through to the
 * home screen, and signIn sets the shared account field. sync, synced, subscription, folder, entry
 * and entries then read that field, so they need a signIn first. start may run again mid-test to
 * restart the server with another password or token lifetime, and the tests then call populate
 * again to refill it.
 */
package allen.town.focus.reader.api.greader;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.click;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.nextStartedActivity;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static allen.town.focus.reader.AppTest.startWorkManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.api.localRss.FeedServer;
import allen.town.focus.reader.api.localRss.LocalFeeds;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.ui.activity.AuthActivity;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.activity.LoginActivity;
import allen.town.focus.reader.ui.adapter.MainContentAdapter;
import allen.town.focus.reader.ui.dialog.BasicAuthDialog;
import allen.town.focus.reader.ui.reading.CategoryGroup;
import allen.town.focus.reader.ui.reading.ReadingGroup;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.rules.ExternalResource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import replacement.GReaderServer;

/**
 * The replacement Google Reader server (user "ann", password "secret") with two sites it reads: Alpha (in the folder
 * News, its second entry tagged Later) and Beta (top level, its second entry read and starred on the server).
 * BazQux, The Old Reader and Inoreader are pointed at it by their address settings.
 */
final class GReaderFixture extends ExternalResource {
    /**
     * The welcome-screen button that begins each account type's sign-in; signIn looks the tile up
     * here, so only these four types can be signed in.
     */
    static final Map<Account.Type, Integer> TILES = Map.of(Account.Type.FRESHRSS, R.id.add_freshrss_account,
            Account.Type.BAZQUX, R.id.add_bazqux_account, Account.Type.THEOLDREADER, R.id.add_theold_account,
            Account.Type.INOREADER, R.id.add_inoreader_account);
    /**
     * Fixed once per fixture, so every date serve derives comes from the same instant.
     */
    final long now = System.currentTimeMillis();
    /**
     * Holds the sites' feeds; created before serve and populate, since both build addresses with
     * sites.url.
     */
    FeedServer sites;
    /**
     * Replaced on each start call; the tests read its url and tag it directly.
     */
    GReaderServer server;
    /**
     * Null until signIn reads the current account after the home screen opens.
     */
    Account account;

    @Override
    protected void before() throws Exception {
        startWorkManager();
        noAccounts();
        // The order matters: sites must exist before serve, and the server must be started before
        // populate subscribes it to those sites.
        sites = new FeedServer();
        serve("/alpha.xml", "Alpha", "Alpha one", "Alpha two");
        serve("/beta.xml", "Beta", "Beta one", "Beta two");
        start("secret", 3600);
        populate();
    }

    /** What the server holds to begin with. */
    void populate() throws Exception {
        // Alpha goes into the folder News, and Beta goes in with a null folder, which puts it at
        // the top level.
        server.subscribe(sites.url("/alpha.xml"), "News");
        server.subscribe(sites.url("/beta.xml"), null);
        server.tag("Alpha two", "user/-/label/Later", true);
        server.tag("Beta two", "user/-/state/com.google/starred", true);
        server.tag("Beta two", "user/-/state/com.google/read", true);
    }

    @Override
    protected void after() {
        // Clears the address properties so a later test's app is not pointed at this test's closed
        // server; the last three are the ones start sets.
        for (String name : new String[]{"focus.feedly.url", "focus.bazqux.url", "focus.theoldreader.url",
                "focus.inoreader.url"}) {
            System.clearProperty(name);
        }
        server.close();
        sites.close();
    }

    /**
     * Deletes each stored account's data and the current-account preference; the tests call it
     * between rounds of a loop so each sign-in starts with no account.
     */
    static void noAccounts() {
        for (Account a : db().getAccountStore().getAllAccounts()) {
            db().deleteAccountData(a.id());
        }
        MyApp.getPrefs(app()).currentAccount.clear();
    }

    /** Starts the server (again, on its port) with the password and the lifetime of its OAuth tokens. */
    void start(String password, long tokenSeconds) throws Exception {
        // Port 0 lets the first start take any free port. A restart reuses the old port, so the
        // server address the signed-in account already stores still reaches the new server.
        int port = 0;
        if (server != null) {
            port = server.port();
            // The old server is closed before the new one binds the same port.
            server.close();
        }
        server = new GReaderServer(port, "ann", password, tokenSeconds);
        // FRESHRSS gets no property, because its address is typed into the sign-in dialog instead.
        System.setProperty("focus.bazqux.url", server.url("/bazqux/"));
        System.setProperty("focus.theoldreader.url", server.url("/theoldreader/"));
        System.setProperty("focus.inoreader.url", server.url("/inoreader/"));
    }

    /** A site's RSS with entries an hour apart, the first newest. */
    void serve(String path, String title, String... entries) {
        // Example: for "Alpha one" (i = 0) the link is sites.url("/Alpha-one"), and the date is
        // now cut to the whole second minus one hour. "Alpha two" is two hours back, so the first
        // entry is the newest.
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < entries.length; i++) {
            items.append(FeedServer.rssItem(entries[i], sites.url("/" + entries[i].replace(' ', '-')),
                    new java.util.Date(now - now % 1000 - (i + 1) * FeedServer.HOUR)));
        }
        // No image, and the site link is the FeedServer root.
        sites.put(path, "application/rss+xml", FeedServer.rss(title, sites.url("/"), null, items.toString()));
    }

    /**
     * Signs in from the service's welcome tile: the credentials dialog, or for Inoreader the OAuth page the tile opens,
     * fetched as the browser would, its redirect handed to AuthActivity as the deep link. Returns the sign-in dialog
     * when it shows an error instead (refused), else the home screen is opened and returned.
     */
    Object signIn(Account.Type type, String password) throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        click(login, TILES.get(type));
        Intent link;
        // The INOREADER tile starts an activity whose data is the server's authorize URL. That URL
        // is fetched with redirects off, so the 302's Location, which is the app's deep link, can
        // be turned into an intent rather than followed.
        if (type == Account.Type.INOREADER) {
            String authorize = nextStartedActivity().getData().toString();
            HttpURLConnection page = (HttpURLConnection) new URL(authorize).openConnection();
            page.setInstanceFollowRedirects(false);
            assertEquals(302, page.getResponseCode());
            link = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
        } else {
            // Finds the credentials dialog among the login activity's fragments on the main
            // thread; this is null if none is showing.
            BasicAuthDialog dialog = onMain(() -> {
                for (Fragment f : login.getSupportFragmentManager().getFragments()) {
                    if (f instanceof BasicAuthDialog) {
                        return (BasicAuthDialog) f;
                    }
                }
                return null;
            });
            // Only FRESHRSS asks for a server address; the other types take theirs from the
            // properties start set.
            onMain(() -> {
                if (type == Account.Type.FRESHRSS) {
                    ((EditText) dialog.getDialog().findViewById(R.id.server)).setText(server.url("/"));
                }
                ((EditText) dialog.getDialog().findViewById(R.id.user)).setText("ann");
                ((EditText) dialog.getDialog().findViewById(R.id.password)).setText(password);
                dialog.getDialog().findViewById(R.id.login).performClick();
            });
            link = null;
            // Polls up to 200 times, letting the app run 50 ms each time. If no activity has
            // started and a snackbar shows text, the server refused the login, and the dialog is
            // returned for the test to inspect.
            for (int i = 0; i < 200 && link == null; i++) {
                run(50);
                link = nextStartedActivity();
                if (link == null && snack(login) != null) {
                    return dialog;
                }
            }
        }
        // Checks that the link resolves to AuthActivity through the app's intent filters, then
        // launches it explicitly with the link's data, as the system would.
        assertEquals(AuthActivity.class.getName(),
                app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        launch(AuthActivity.class, new Intent(link).setClass(app(), AuthActivity.class));
        // AuthActivity is expected to finish sign-in by starting HomeActivity.
        Intent home = next();
        assertNotNull(home);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The account is taken from the current-account preference that sign-in sets, not from the
        // dialog or the link.
        account = db().getAccountStore().getAccountById(MyApp.getPrefs(app()).currentAccount.getValue());
        return launch(HomeActivity.class, home);
    }

    /**
     * Lets the app run up to 100 × 50 ms for the next started activity; returns null if none
     * starts.
     */
    private static Intent next() {
        Intent intent = null;
        for (int i = 0; i < 100 && intent == null; i++) {
            run(50);
            intent = nextStartedActivity();
        }
        return intent;
    }

    /**
     * Syncs directly through SyncService, not through WorkManager, then lets the app run 300 ms so
     * the results reach the store.
     */
    void sync() {
        SyncService.forAccount(app(), account).sync();
        run(300);
    }

    /** The account's sync has ended once (it keeps the time of the last one that did). */
    boolean synced() {
        return service().getSyncPreferences().hasLastSync(account.id());
    }

    SyncService service() {
        return SyncService.forAccount(app(), account);
    }

    /**
     * Matches the title exactly; fails the test with an AssertionError when no subscription has
     * it.
     */
    Subscription subscription(String title) {
        for (Subscription s : db().getEntryStore().getSubscriptions(account)) {
            if (title.equals(s.title())) {
                return s;
            }
        }
        throw new AssertionError("no subscription " + title);
    }

    /**
     * Wraps the category with that label in the same CategoryGroup type the reading screens use.
     */
    CategoryGroup folder(String label) {
        for (Category c : db().getCategoryStore().getCategories(account)) {
            if (label.equals(c.label())) {
                return new CategoryGroup(c);
            }
        }
        throw new AssertionError("no folder " + label);
    }

    /**
     * get(0) throws on an empty list, so a title with no entry fails the test; with duplicate
     * titles the first row found is used.
     */
    FeedEntry entry(String title) {
        String id = LocalFeeds.text("SELECT id FROM entry WHERE account_id = ? AND title = ?", account.id(), title)
                .get(0);
        return db().getItemStore().getEntry(account.id(), id);
    }

    static ReaderDatabase db() {
        return MyApp.getDatabase(app());
    }

    /** The home list's groups as "title count". */
    static List<String> home(HomeActivity home) {
        // Reads the adapter's current items on the main thread, where the list's data is changed.
        return onMain(() -> {
            List<String> rows = new ArrayList<>();
            RecyclerView list = home.findViewById(R.id.account_content_list);
            for (ReadingGroup group : ((MainContentAdapter) list.getAdapter()).getCurrentItems()) {
                rows.add(group.getTitle() + " " + group.getUnreadCount());
            }
            return rows;
        });
    }

    /**
     * Gives the app up to 30 real seconds to make the condition true.
     */
    static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) {
        return LocalFeeds.waitFor(30, condition);
    }

    /** Titles of the account's stored entries that match the condition. */
    List<String> entries(String where) {
        // The condition is spliced into the SQL as given, and titles come back sorted. Example:
        // right after the first sync, "unread = 0" gives ["Beta two"].
        return LocalFeeds.text("SELECT title FROM entry WHERE account_id = ? AND " + where + " ORDER BY title",
                account.id());
    }

    /**
     * Returns null when no snackbar text view is in the window, which signIn reads as no error
     * shown.
     */
    static String snack(android.app.Activity activity) {
        return onMain(() -> {
            TextView bar = activity.getWindow().getDecorView()
                    .findViewById(com.google.android.material.R.id.snackbar_text);
            return bar == null ? null : bar.getText().toString();
        });
    }
}
