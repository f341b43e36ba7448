package allen.town.focus.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
