/*
 * Drives the backup screen (DriveBackupActivity) through three cloud drives that all live on one
 * local CloudDriveServer, reached through system properties that are set before any test and
 * cleared after all of them. Each test first connects a drive. Dropbox connects by following its
 * OAuth redirect, Google Drive by receiving a sign-in result, and OneDrive by its backup button
 * alone. It then backs up by clicking and polling the server's file names until exactly one new
 * zip and the success snackbar appear. The tests that use backUpOlderEmptyThenKept restore after
 * all accounts are deleted, then expect the splash screen to start again with "kept" back.
 */
package allen.town.focus.reader.backup;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.click;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.nextStartedActivity;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.restore;
import static allen.town.focus.reader.AppTest.runUntil;
import static allen.town.focus.reader.AppTest.startWorkManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.data.AccessToken;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.ui.HomeTest;
import allen.town.focus.reader.ui.activity.DriveBackupActivity;
import allen.town.focus.reader.ui.activity.SplashActivity;
import allen.town.focus.reader.ui.dialog.RestoreGoogleDriveDialog;
import allen.town.focus.reader.ui.dialog.RestoreLocalDialog;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import replacement.CloudDriveServer;

/**
 * Settings → Backup and restore to Dropbox, Google Drive and OneDrive, against the replacement server, and the
 * restore lists when the screen is rebuilt.
 * Each test starts with one local account "kept", the current one; a restore brings it back after it is removed.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    /**
     * One server serves the whole class, so files stored by earlier tests are still listed in
     * later ones; backUp copes with this by comparing names before and after.
     */
    static CloudDriveServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CloudDriveServer(0, "reader");
        // These are set once, before any activity is created, so the drive clients built in every
        // test point at the local server; the Google and OneDrive values carry their own path
        // suffixes.
        System.setProperty("focus.dropbox.url", server.url());
        System.setProperty("focus.dropbox.appkey", "backup-test-key");
        System.setProperty("focus.googledrive.url", server.url() + "/");
        System.setProperty("focus.onedrive.url", server.url() + "/v1.0");
    }

    @AfterClass
    public static void stopServer() {
        server.close();
        // Clearing the properties after the server closes keeps later test classes in the same
        // process from being sent to a closed server.
        for (String name : new String[]{"focus.dropbox.url", "focus.dropbox.appkey", "focus.googledrive.url", "focus.onedrive.url"}) {
            System.clearProperty(name);
        }
    }

    @Before
    public void oneAccount() {
        // Backups run as app jobs (see backUp), so WorkManager is started before anything is
        // clicked.
        startWorkManager();
        // Removing every account and then inserting "kept" gives each test the same single current
        // account, whatever earlier tests left in the database.
        HomeTest.removeAllAccounts();
        keptAccount();
    }

    /**
     * Inserts a LOCALRSS account with id "kept" and label "Kept" and makes it current;
     * assertRestored checks both values, so a change here must be made there too.
     */
    static void keptAccount() {
        MyApp.getDatabase(app()).getAccountStore().insertAccount(Account.builder(Account.Type.LOCALRSS).id("kept")
                .label("Kept").accessToken(AccessToken.from("rss", "rss")).build());
        MyApp.getPrefs(app()).currentAccount.setValue("kept");
    }

    // Dropbox

    @Test
    public void dropboxConnectsThroughItsOAuthPageAndStoresTheCredential() throws Exception {
        DriveBackupActivity screen = connectDropbox();
        assertNotNull(Prefs.getDropboxCredential(app()));
        assertEquals(app().getString(R.string.backup_connected), buttonText(screen, R.id.connectDropboxBtn));
    }

    @Test
    public void dropboxBackUpPutsTheZipInTheAppFolder() throws Exception {
        // The callable lists the server folder keyed "dropbox:reader"; backUp compares it before
        // and after the click.
        backUp(connectDropbox(), R.id.dropbox_backup_ll, () -> server.names("dropbox:reader"));
    }

    @Test
    public void dropboxRestoreTakesTheNewestBackupAndRestartsTheApp() throws Exception {
        DriveBackupActivity screen = connectDropbox();
        // Dropbox restore shows no chooser, so it must pick the newer of the two zips, the one
        // holding "kept"; restoring the older, account-less one would fail assertRestored.
        backUpOlderEmptyThenKept(screen, R.id.dropbox_backup_ll, () -> server.names("dropbox:reader"));
        click(screen, R.id.dropbox_restore_ll);
        assertRestored();
    }

    /** Connect, the server's OAuth page (as the browser follows it) and the redirect back into the app. */
    static DriveBackupActivity connectDropbox() throws Exception {
        DriveBackupActivity screen = launch(DriveBackupActivity.class);
        click(screen, R.id.connectDropboxBtn);
        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed, so the 302's Location header, the app's callback URI, can be
        // read and handed back as an intent, the way a browser would.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
        // Resolving the callback through the package manager checks that the manifest's intent
        // filter sends it to DriveBackupActivity, not just that an explicit launch works.
        assertEquals(DriveBackupActivity.class.getName(), app().getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        // The callback opens a new screen instance, and that instance, not the first one, must
        // show the connected state and is returned.
        DriveBackupActivity back = launch(DriveBackupActivity.class, redirect.setClass(app(), DriveBackupActivity.class));
        // The button text changes only once the connection has completed, so it is polled for up
        // to 5000 ms.
        assertTrue(runUntil(5000, () -> app().getString(R.string.backup_connected).equals(buttonText(back, R.id.connectDropboxBtn))));
        return back;
    }

    // Google Drive

    @Test
    public void googleDriveConnectsWithTheSignedInAccount() {
        DriveBackupActivity screen = connectGoogle("kept@example.com");
        assertEquals(app().getString(R.string.backup_connected), buttonText(screen, R.id.connectGoogleDriveBtn));
    }

    @Test
    public void googleDriveBackUpPutsTheZipInTheDataFolder() throws Exception {
        backUp(connectGoogle("kept@example.com"), R.id.google_drive_backup_ll, () -> server.names("google:stand-in-kept@example.com"));
    }

    @Test
    public void googleDriveRestoreListsTheBackupsNewestFirstAndRestoresTheChosenOne() throws Exception {
        // A distinct account name gives this test its own server folder, so only its two zips are
        // listed in the dialog.
        DriveBackupActivity screen = connectGoogle("restore@example.com");
        List<String> names = backUpOlderEmptyThenKept(screen, R.id.google_drive_backup_ll,
                () -> server.names("google:stand-in-restore@example.com"));
        click(screen, R.id.google_drive_restore_ll);
        assertTrue(runUntil(5000, () -> dialog(screen) != null));
        ListView list = dialog(screen).getDialog().findViewById(R.id.list);
        // Rows are built straight from the adapter for positions 0 and 1, on the main thread.
        List<View> rows = onMain(() -> List.of(list.getAdapter().getView(0, null, list), list.getAdapter().getView(1, null, list)));
        // Newest first: names.get(1), the later backup, must be row 0, and the older one must be
        // row 1.
        assertEquals(List.of(names.get(1), names.get(0)), onMain(() -> List.of(
                ((TextView) rows.get(0).findViewById(R.id.name)).getText().toString(),
                ((TextView) rows.get(1).findViewById(R.id.name)).getText().toString())));
        // Clicking row 0 chooses the newer backup, the one that holds "kept".
        onMain(() -> list.performItemClick(rows.get(0), 0, 0));
        assertRestored();
    }

    @Test
    public void aRestoreListOpenWhenTheScreenIsRebuiltClosesWithoutACrash() throws Exception {
        DriveBackupActivity screen = connectGoogle("rebuilt@example.com");
        backUp(screen, R.id.google_drive_backup_ll, () -> server.names("google:stand-in-rebuilt@example.com"));
        click(screen, R.id.google_drive_restore_ll);
        assertTrue(runUntil(5000, () -> dialog(screen) != null));
        // restore rebuilds the activity; the open Google list must be gone from the rebuilt screen
        // within 1000 ms, with no crash.
        DriveBackupActivity rebuilt = restore(screen);
        assertTrue(runUntil(1000, () -> dialog(rebuilt) == null));

        // The same check repeats for the local restore list, with names taken from the backup
        // files on the device.
        backUp(rebuilt, R.id.local_backup_ll, () -> BackupManager.listLocalBackups().stream().map(File::getName).collect(Collectors.toList()));
        click(rebuilt, R.id.local_restore_ll);
        // Checked without polling: the local list is expected as soon as the click returns, unlike
        // the Google list, which is waited for.
        assertTrue(onMain(() -> rebuilt.getSupportFragmentManager().getFragments().stream().anyMatch(RestoreLocalDialog.class::isInstance)));
        DriveBackupActivity again = restore(rebuilt);
        assertTrue(runUntil(1000, () -> again.getSupportFragmentManager().getFragments().stream().noneMatch(RestoreLocalDialog.class::isInstance)));
    }

    /** Connect, then the sign-in screen answers with the account. */
    static DriveBackupActivity connectGoogle(String account) {
        DriveBackupActivity screen = launch(DriveBackupActivity.class);
        click(screen, R.id.connectGoogleDriveBtn);
        Intent signIn = nextStartedActivity();
        // Delivers the sign-in activity's answer as RESULT_OK carrying the account name extra, as
        // the account picker would.
        onMain(() -> shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account)));
        assertTrue(runUntil(5000, () -> app().getString(R.string.backup_connected).equals(buttonText(screen, R.id.connectGoogleDriveBtn))));
        return screen;
    }

    /**
     * Returns the first attached RestoreGoogleDriveDialog, or null when none is attached; callers
     * poll it.
     */
    static RestoreGoogleDriveDialog dialog(DriveBackupActivity screen) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RestoreGoogleDriveDialog) {
                return (RestoreGoogleDriveDialog) fragment;
            }
        }
        return null;
    }

    // OneDrive

    @Test
    public void oneDriveBackUpSignsInFirstAndPutsTheZipInTheAppFolder() throws Exception {
        // OneDrive has no separate connect step here: the backup click itself must sign in and
        // upload. Its folder is shared by both OneDrive tests, which the before/after comparison
        // tolerates.
        backUp(launch(DriveBackupActivity.class), R.id.one_drive_backup_ll, () -> server.names("onedrive:stand-in-user@outlook.com"));
    }

    @Test
    public void oneDriveRestoreTakesTheNewestBackupAndRestartsTheApp() throws Exception {
        DriveBackupActivity screen = launch(DriveBackupActivity.class);
        backUpOlderEmptyThenKept(screen, R.id.one_drive_backup_ll, () -> server.names("onedrive:stand-in-user@outlook.com"));
        click(screen, R.id.one_drive_restore_ll);
        assertRestored();
    }

    // shared

    static String buttonText(Activity screen, int id) {
        // Views are read on the main thread.
        return onMain(() -> ((Button) screen.findViewById(id)).getText().toString());
    }

    /** Backs up through the button; returns the name of the zip that appeared on the server. */
    static String backUp(DriveBackupActivity screen, int button, Callable<List<String>> names) throws Exception {
        // The list is copied so that later comparisons are made against a fixed snapshot.
        List<String> before = new ArrayList<>(names.call());
        // the names tell the second: a backup made in the second of one already there (the last test's too) replaces it
        String second = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // If a zip named with the current second already exists, the 1100 ms sleep moves the clock
        // into the next second, so the new backup gets a different name.
        if (before.stream().anyMatch(name -> name.contains(second))) {
            Thread.sleep(1100);
        }
        click(screen, button);
        List<String> added = new ArrayList<>();
        // the app's job ends with its message, so none of it is left running into the next test
        assertTrue(runUntil(10000, () -> {
            // Each poll recomputes the difference from scratch; the wait, up to 10000 ms, ends
            // only when there is exactly one new name and the success message is showing.
            added.clear();
            added.addAll(names.call());
            added.removeAll(before);
            return added.size() == 1 && app().getString(R.string.backup_success).equals(HomeTest.snackText(screen));
        }));
        // The new file must follow the app's backup naming.
        assertTrue(BackupManager.isBackupName(added.get(0)));
        return added.get(0);
    }

    /** A backup with no account, a later one holding "kept"; then "kept" is removed. Returns both names. */
    static List<String> backUpOlderEmptyThenKept(DriveBackupActivity screen, int button, Callable<List<String>> names) throws Exception {
        // The order matters: with no accounts the older zip holds none, the newer one holds
        // "kept", and the last removal means only a restore can bring "kept" back. It returns
        // [older, newer].
        HomeTest.removeAllAccounts();
        String older = backUp(screen, button, names);
        keptAccount();
        String newer = backUp(screen, button, names);
        HomeTest.removeAllAccounts();
        return List.of(older, newer);
    }

    /** The account and the current-account setting are back, and the app starts again from its launcher. */
    static void assertRestored() {
        // Every started intent is drained on each poll, for up to 10 s, until one targets
        // SplashActivity; other intents are discarded.
        assertTrue(runUntil(10000, () -> {
            for (Intent started = nextStartedActivity(); started != null; started = nextStartedActivity()) {
                if (started.getComponent() != null && started.getComponent().getClassName().equals(SplashActivity.class.getName())) {
                    return true;
                }
            }
            return false;
        }));
        // Both checks run after the restart was seen, against the database and prefs the restore
        // wrote.
        assertEquals("Kept", MyApp.getDatabase(app()).getAccountStore().getAccountById("kept").label());
        assertEquals("kept", MyApp.getPrefs(app()).currentAccount.getValue());
    }
}
