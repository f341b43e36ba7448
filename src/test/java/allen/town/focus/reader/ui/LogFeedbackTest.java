/*
 * Robolectric tests that drive rows on the settings screen and check the intents and files those
 * rows produce. The helper tap launches SettingsActivity, clicks the preference found by its
 * string key and polls for the next started activity. It checks that activity is a chooser and
 * returns the intent wrapped inside it. The first test clears and then restores the
 * robolectric.logging system property, which covers the feedback email both without and with a
 * log. The second test hands an activity result straight to a fresh SettingsFragment to check the
 * OPML export.
 */
package allen.town.focus.reader.ui;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.nextStartedActivity;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.runUntil;
import static allen.town.focus.reader.AppTest.startWorkManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.activity.SettingsActivity;
import allen.town.focus.reader.ui.fragment.SettingsFragment;
import allen.town.focus_common.util.Logger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** Settings → Send feedback, Log file and the OPML export. */
@RunWith(RobolectricTestRunner.class)
public class LogFeedbackTest {

    @Test
    public void feedbackOpensTheEmailChooserAndLogFileSharesThisRunsLog() throws Exception {
        // The property the host set is kept here so it can be put back. The test needs it to
        // exist, because the second half relies on the host log file it names.
        String hostLog = System.getProperty("robolectric.logging");
        assertNotNull(hostLog);
        try {
            // no log to be had (no logcat, no host log): the email goes without an attachment
            System.clearProperty("robolectric.logging");
            Intent email = tap(R.string.leave_feedback);
            assertEquals(Intent.ACTION_SEND, email.getAction());
            // With the property cleared the app finds no log, so the SEND intent carries no
            // EXTRA_STREAM at all.
            assertNull(email.getParcelableExtra(Intent.EXTRA_STREAM));

            // the host writes this process's log to the file robolectric.logging names, as logcat holds it on a device
            System.setProperty("robolectric.logging", hostLog);
            // This line is logged after the property is back, so it reaches the host log file. The
            // check below then looks for it in the copy the app made.
            Logger.info("a line of this run");
            Intent withLog = tap(R.string.leave_feedback);
            // With a log available, the email attaches a Uri whose path ends in log.txt.
            assertTrue(((Uri) withLog.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("log.txt"));

            Intent share = tap(R.string.log_file);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("log.txt"));
            // The file is read from the app's cache directory, which is where the shared log.txt
            // is expected to be written. This proves the copy holds this run's lines and is not
            // only a name.
            assertTrue(new String(Files.readAllBytes(new File(app().getCacheDir(), "log.txt").toPath()),
                    StandardCharsets.UTF_8).contains("a line of this run"));
        } finally {
            // The property is restored even when an assertion fails, so later tests in the same
            // JVM still get the host log.
            System.setProperty("robolectric.logging", hostLog);
        }
    }

    @Test
    public void anOpmlExportTargetReachingARecreatedSettingsScreenGetsTheFeeds() throws Exception {
        // Work is started and old accounts are cleared before an account is imported from
        // LocalSignInTest.OPML. That OPML supplies the feeds the export must write, including one
        // whose text contains "Daily".
        startWorkManager();
        HomeTest.removeAllAccounts();
        HomeTest.importedAccount(LocalSignInTest.OPML);
        SettingsActivity settings = launch(SettingsActivity.class);
        // a fresh screen, as after process death: its export row was never tapped
        File out = File.createTempFile("export", ".opml");
        // The result arrives with request code 2 and a file Uri, and the export row was never
        // tapped. The fragment must therefore write the export from the result alone, with no
        // state left by an earlier tap.
        onMain(() -> ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content))
                .onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out))));
        assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("Daily"));
    }

    /** Taps the settings row and returns the intent inside the chooser the app opens. */
    private static Intent tap(int key) {
        SettingsActivity settings = launch(SettingsActivity.class);
        onMain(() -> ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content))
                .findPreference(app().getString(key)).performClick());
        AtomicReference<Intent> chooser = new AtomicReference<>();
        // nextStartedActivity is polled until it returns an intent, for as long as runUntil's 3000
        // limit allows. The AtomicReference lets the lambda hand that intent back out. The
        // assertion fails if no activity was started.
        assertTrue(runUntil(3000, () -> {
            chooser.set(nextStartedActivity());
            return chooser.get() != null;
        }));
        assertEquals(Intent.ACTION_CHOOSER, chooser.get().getAction());
        // The app wraps its SEND intent in a chooser, so the intent worth checking is the
        // chooser's EXTRA_INTENT.
        return chooser.get().getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
