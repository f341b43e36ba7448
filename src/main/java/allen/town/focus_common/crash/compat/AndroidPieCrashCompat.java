/*
 * Finishes the activity named by a failed lifecycle message on Android 9 and later. There, launch,
 * pause, resume and stop all carry a transaction whose getActivityToken gives the token, so every
 * handler takes handleLaunch's path.
 */
package allen.town.focus_common.crash.compat;

import allen.town.focus_common.crash.ReflectionUtils;

import android.os.Build;
import android.os.Message;

/**
 * Android 9+: lifecycle steps arrive as one ClientTransaction message that names its activity
 * token; from Android 10 activities are finished through ActivityTaskManager.getService().
 */
public class AndroidPieCrashCompat extends AndroidOreoCrashCompat {
    @Override
    public void handleLaunch(Message message) {
        finishActivity(ReflectionUtils.invokeMethod(message.obj, "getActivityToken"));
    }

    @Override
    public void handlePause(Message message) {
        handleLaunch(message);
    }

    @Override
    public void handleResume(Message message) {
        handleLaunch(message);
    }

    @Override
    public void handleStop(Message message) {
        handleLaunch(message);
    }

    @Override
    protected Object activityManager() throws ReflectiveOperationException {
        // From Android 10 finishActivity is on ActivityTaskManager's service; Android 9 keeps
        // Oreo's ActivityManager.getService().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return invokeStatic("android.app.ActivityTaskManager", "getService");
        }
        return super.activityManager();
    }
}
