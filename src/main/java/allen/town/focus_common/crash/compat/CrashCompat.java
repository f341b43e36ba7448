package allen.town.focus_common.crash.compat;

import android.os.Message;

/**
 * Recovery after an activity lifecycle message of the main thread failed: the activity concerned
 * is finished. Each Android version shapes these messages differently.
 */
public interface CrashCompat {
    void handleLaunch(Message message);

    void handlePause(Message message);

    void handleResume(Message message);

    void handleStop(Message message);
}
