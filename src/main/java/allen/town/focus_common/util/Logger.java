/*
 * Every level method funnels into dispatch with its priority and optional throwable. Dispatch
 * snapshots the trees under the list's lock, formats the message once, and passes each tree the
 * same tag, text and throwable. The list is the only shared state, and plant and dispatch both
 * lock on it.
 */
package allen.town.focus_common.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's log facade: messages are printf-style formatted and handed to every planted tree.
 * Nothing is logged until a tree is planted (BaseApplication plants one).
 */
public final class Logger {

    private static final String TAG = "FocusReader";
    /**
     * This list only grows: there is no removal, so a tree planted twice receives each message
     * twice.
     */
    private static final List<Tree> trees = new ArrayList<>();

    private Logger() {
    }

    public static void plant(Tree tree) {
        synchronized (trees) {
            trees.add(tree);
        }
    }

    public static void debug(String message, Object... args) {
        dispatch(Log.DEBUG, null, message, args);
    }

    public static void debug(Throwable t, String message, Object... args) {
        dispatch(Log.DEBUG, t, message, args);
    }

    public static void info(String message, Object... args) {
        dispatch(Log.INFO, null, message, args);
    }

    public static void info(Throwable t, String message, Object... args) {
        dispatch(Log.INFO, t, message, args);
    }

    public static void warn(String message, Object... args) {
        dispatch(Log.WARN, null, message, args);
    }

    public static void warn(Throwable t, String message, Object... args) {
        dispatch(Log.WARN, t, message, args);
    }

    public static void error(String message, Object... args) {
        dispatch(Log.ERROR, null, message, args);
    }

    public static void error(Throwable t, String message, Object... args) {
        dispatch(Log.ERROR, t, message, args);
    }

    private static void dispatch(int priority, Throwable t, String message, Object... args) {
        Tree[] planted;
        synchronized (trees) {
            if (trees.isEmpty()) {
                return;
            }
            // The copy lets trees log outside the lock, so a plant during logging neither waits on
            // slow trees nor disturbs the loop.
            planted = trees.toArray(new Tree[0]);
        }
        String text = message;
        // With no args the text is used verbatim, so debug("100% done") logs as written instead of
        // failing as a format.
        if (text != null && args != null && args.length > 0) {
            try {
                // Locale.US keeps output independent of the device: %.1f of 1.5 gives 1.5, never
                // 1,5.
                text = String.format(Locale.US, text, args);
            } catch (RuntimeException ignored) {
                // a message that is no format string is logged as it is
            }
        }
        for (Tree tree : planted) {
            tree.log(priority, TAG, text, t);
        }
    }

    /**
     * Writes to logcat; subclasses filter or redirect by overriding log.
     */
    public static class Tree {
        public void log(int priority, String tag, String message, Throwable t) {
            String text = message == null ? "" : message;
            if (t != null) {
                // The stack trace goes into the same logcat entry, after a line break.
                text = text + "\n" + Log.getStackTraceString(t);
            }
            Log.println(priority, tag, text);
        }
    }
}
