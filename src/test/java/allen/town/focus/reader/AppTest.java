package allen.town.focus.reader;

import static org.robolectric.Shadows.shadowOf;

import allen.town.focus.reader.service.work.SyncWork;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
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
     * test (its queue in memory). Call it before the app enqueues work (WorkScheduler). The last test's WorkManager
     * is cancelled first and its workers are waited for, so no sync of that test writes into this one's database.
     */
    public static void startWorkManager() {
        WorkManagerImpl last = WorkManagerImpl.getInstance();
        if (last != null) {
            ThreadPoolExecutor workers = (ThreadPoolExecutor) last.getConfiguration().getExecutor();
            try {
                last.cancelAllWork().getResult().get();
                for (int i = 0; i < 300 && (workers.getActiveCount() > 0 || !workers.getQueue().isEmpty()); i++) {
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // the app runs in its main process, named after the package as on a device (WorkManager schedules only there)
        app().getApplicationInfo().processName = app().getPackageName();
        ShadowApplication.setProcessName(app().getPackageName());
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app(), config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    /**
     * The app has enqueued a sync (SyncWork) in this test's WorkManager and every one of them has ended, but for the
     * periodic background sync (WorkScheduler's unique work), which waits its interval.
     */
    public static boolean syncsEnded() throws Exception {
        WorkManager work = WorkManager.getInstance(app());
        List<WorkInfo> syncs = work.getWorkInfosByTag(SyncWork.class.getName()).get();
        syncs.removeAll(work.getWorkInfosForUniqueWork("arg_background_sync_id").get());
        return !syncs.isEmpty() && syncs.stream().allMatch(sync -> sync.getState().isFinished());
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
            sleep(5);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the app until the condition holds or both the app time and as much real time are up: background threads
     * run in real time however fast the app's clock goes, so once the app time is up the clock keeps pace with them.
     */
    public static boolean runUntil(long millis, Callable<Boolean> condition) {
        long end = System.nanoTime() + millis * 1_000_000L;
        for (long t = 0; t < millis || System.nanoTime() < end; t += 50) {
            if (onMain(condition)) {
                return true;
            }
            if (t >= millis) {
                sleep(45);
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

    /** The screen as the system rebuilds it once its process has gone: a new one, given the old one's saved state. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A restore(A activity) {
        Bundle state = onMain(() -> {
            Bundle saved = new Bundle();
            InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, saved);
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(saved);
            parcel.setDataPosition(0);
            return parcel.readBundle(activity.getClassLoader());
        });
        ActivityController<A> controller = onMain(() ->
                Robolectric.buildActivity((Class<A>) activity.getClass(), activity.getIntent()).setup(state));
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
