package allen.town.focus.reader.ui;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.click;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.startWorkManager;
import static allen.town.focus.reader.api.localRss.FeedServer.hoursAgo;
import static allen.town.focus.reader.api.localRss.FeedServer.rss;
import static allen.town.focus.reader.api.localRss.FeedServer.rssItem;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.api.localRss.FeedServer;
import allen.town.focus.reader.api.localRss.LocalFeeds;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.event.NightModeEvent;
import allen.town.focus.reader.event.PageEvent;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.activity.LoginActivity;
import allen.town.focus.reader.ui.dialog.BasicAuthDialog;

import android.app.Dialog;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.rules.ExternalResource;

import java.util.concurrent.atomic.AtomicInteger;

import rx.subscriptions.CompositeSubscription;

import replacement.SelfHostedServer;

/**
 * A Tiny Tiny RSS, Feedbin or Fever account on the replacement SelfHostedServer, signed in from its welcome tile.
 * Before the sign-in the server holds "Alpha" in the folder "News" ("Alpha one" unread, "Alpha two" read and
 * starred) and "Beta" ("Beta one", "Beta two", unread; for Tiny Tiny RSS "Beta two" has the label "Later"), their
 * sites served from 127.0.0.1.
 */
final class SelfHostedFixture extends ExternalResource {
    static final String USER = "me", PASSWORD = "secret";
    final Account.Type type;
    FeedServer sites;
    SelfHostedServer server;
    Account account;
    private final AtomicInteger started = new AtomicInteger(), ended = new AtomicInteger();
    private final CompositeSubscription syncs = new CompositeSubscription();

    SelfHostedFixture(Account.Type type) {
        this.type = type;
    }

    @Override
    protected void before() throws Exception {
        startWorkManager(); // first: the last test's syncs end before its accounts are removed
        HomeTest.removeAllAccounts();
        syncs.add(MyApp.getEventBus(app()).observe(PageEvent.class).subscribe(e -> started.incrementAndGet()));
        syncs.add(MyApp.getEventBus(app()).observe(NightModeEvent.class).subscribe(e -> ended.incrementAndGet()));
        sites = new FeedServer();
        sites.put("/alpha.xml", "application/rss+xml", rss("Alpha", sites.url("/alpha"), null,
                rssItem("Alpha one", sites.url("/a1"), hoursAgo(2)), rssItem("Alpha two", sites.url("/a2"), hoursAgo(3))));
        beta();
        server = new SelfHostedServer(0, USER, PASSWORD);
        server.subscribe(sites.url("/alpha.xml"), "News");
        server.subscribe(sites.url("/beta.xml"), null);
        server.mark(server.entry("Alpha two"), false, true);
        server.label("Later", server.entry("Beta two"));
    }

    @Override
    protected void after() {
        syncs.unsubscribe();
        server.close();
        sites.close();
    }

    /** Beta's site, with the extra items given. */
    void beta(String... more) {
        String items = rssItem("Beta one", sites.url("/b1"), hoursAgo(4)) + rssItem("Beta two", sites.url("/b2"), hoursAgo(5));
        for (String title : more) {
            items += rssItem(title, sites.url("/" + title.replace(' ', '-')), hoursAgo(1));
        }
        sites.put("/beta.xml", "application/rss+xml", rss("Beta", sites.url("/beta"), null, items));
    }

    /** The address the user types for the account's type. */
    String address() {
        return server.url(type == Account.Type.TTRSS ? "/tt-rss" : type == Account.Type.FEEDBIN ? "/feedbin" : "/fever");
    }

    /** Taps the type's welcome tile, fills in its sign-in dialog and taps login. */
    BasicAuthDialog signInWith(String password) {
        LoginActivity login = launch(LoginActivity.class);
        click(login, type == Account.Type.TTRSS ? R.id.add_ttrss_account
                : type == Account.Type.FEEDBIN ? R.id.add_feedbin_account : R.id.add_fever_account);
        BasicAuthDialog dialog = onMain(() -> {
            for (Fragment fragment : login.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof BasicAuthDialog) {
                    return (BasicAuthDialog) fragment;
                }
            }
            throw new AssertionError("no sign-in dialog");
        });
        onMain(() -> {
            Dialog shown = dialog.getDialog();
            ((EditText) shown.findViewById(R.id.server)).setText(address());
            ((EditText) shown.findViewById(R.id.user)).setText(USER);
            ((EditText) shown.findViewById(R.id.password)).setText(password);
            shown.findViewById(R.id.login).performClick();
        });
        return dialog;
    }

    /** Signs in as the user does, follows to the home list and waits for the syncs it starts to end. */
    HomeActivity signIn() {
        signInWith(PASSWORD);
        HomeActivity home = LocalSignInTest.followSignIn();
        if (!LocalFeeds.waitFor(30, () -> ended.get() > 0 && ended.get() == started.get())) {
            throw new AssertionError("the first sync did not end");
        }
        account = MyApp.getDatabase(app()).getAccountStore().getAccountById(MyApp.getPrefs(app()).currentAccount.getValue());
        return home;
    }

    SyncService sync() {
        return SyncService.forAccount(app(), account.id());
    }

    /** Once no sync the app started runs, the account's sync runs (as SyncWork runs it, without its one-second pause). */
    void syncNow() {
        LocalFeeds.waitFor(30, () -> ended.get() == started.get());
        sync().sync();
    }

    /** The stored entry with this title. */
    FeedEntry entry(String title) {
        String id = LocalFeeds.text("SELECT id FROM entry WHERE account_id = ? AND title = ?", account.id(), title).get(0);
        return MyApp.getDatabase(app()).getItemStore().getEntry(account.id(), id);
    }

    Subscription subscription(String title) {
        for (Subscription s : MyApp.getDatabase(app()).getEntryStore().getSubscriptions(account)) {
            if (title.equals(s.title())) {
                return s;
            }
        }
        throw new AssertionError("no subscription " + title);
    }

    /** The titles of the account's stored entries that match the condition, in order. */
    java.util.List<String> titles(String where) {
        return LocalFeeds.text("SELECT title FROM entry WHERE account_id = ? AND " + where + " ORDER BY title", account.id());
    }
}
