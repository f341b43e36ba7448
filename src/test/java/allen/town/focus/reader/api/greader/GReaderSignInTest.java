/*
 * Robolectric tests that sign in with each account type against the fixture's GReaderServer and
 * check the stored account and the first sync. The checks cover the home list's rows and which
 * entries are stored starred or read. Tests that loop over types call noAccounts after each round,
 * so the next sign-in starts from an empty account store.
 */
package allen.town.focus.reader.api.greader;

import static allen.town.focus.reader.api.greader.GReaderFixture.home;
import static allen.town.focus.reader.api.greader.GReaderFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.dialog.BasicAuthDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Sign-in from each service's welcome tile, and the first sync. */
@RunWith(RobolectricTestRunner.class)
public class GReaderSignInTest {
    @Rule
    public final GReaderFixture f = new GReaderFixture();

    @Test
    public void freshRssSignsInWithItsAddressAndTheFirstSyncListsTheServer() throws Exception {
        HomeActivity home = (HomeActivity) f.signIn(Account.Type.FRESHRSS, "secret");
        assertEquals(Account.Type.FRESHRSS, f.account.type());
        // The account keeps the typed root address with the API path appended.
        assertEquals(f.server.url("/api/greader.php/"), f.account.server());
        firstSyncShowsTheServer(home);
    }

    @Test
    public void bazquxAndTheOldReaderSignInWithUserAndPasswordAtTheirAddresses() throws Exception {
        // Each type's stored server must equal the address property the fixture set for it.
        for (Account.Type type : List.of(Account.Type.BAZQUX, Account.Type.THEOLDREADER)) {
            HomeActivity home = (HomeActivity) f.signIn(type, "secret");
            assertEquals(type, f.account.type());
            String address = type == Account.Type.BAZQUX ? "focus.bazqux.url" : "focus.theoldreader.url";
            assertEquals(System.getProperty(address), f.account.server());
            firstSyncShowsTheServer(home);
            GReaderFixture.noAccounts();
        }
    }

    @Test
    public void inoreaderSignsInThroughItsOAuthRedirect() throws Exception {
        HomeActivity home = (HomeActivity) f.signIn(Account.Type.INOREADER, "secret");
        assertEquals(Account.Type.INOREADER, f.account.type());
        // The account is labelled with the user name the server knows.
        assertEquals("ann", f.account.label());
        firstSyncShowsTheServer(home);
    }

    @Test
    public void aWrongPasswordGivesTheErrorAndStoresNoAccount() throws Exception {
        // With the wrong password, signIn returns the dialog because the refusal shows in a
        // snackbar. No noAccounts is needed between rounds, since nothing gets stored.
        for (Account.Type type : List.of(Account.Type.FRESHRSS, Account.Type.BAZQUX)) {
            BasicAuthDialog dialog = (BasicAuthDialog) f.signIn(type, "guess");
            assertEquals("HTTP 401 Unauthorized", GReaderFixture.snack(dialog.requireActivity()));
            assertEquals(0, GReaderFixture.db().getAccountStore().getAllAccounts().length);
        }
    }

    @Test
    public void aReadTaggedEntryStaysReadAfterTheFirstSync() throws Exception {
        // Before sign-in, Alpha one is marked read and tagged Later as well. The unread count
        // falls from 3 to 2, and Later still counts 1 because its read entry is not counted.
        f.server.tag("Alpha one", "user/-/state/com.google/read", true);
        f.server.tag("Alpha one", "user/-/label/Later", true);
        for (Account.Type type : List.of(Account.Type.FRESHRSS, Account.Type.INOREADER)) {
            HomeActivity home = (HomeActivity) f.signIn(type, "secret");
            assertTrue(type + " " + home(home), waitFor(() -> home(home).containsAll(List.of("Unread 2", "Later 1"))
                    && f.synced()));
            // The entry read on the server before the first sync arrives read, alongside Beta two.
            assertEquals(List.of("Alpha one", "Beta two"), f.entries("unread = 0"));
            GReaderFixture.noAccounts();
        }
    }

    private void firstSyncShowsTheServer(HomeActivity home) {
        // Worked counts: four entries minus Beta two (read) gives Unread 3. Alpha's two unread
        // entries give News 2 and Alpha 2, Beta one alone gives Beta 1, and Alpha two gives Later
        // 1.
        List<String> rows = List.of("Unread 3", "Starred 1", "News 2", "Alpha 2", "Beta 1", "Later 1");
        assertTrue(String.valueOf(home(home)), waitFor(() -> home(home).containsAll(rows)));
        assertEquals(List.of("Beta two"), f.entries("starred = 1"));
        assertEquals(List.of("Beta two"), f.entries("unread = 0"));
    }
}
