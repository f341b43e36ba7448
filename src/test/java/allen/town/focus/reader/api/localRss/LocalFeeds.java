package allen.town.focus.reader.api.localRss;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.event.NightModeEvent;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.service.WorkScheduler;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** A local account as the app makes it, its feeds, its sync, and looks into its store. */
public final class LocalFeeds {
    private LocalFeeds() {
    }

    /** OpmlManager makes the account, AuthActivity.completeSignIn's store calls make it current. */
    public static Account signIn() {
        Account account = onMain(() -> new OpmlManager(Robolectric.buildActivity(Activity.class).create().get())
                .createLocalAccount());
        MyApp.getDatabase(app()).getAccountStore().insertAccount(account);
        MyApp.getPrefs(app()).currentAccount.setValue(account.id());
        return account;
    }

    /** Subscribes the way AddContentActivity does; returns the new subscription's id. */
    public static String subscribe(Account account, String url, String title) {
        SyncService.forAccount(app(), account).subscribe(url, title).toBlocking().first();
        return text("SELECT id FROM subscription WHERE account_id = ? AND feed_url = ?", account.id(), url).get(0);
    }

    /** Stores a feed's settings as its settings sheet does (SubSettingsFragment.saveFeedSettings). */
    public static void saveFeedSettings(Account account, String subscriptionId, ContentValues values) {
        values.put("id", subscriptionId);
        values.put("account_id", account.id());
        MyApp.getDatabase(app()).getEntryStore().upsertFeedConfig(account, subscriptionId, values);
    }

    /** Starts the app's sync of the account (WorkManager runs SyncWork) and waits for its end event. */
    public static void syncNow(Account account) {
        AtomicInteger ended = new AtomicInteger();
        rx.Subscription s = MyApp.getEventBus(app()).observe(NightModeEvent.class).subscribe(e -> ended.incrementAndGet());
        // SyncWork skips an account synced less than a second ago
        sleep(1100);
        WorkScheduler.startSyncForAccount(app(), account);
        boolean done = waitFor(30, () -> ended.get() > 0);
        s.unsubscribe();
        if (!done) {
            throw new AssertionError("the sync did not end");
        }
    }

    /** Lets the app run (main looper and background threads) until the condition holds, at most the given real seconds. */
    public static boolean waitFor(int seconds, Callable<Boolean> condition) {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (System.nanoTime() < end) {
            if (onMain(condition)) {
                return true;
            }
            run(100);
        }
        return onMain(condition);
    }

    public static int count(String sql, String... args) {
        return Integer.parseInt(text(sql, args).get(0));
    }

    /** The first column of every row. */
    public static List<String> text(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = MyApp.getDatabase(app()).getDatabase().query(sql, args)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
