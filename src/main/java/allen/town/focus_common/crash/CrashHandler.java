/*
 * Keeps the app's main thread running after exceptions and reports them to Firebase Crashlytics
 * and the log. The singleton's constructor captures the previous default handler, picks a
 * version-specific CrashCompat, and hooks the ActivityThread main Handler through reflection so
 * that failing activity lifecycle messages are caught and passed to that compat. It then posts a
 * loop that re-enters Looper.loop() after each escaped throwable. Throwables in certain categories
 * (Errors, Choreographer frames, some resource and dead-system cases) go to the previous handler,
 * and the rest are only reported. install() then makes this object the default uncaught-exception
 * handler.
 */
package allen.town.focus_common.crash;

import allen.town.focus_common.crash.compat.AndroidNougatCrashCompat;
import allen.town.focus_common.crash.compat.AndroidOreoCrashCompat;
import allen.town.focus_common.crash.compat.AndroidPieCrashCompat;
import allen.town.focus_common.crash.compat.CrashCompat;
import allen.town.focus_common.crash.compat.DefaultCrashCompat;
import allen.town.focus_common.util.Logger;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.DeadSystemException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Created when the class initializes, so the constructor's hook and looper guard run once,
     * whenever CrashHandler is first touched.
     */
    private static CrashHandler instance = new CrashHandler();
    /**
     * Static and assigned in initCompat before the hook is set, because MainHandlerCallback reads
     * it on every caught lifecycle failure.
     */
    private static CrashCompat compat;
    private Context context;
    /**
     * Holds the handler that was the default when the singleton was built, before install()
     * replaced it with this object, so forwarding to it never loops back into uncaughtException.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Volatile guard so hookActivityThread sets the callback at most once. It stays false when any
     * reflective step fails, which allows a later retry.
     */
    private volatile boolean hooked;

    /**
     * Class-name prefixes that isFromChoreographer compares against the top-level stack frames.
     */
    private static final String[] ignoredPrefixes = new String[]{
            "android.view.Choreographer"
    };


    /**
     * Installed as the main Handler's mCallback. Handler dispatch calls the callback first and
     * skips the Handler's own handleMessage when the callback returns true. So each handled case
     * runs target.handleMessage itself inside a try and then returns true, which keeps the message
     * from running twice; returning false leaves other messages to normal dispatch.
     */
    class MainHandlerCallback implements Handler.Callback {

        /**
         * Message codes matched on releases before P.
         */
        final int LAUNCH_ACTIVITY = 100;
        final int PAUSE_ACTIVITY = 101;
        final int PAUSE_ACTIVITY_FINISHING = 102;
        final int RESUME_ACTIVITY = 107;
        final int STOP_ACTIVITY_HIDE = 104;
        final int DESTROY_ACTIVITY = 109;
        final int RELAUNCH_ACTIVITY = 112;
        final int EXECUTE_TRANSACTION = 126;

        private Handler target;

        MainHandlerCallback(Handler target) {
            this.target = target;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // From P on, only the transaction message is wrapped, and a failure there goes to
            // handleLaunch. Every other message returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int EXECUTE_TRANSACTION = 159;
                if (msg.what == EXECUTE_TRANSACTION) {
                    try {
                        target.handleMessage(msg);
                    } catch (Throwable t) {
                        Logger.error(t, "");
                        compat.handleLaunch(msg);
                    }
                    return true;
                }
                return false;
            } else {
                switch (msg.what) {
                    case LAUNCH_ACTIVITY:
                        try {
                            target.handleMessage(msg);
                        } catch (Throwable t) {
                            Logger.error(t, "");
                            compat.handleLaunch(msg);
                        }
                        return true;

                    case PAUSE_ACTIVITY:
                    case PAUSE_ACTIVITY_FINISHING:
                        try {
                            target.handleMessage(msg);
                        } catch (Throwable t) {
                            Logger.error(t, "");
                            compat.handlePause(msg);
                        }
                        return true;

                    case RESUME_ACTIVITY:
                        try {
                            target.handleMessage(msg);
                        } catch (Throwable t) {
                            Logger.error(t, "");
                            compat.handleResume(msg);
                        }
                        return true;
                    case STOP_ACTIVITY_HIDE:
                        try {
                            target.handleMessage(msg);
                        } catch (Throwable t) {
                            Logger.error(t, "");
                            compat.handleStop(msg);
                        }
                        return true;

                    // Failures while destroying are only logged, with no compat recovery.
                    case DESTROY_ACTIVITY:
                        try {
                            target.handleMessage(msg);
                        } catch (Throwable t) {
                            Logger.error(t, "");
                        }
                        return true;

                    default:
                        return false;
                }
            }
        }
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    private CrashHandler() {
        // Read before install() runs: install() needs getInstance(), which builds this object
        // first.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The compat must exist before the hook and the looper guard can pass failures to it.
        initCompat();
        installLooperGuard();
    }

    /**
     * Tries three reflective routes in turn: the field named mH, a getHandler() method, then a
     * field of type ActivityThread$H. Returns null when none yields a handler or the H class
     * cannot be loaded.
     */
    private static Handler findMainHandler(Object activityThread) {
        Handler handler = (Handler) ReflectionUtils.getField(activityThread, "mH");
        if (handler != null) {
            return handler;
        }

        handler = (Handler) ReflectionUtils.invokeMethod(activityThread, "getHandler");
        if (handler != null) {
            return handler;
        }

        try {
            handler = (Handler) ReflectionUtils.getFieldOfType(activityThread,
                    Class.forName("android.app.ActivityThread$H"));
        } catch (ClassNotFoundException e) {
            Logger.error(e, "Main thread handler is inaccessible");
            return null;
        }

        if (handler != null) {
            return handler;
        }

        return null;
    }

    /**
     * Matches frames as class name, a dot, then the method name, so a frame in
     * AssetManager.getResourceValue gives "android.content.res.AssetManager.getResourceValue". It
     * then recurses down the cause chain; a null throwable or an empty name set yields false.
     */
    private static boolean stackContains(Throwable throwable, Set<String> methodNames) {
        if (throwable == null || methodNames == null || methodNames.isEmpty()) {
            return false;
        }

        for (StackTraceElement item : throwable.getStackTrace()) {
            if (methodNames.contains(item.getClassName() + "." + item.getMethodName())) {
                return true;
            }
        }

        return stackContains(throwable.getCause(), methodNames);
    }

    private static boolean stackContainsAny(Throwable throwable, String... methodNames) {
        return stackContains(throwable, new HashSet<>(Arrays.asList(methodNames)));
    }

    /**
     * Picks the compat by SDK level: P and later, then O and O_MR1, then exactly N or N_MR1, and
     * the default for everything else. It then hooks the ActivityThread.
     */
    private void initCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            compat = new AndroidPieCrashCompat();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            compat = new AndroidOreoCrashCompat();
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            compat = new AndroidNougatCrashCompat();
        } else {
            compat = new DefaultCrashCompat();
        }

        hookActivityThread();
    }

    // 判断异常(包括cause链上的异常)的类型是否为指定类之一
    private static boolean causedByAny(Throwable e, Set<Class<? extends Throwable>> markers) {
        if (e == null)
            return false;

        // Compares exact runtime classes, so a subclass of a marker does not match.
        if (markers.contains(e.getClass()))
            return true;

        return causedByAny(e.getCause(), markers);
    }

    @SafeVarargs
    private static boolean causedByAnyOf(Throwable e,
                                         Class<? extends Throwable>... markers) {
        return causedByAny(e, new HashSet<Class<? extends Throwable>>(Arrays.asList(markers)));
    }

    /**
     * Only the top-level throwable's frames are checked; a Choreographer frame that appears only
     * in a cause does not count.
     */
    private boolean isFromChoreographer(Throwable t) {
        if (t == null) {
            return false;
        }

        for (StackTraceElement item : t.getStackTrace()) {
            for (String prefix : ignoredPrefixes) {
                if (item.getClassName().startsWith(prefix)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Records a non-fatal report to Crashlytics and the log. It neither rethrows nor ends the
     * thread.
     */
    private void reportCrash(Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);
        Logger.error(t, "report");
    }

    /**
     * The posted Runnable runs on the main thread and nests Looper.loop() inside it. When a
     * message throws, control returns here and the while loop starts a fresh loop instead of
     * letting the main thread die.
     */
    private void installLooperGuard() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // keep running
                        Looper.loop();
                    } catch (Error e) {
                        // Errors go straight to the previous handler, and then the loop restarts.
                        defaultHandler.uncaughtException(
                                Looper.getMainLooper().getThread(),
                                e);
                    } catch (Throwable t) {
                        // The order of checks matters: the Choreographer check comes first, so
                        // even a NullPointerException raised while rendering a frame is forwarded
                        // rather than only reported.
                        if (isFromChoreographer(t)) {
                            defaultHandler.uncaughtException(
                                    Looper.getMainLooper().getThread(),
                                    t);
                            continue;
                        }

                        // A NullPointerException with a frame from a resource lookup or
                        // LoadedApk.getAssets is forwarded. Any other NullPointerException is only
                        // reported, and the loop resumes.
                        if (t instanceof NullPointerException) {
                            if (stackContainsAny(t,
                                    "android.content.res.AssetManager.getResourceValue",
                                    "android.app.LoadedApk.getAssets")) {
                                defaultHandler.uncaughtException(
                                        Looper.getMainLooper().getThread(),
                                        t);
                            } else {
                                reportCrash(t);
                            }
                            continue;
                        }

                        if (t instanceof Resources.NotFoundException) {
                            defaultHandler.uncaughtException(
                                    Looper.getMainLooper().getThread(),
                                    t);
                            continue;
                        }

                        // Only the cause chain is searched, not t itself. For example, a
                        // RuntimeException wrapping a DeadSystemException on N or later is
                        // forwarded, while a bare DeadSystemException has a null cause and falls
                        // through to reportCrash.
                        Throwable cause = t.getCause();
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && causedByAnyOf(cause, DeadSystemException.class))
                                || (causedByAnyOf(cause, NullPointerException.class) && stackContainsAny(t, "android.app.LoadedApk.getAssets"))) {
                            defaultHandler.uncaughtException(
                                    Looper.getMainLooper().getThread(),
                                    t);
                            continue;
                        }

                        // Anything not matched above is reported, and the main loop carries on.
                        reportCrash(t);
                    }
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void hookActivityThread() {
        if (hooked) {
            return;
        }

        Object currentActivityThread = null;
        Class clazz = null;
        try {
            // Prefers the static currentActivityThread() method. On any failure it falls back to
            // the sCurrentActivityThread static field.
            clazz = Class.forName("android.app.ActivityThread");
            currentActivityThread = clazz.getDeclaredMethod("currentActivityThread")
                    .invoke(null);
        } catch (Throwable t) {
            Logger.error(t, "ActivityThread.sCurrentActivityThread is inaccessible");
            try {
                currentActivityThread = ReflectionUtils.getStaticField(clazz, "sCurrentActivityThread");
            } catch (Throwable inner) {
                Logger.error(inner, "ActivityThread.sCurrentActivityThread is inaccessible");
            }
        }

        if (currentActivityThread == null) {
            Logger.info("ActivityThread instance is inaccessible");
            return;
        }

        try {
            Handler mainHandler = findMainHandler(currentActivityThread);
            if (mainHandler != null) {
                // hooked takes the result of the reflective write, so a failed write leaves the
                // guard open for another attempt.
                hooked = ReflectionUtils.setField(mainHandler, "mCallback",
                        new MainHandlerCallback(mainHandler));
                if (!hooked) {
                    Logger.debug("Hook ActivityThread.mH.mCallback failed");
                }
            } else {
                Logger.debug("Hook ActivityThread.mH.mCallback failed");
            }
        } catch (Throwable t) {
            Logger.error(t, "Hook ActivityThread.mH.mCallback failed");
        }

        if (hooked) {
            Logger.debug("Hook ActivityThread.mH.mCallback success!");
        }
    }

    /**
     * The previous default handler has already been captured by the constructor, which
     * getInstance() guarantees has run.
     */
    public void install(Context context) {
        this.context = context;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (defaultHandler != null) {
            reportCrash(ex);
        }
    }

}
