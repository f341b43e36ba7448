/*
 * Drives the app's start the way a device would. startProcess first names the process and creates
 * each provider the manifest declares. start then builds the launch activity and advances
 * main-looper time in 100 ms steps, with short real sleeps between them, building each activity
 * the app asks for along the way. launchActivity sets up every activity: it makes an implicit
 * intent explicit and refuses components outside the package. At the end, the last started
 * activity that is not finishing counts as shown. Its decor view, and a showing dialog's, are
 * printed by printTexts, and the decor view is drawn by writePng.
 */
package allen.town.focus.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's host here: starts the manifest's launcher activity under Robolectric, lets the main looper run
 * (delays included) while background threads work, follows every activity the app starts, then prints the
 * activity shown with the visible texts of its views and writes target/start/screen.png. It clicks nothing.
 * Run: mvn -B -q test -Dtest=StartApp  (-Dstart.seconds=N lets it run longer; default 10 s of app time).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")

public class StartApp {

    @Test
    public void start() throws Exception {
        // Runs before any activity is built, so providers exist and the process name is set by the
        // time the first activity is created, as on a device.
        startProcess();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Controllers are kept in start order, and the shown activity is later chosen from this
        // order, so appending order matters.
        List<ActivityController<? extends Activity>> started = new ArrayList<>();
        started.add(launchActivity(launch));
        // Each tick is 100 ms of looper time, so the default of 10 gives 100 ticks, and
        // -Dstart.seconds=3 would give 30.
        long seconds = Long.getLong("start.seconds", 10);
        for (int tick = 0; tick < seconds * 10; tick++) {
            // Advances the paused main looper's clock by 100 ms and runs everything that falls
            // due, so postDelayed work fires in simulated time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // idleFor does not wait for other threads, so a short real sleep lets background work
            // progress between ticks.
            Thread.sleep(10);
            Intent next;
            // Drains every intent started since the last tick; an activity built here may start
            // another, which a later pass of this loop or tick picks up.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                ActivityController<? extends Activity> controller = launchActivity(next);
                // null means the intent resolved to nothing or to another package; launchActivity
                // has already logged it.
                if (controller != null) {
                    started.add(controller);
                }
            }
        }
        // The last unfinished activity in start order wins; for example, a first screen that
        // finishes after starting the home screen leaves the home screen as shown.
        Activity shown = null;
        for (ActivityController<? extends Activity> controller : started) {
            Activity activity = controller.get();
            System.out.println("started: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
            if (!activity.isFinishing()) {
                shown = activity;
            }
        }
        if (shown == null) {
            System.out.println("no activity is shown");
            return;
        }
        System.out.println("shown: " + shown.getClass().getName());
        // An effectively final copy, as the lambda below needs.
        Activity last = shown;
        // Views are read and drawn on the main thread.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            View root = last.getWindow().getDecorView();
            printTexts(root, "  ");
            // A dialog has its own window outside the activity's decor view, so its texts are
            // printed separately, and it is not part of the PNG drawn from root.
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                System.out.println("dialog:");
                printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "  ");
            }
            try {
                writePng(root, new File("target/start/screen.png"));
            } catch (Exception e) {
                // Runnable cannot throw a checked exception, so a failure to write the image is
                // rethrown unchecked and fails the test.
                throw new RuntimeException(e);
            }
        });
    }

    /** What a device does when it starts the app's process: names it and installs the manifest's providers. */
    private static void startProcess() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Set both on ApplicationInfo and on the shadow, so code reading either sees the package
        // name as the process name.
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = packageName;
        ShadowApplication.setProcessName(packageName);
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
        // providers is null when the manifest declares none.
        if (info.providers != null) {
            for (ProviderInfo provider : info.providers) {
                @SuppressWarnings("unchecked")
                Class<? extends ContentProvider> type = (Class<? extends ContentProvider>) Class.forName(provider.name);
                // create(provider) hands the provider its manifest ProviderInfo and runs its
                // onCreate on the main thread.
                InstrumentationRegistry.getInstrumentation().runOnMainSync(
                        () -> Robolectric.buildContentProvider(type).create(provider));
            }
        }
    }

    /**
     * Turns an intent into a set-up activity of this app, or returns null after logging why. An
     * implicit intent takes the component resolveActivity picks. setup() takes the activity
     * through create, start, postCreate, resume and visible.
     */
    private static ActivityController<? extends Activity> launchActivity(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null) {
                System.out.println("not handled here: " + intent);
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        // Only this package's activities are built; an intent for another app, such as a browser,
        // is only printed.
        if (!component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("outside the app: " + intent);
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        // setComponent changes the passed intent itself and returns it, so the built activity
        // receives an explicit intent.
        Intent explicit = intent.setComponent(component);
        // The lambda cannot assign a local, so the controller is passed out through a list.
        // runOnMainSync returns after the lambda ran, so element 0 is there when read.
        List<ActivityController<? extends Activity>> built = new ArrayList<>();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(
                () -> built.add(Robolectric.buildActivity(type, explicit).setup()));
        return built.get(0);
    }

    /**
     * Walks the tree depth first and prints each visible TextView's trimmed, non-empty text on one
     * line, with newlines turned into spaces. An invisible or gone view hides its whole subtree.
     * The same indent is passed down, so the output is flat.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(indent + text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static void writePng(View root, File file) throws Exception {
        // A view that has not been laid out has width or height 0, and then a fixed 1080 by 1920
        // bitmap is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/start when absent; an existing screen.png is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
