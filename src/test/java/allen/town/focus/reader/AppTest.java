package allen.town.focus.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What the tests share: the app runs with its main looper on a thread of its own
 * (robolectric.properties), so the test drives it from outside.
 */
public final class AppTest {
    private AppTest() {
    }

    public static MyApp app() {
        return (MyApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric runs no manifest provider, so androidx.startup never starts WorkManager: this does what its
     * WorkManagerInitializer does on a device (default configuration, real executors), one fresh WorkManager per
     * test (its queue in memory). Call it before the app enqueues work (WorkScheduler).
     */
    public static void startWorkManager() {
        // the app runs in its main process, named after the package as on a device (WorkManager schedules only there)
        app().getApplicationInfo().processName = app().getPackageName();
        ShadowApplication.setProcessName(app().getPackageName());
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app(), config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    /** Runs on the main thread and returns what the block returns. */
    public static <T> T onMain(Callable<T> block) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            try {
                result.set(block.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw new RuntimeException(error.get());
        }
        return result.get();
    }

    public static void onMain(Runnable block) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(block);
    }

    /** Lets the app run for the given app time, giving background threads real time too. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the app until the condition holds or the app time is up. */
    public static boolean runUntil(long millis, Callable<Boolean> condition) {
        for (long t = 0; t < millis; t += 50) {
            if (onMain(condition)) {
                return true;
            }
            run(50);
        }
        return onMain(condition);
    }

    public static <A extends Activity> A launch(Class<A> type, Intent intent) {
        ActivityController<A> controller = onMain(() -> Robolectric.buildActivity(type, intent).setup());
        run(100);
        return controller.get();
    }

    public static <A extends Activity> A launch(Class<A> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void click(Activity activity, int viewId) {
        onMain(() -> {
            View view = activity.findViewById(viewId);
            if (view == null) {
                throw new IllegalStateException("no view " + activity.getResources().getResourceName(viewId));
            }
            view.performClick();
        });
        run(100);
    }
}
