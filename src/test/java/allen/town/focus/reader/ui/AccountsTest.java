/*
 * Robolectric tests of the accounts drawer on the home screen. Before each test the work manager
 * is started, every account is removed, and one account is built from the OPML fixture, with three
 * entries saved in two groups. Each test opens the drawer by drawing frames until it is open,
 * finds rows by their shown name or tag, and finds dialog fragments by class. All view access goes
 * through onMain. The tests cover each row's counts and last sync, the header, renaming, removing
 * accounts down to the login page, and a switch of account that opens the purchase page instead.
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
import static allen.town.focus.reader.ui.HomeTest.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.data.AccessToken;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.activity.LoginActivity;
import allen.town.focus.reader.ui.activity.PurchaseActivity;
import allen.town.focus.reader.ui.dialog.ConfirmDialog;
import allen.town.focus.reader.ui.fragment.RenameAccountNameFragment;
import allen.town.focus.reader.util.DateFormatter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

/** The accounts drawer (AccountsFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class AccountsTest {

    /**
     * The account built before each test; the assertions expect it to be the current account.
     */
    private Account local;

    @Before
    public void localAccountWithEntries() throws Exception {
        startWorkManager();
        HomeTest.removeAllAccounts();
        // Any accounts left by an earlier test are gone by this point, so the drawer lists only
        // this account and whatever a test adds.
        local = HomeTest.importedAccount(LocalSignInTest.OPML);
        long now = System.currentTimeMillis();
        // The assertions expect these entries to give this account an unread count of 2.
        HomeTest.save(local, "Daily", entry("d1", true, false, now), entry("d2", false, false, now));
        HomeTest.save(local, "Gadgets", entry("g1", true, true, now));
    }

    @Test
    public void theDrawerListsEachAccountWithTypeCountsAndLastSync() {
        // One hour before now; the expected text formats it with DateFormatter, just as the row
        // must.
        Date synced = new Date(System.currentTimeMillis() - 3600_000L);
        // Stored only for the local account, so the other account shows the never-synced text.
        MyApp.getPrefs(app()).feedPreferences.setLastSync(local.id(), synced);
        Account other = otherAccount();
        HomeActivity home = openDrawer();

        // Polls for up to 3000 ms until the list holds one row for each of the two accounts.
        assertTrue(runUntil(3000, () -> list(home).getAdapter().getItemCount() == 2));
        View row = row(home, local.label());
        assertEquals(app().getString(R.string.account_unread_count, 2), text(row, R.id.account_unread_count));
        // The imported account is expected to have four subscriptions; the inserted second account
        // has none.
        assertEquals(app().getString(R.string.account_subscriptions_count, 4), text(row, R.id.account_subscriptions_count));
        assertEquals(app().getString(R.string.last_sync_format, DateFormatter.formatDate(app(), synced)),
                text(row, R.id.account_last_sync_time));
        // Only the current account's row is checked for a visible indicator.
        assertEquals(View.VISIBLE, (int) onMain(() -> row.findViewById(R.id.current_account_indicator).getVisibility()));
        View otherRow = row(home, other.label());
        assertEquals(app().getString(R.string.account_subscriptions_count, 0), text(otherRow, R.id.account_subscriptions_count));
        // An account with no stored last sync puts the not_sync string into the same
        // last_sync_format.
        assertEquals(app().getString(R.string.last_sync_format, app().getString(R.string.not_sync)),
                text(otherRow, R.id.account_last_sync_time));
        // the header names the current account and its type
        assertEquals(local.label(), onMain(() -> ((TextView) home.findViewById(R.id.account_label)).getText().toString()));
        assertEquals(Account.Type.LOCALRSS.getLabel(),
                onMain(() -> ((TextView) home.findViewById(R.id.account_type)).getText().toString()));
    }

    @Test
    public void theLocalAccountIsRenamed() {
        HomeActivity home = openDrawer();
        assertTrue(runUntil(3000, () -> list(home).getAdapter().getItemCount() == 1));
        // The edit icon opens the rename dialog; the 300 ms run lets its fragment attach before it
        // is looked up.
        onMain(() -> row(home, local.label()).findViewById(R.id.account_edit_name).performClick());
        run(300);
        RenameAccountNameFragment rename = dialog(home, RenameAccountNameFragment.class);
        // The typed name has spaces around it, and the stored label is expected to be trimmed. The
        // assertions below show that the dialog's negative button commits the rename.
        onMain(() -> {
            ((EditText) rename.getDialog().findViewById(R.id.edit)).setText("  My feeds ");
            ((AlertDialog) rename.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        });
        run(300);

        // Checks the database first, then the list, header and account text, since each one must
        // pick up the new name.
        assertEquals("My feeds", MyApp.getDatabase(app()).getAccountStore().getAccountById(local.id()).label());
        // The row is found by its tag, the account id, because its shown name is the thing that
        // changes.
        assertTrue(runUntil(3000, () -> ((TextView) list(home).findViewWithTag(local.id())
                .findViewById(R.id.account_name)).getText().toString().equals("My feeds")));
        assertEquals("My feeds", onMain(() -> ((TextView) home.findViewById(R.id.account_label)).getText().toString()));
        assertEquals("My feeds", onMain(() -> ((TextView) home.findViewById(R.id.account_text)).getText().toString()));
    }

    @Test
    public void removingAnAccountAndThenTheLastOneReturnsToTheLoginPage() {
        Account other = otherAccount();
        HomeActivity home = openDrawer();
        assertTrue(runUntil(3000, () -> list(home).getAdapter().getItemCount() == 2));

        // The non-current account is removed first, so the current account stays and no activity
        // is started.
        remove(home, other);
        assertTrue(runUntil(3000, () -> list(home).getAdapter().getItemCount() == 1));
        assertNull(MyApp.getDatabase(app()).getAccountStore().getAccountById(other.id()));
        assertEquals(local.id(), MyApp.getPrefs(app()).currentAccount.getValue());
        assertNull(nextStartedActivity());

        // Removing the last account must empty the account store and the account's subscriptions,
        // unset the current account, and start login with a cleared task.
        remove(home, local);
        assertEquals(0, MyApp.getDatabase(app()).getAccountStore().getAllAccounts().length);
        assertEquals(0, MyApp.getDatabase(app()).getEntryStore().getSubscriptions(local).size());
        assertTrue(!MyApp.getPrefs(app()).currentAccount.isSet());
        Intent login = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // the login page shows its tiles again
        LoginActivity page = launch(LoginActivity.class, login);
        // The new login page is launched from the started intent, to show that it renders its
        // sign-in tiles.
        assertEquals(View.VISIBLE, (int) onMain(() -> page.findViewById(R.id.add_local_account).getVisibility()));
    }

    @Test
    public void switchingAccountStaysBehindTheProCheck() {
        Account other = otherAccount();
        HomeActivity home = openDrawer();
        assertTrue(runUntil(3000, () -> list(home).getAdapter().getItemCount() == 2));
        // Drops any activity queued by the home launch, so the check after the click sees only
        // what the click starts.
        nextStartedActivity();

        // Tapping another account's row is expected to open the purchase page and leave the
        // current account and header unchanged.
        onMain(() -> row(home, other.label()).performClick());
        run(300);
        assertEquals(PurchaseActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(local.id(), MyApp.getPrefs(app()).currentAccount.getValue());
        assertEquals(local.label(), onMain(() -> ((TextView) home.findViewById(R.id.account_label)).getText().toString()));
    }

    /**
     * A second LOCALRSS account with fixed id and label, inserted straight into the store with no
     * subscriptions.
     */
    private static Account otherAccount() {
        Account other = Account.builder(Account.Type.LOCALRSS).id("second").label("Second")
                .accessToken(AccessToken.from("rss", "rss")).build();
        MyApp.getDatabase(app()).getAccountStore().insertAccount(other);
        return other;
    }

    /**
     * Launches home and taps the profile button, then returns only once the start drawer is open.
     */
    private static HomeActivity openDrawer() {
        HomeActivity home = launch(HomeActivity.class);
        click(home, R.id.profile);
        // the drawer slides in as the screen is drawn, frame by frame (Robolectric draws nothing by itself)
        Canvas screen = new Canvas(Bitmap.createBitmap(720, 1560, Bitmap.Config.ARGB_8888));
        DrawerLayout drawer = home.findViewById(R.id.drawerLayout);
        // Draws at most 60 frames with 16 ms between them, about 960 ms in all, and stops early
        // once the drawer is open.
        for (int frame = 0; frame < 60 && !onMain(() -> drawer.isDrawerOpen(Gravity.START)); frame++) {
            onMain(() -> home.getWindow().getDecorView().draw(screen));
            run(16);
        }
        assertTrue(onMain(() -> drawer.isDrawerOpen(Gravity.START)));
        return home;
    }

    /**
     * Taps the row's delete icon, confirms with the dialog's positive button, then runs 500 ms so
     * the removal and its effects settle.
     */
    private static void remove(HomeActivity home, Account account) {
        onMain(() -> row(home, account.label()).findViewById(R.id.account_delete).performClick());
        run(300);
        ConfirmDialog confirm = dialog(home, ConfirmDialog.class);
        onMain(() -> ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        run(500);
    }

    private static RecyclerView list(HomeActivity home) {
        return home.findViewById(R.id.account_list);
    }

    /**
     * Scans only the rows now laid out, comparing the account_name text exactly. A name with no
     * row fails the test with an AssertionError.
     */
    private static View row(HomeActivity home, String name) {
        RecyclerView list = list(home);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (((TextView) child.findViewById(R.id.account_name)).getText().toString().equals(name)) {
                return child;
            }
        }
        throw new AssertionError("no account row " + name);
    }

    private static String text(View row, int id) {
        return onMain(() -> ((TextView) row.findViewById(id)).getText().toString());
    }

    /**
     * Returns the first attached fragment of the given type, searched on the main thread, and
     * fails if there is none.
     */
    private static <T extends DialogFragment> T dialog(HomeActivity home, Class<T> type) {
        return onMain(() -> {
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment)) {
                    return type.cast(fragment);
                }
            }
            throw new AssertionError("no " + type.getSimpleName());
        });
    }
}
