/*
 * Robolectric tests of INOREADER token renewal, and of the expired-account dialog when the server
 * refuses the stored login. Each test restarts the fixture's GReaderServer through start, on the
 * same port, to change the token lifetime or the password. After each restart the tests call
 * populate so the server holds the sites again.
 */
package allen.town.focus.reader.api.greader;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static allen.town.focus.reader.api.greader.GReaderFixture.db;
import static allen.town.focus.reader.api.greader.GReaderFixture.home;
import static allen.town.focus.reader.api.greader.GReaderFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.data.AccessToken;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.service.WorkScheduler;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.dialog.ExpiredDialog;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * An expired Inoreader token is renewed; a login the server refuses ends in the expired-account
 * dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class GReaderTokenTest {
    @Rule
    public final GReaderFixture f = new GReaderFixture();

    @Test
    public void anExpiredInoreaderTokenIsRenewedWithTheRefreshTokenAndTheSyncGoesOn() throws Exception {
        // A 2-second token lifetime, so the token expires during the test; populate refills the
        // restarted server as before() did.
        f.start("secret", 2);
        f.populate();
        signIn(Account.Type.INOREADER);
        AccessToken first = f.account.accessToken();
        // 2.5 s is past the 2-second lifetime, so the next sync starts with an expired access
        // token.
        Thread.sleep(2500);
        // A change made only on the server, so the result shows the sync went on after the
        // renewal.
        f.server.tag("Alpha one", "user/-/state/com.google/read", true);
        f.sync();
        // Of the four entries, Beta two was already read and Alpha one is now read, leaving these
        // two.
        assertEquals(List.of("Alpha two", "Beta one"), f.entries("unread = 1"));
        AccessToken renewed = db().getAccountStore().getAccountById(f.account.id()).accessToken();
        // The renewal must give a new access token and keep the same refresh token.
        assertNotEquals(first.accessToken(), renewed.accessToken());
        assertEquals(first.refreshToken(), renewed.refreshToken());
    }

    @Test
    public void aLoginRefusedAtTheNextSyncEndsInTheExpiredAccountDialog() throws Exception {
        for (Account.Type type : List.of(Account.Type.FRESHRSS, Account.Type.BAZQUX, Account.Type.INOREADER)) {
            HomeActivity home = signIn(type);
            // the server started again with another password (and without the tokens it gave)
            f.start("changed", 3600);
            // as the app runs a sync (SyncWork skips an account synced less than a second ago)
            Thread.sleep(1100);
            // Syncs the way the app does, through WorkManager, so the refusal surfaces in the home
            // screen.
            WorkScheduler.startSyncForAccount(app(), f.account);
            // Waits up to 30 s for an ExpiredDialog among the home screen's fragments.
            assertTrue(type.name(), waitFor(() -> {
                for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof ExpiredDialog) {
                        return true;
                    }
                }
                return false;
            }));
            // Closes the home screen and restores the right password and the sites before the next
            // type signs in.
            onMain(home::finish);
            run(300);
            f.start("secret", 3600);
            f.populate();
            GReaderFixture.noAccounts();
        }
    }

    /**
     * Waits for the first sync to fill the list and record its time, so the test's own sync is not
     * run into a sign-in still syncing.
     */
    private HomeActivity signIn(Account.Type type) throws Exception {
        HomeActivity home = (HomeActivity) f.signIn(type, "secret");
        assertTrue(waitFor(() -> home(home).contains("Alpha 2") && f.synced()));
        return home;
    }
}
