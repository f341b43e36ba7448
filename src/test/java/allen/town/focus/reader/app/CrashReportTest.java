package allen.town.focus.reader.app;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.runUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Firebase starts from the manifest, and a crash reaches the crash handler, which records it
 * with Crashlytics and in the log, and the app goes on. (A crash on the main looper stops Robolectric's looper
 * thread before the handler's loop can go on, so only the background thread's path runs here.)
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void aBackgroundCrashIsRecordedAndTheAppGoesOn() throws Exception {
        startFirebase();
        assertFalse(FirebaseApp.getApps(app()).isEmpty());
        assertNotNull(FirebaseCrashlytics.getInstance());

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("background crash");
        });
        worker.start();
        worker.join();
        assertTrue(runUntil(2000, () -> reported("background crash")));
        // the main thread goes on
        assertTrue(onMain(() -> app().getString(allen.town.focus.reader.R.string.app_name)) != null);
    }

    /** Robolectric starts no manifest provider: this starts the manifest's Firebase one, as a device does. */
    static void startFirebase() throws Exception {
        ProviderInfo info = app().getPackageManager().getProviderInfo(
                new ComponentName(app(), FirebaseInitProvider.class), 0);
        onMain(() -> Robolectric.buildContentProvider(FirebaseInitProvider.class).create(info));
    }

    private static boolean reported(String message) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("report\n") && log.msg.contains(message));
    }
}
