package allen.town.focus_common.crash.compat;

import allen.town.focus_common.crash.ReflectionUtils;
import allen.town.focus_common.util.Logger;

import android.app.Activity;
import android.os.IBinder;
import android.os.Message;

import java.lang.reflect.Method;

/**
 * Android before 7.0: a launch message carries the ActivityClientRecord, the other messages the
 * activity token itself; the activity manager is ActivityManagerNative.getDefault().
 */
public class DefaultCrashCompat implements CrashCompat {

    @Override
    public void handleLaunch(Message message) {
        finishActivity(ReflectionUtils.getField(message.obj, "token"));
    }

    @Override
    public void handlePause(Message message) {
        finishActivity(pauseOrStopToken(message));
    }

    @Override
    public void handleResume(Message message) {
        finishActivity(message.obj);
    }

    @Override
    public void handleStop(Message message) {
        finishActivity(pauseOrStopToken(message));
    }

    /** The activity token of a pause or stop message. */
    protected Object pauseOrStopToken(Message message) {
        return message.obj;
    }

    /** The system service that finishes activities. */
    protected Object activityManager() throws ReflectiveOperationException {
        return invokeStatic("android.app.ActivityManagerNative", "getDefault");
    }

    protected static Object invokeStatic(String className, String methodName) throws ReflectiveOperationException {
        Method method = Class.forName(className).getDeclaredMethod(methodName);
        method.setAccessible(true);
        return method.invoke(null);
    }

    /** Asks the system to finish the activity of token (result cancelled, its task kept). */
    protected void finishActivity(Object token) {
        if (!(token instanceof IBinder)) {
            Logger.warn("no activity token to finish");
            return;
        }
        try {
            Object manager = activityManager();
            for (Method method : manager.getClass().getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (method.getName().equals("finishActivity") && types.length == 4) {
                    Object finishTask = types[3] == boolean.class ? (Object) Boolean.FALSE : (Object) 0;
                    method.invoke(manager, token, Activity.RESULT_CANCELED, null, finishTask);
                    return;
                }
            }
            Logger.warn("finishActivity not found");
        } catch (Exception e) {
            Logger.error(e, "finish activity after a crash");
        }
    }
}
