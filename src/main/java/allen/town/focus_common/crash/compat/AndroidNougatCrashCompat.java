package allen.town.focus_common.crash.compat;

import allen.town.focus_common.crash.ReflectionUtils;

import android.os.Message;

/**
 * Android 7.x: pause and stop messages carry their activity token in SomeArgs.arg1.
 */
public class AndroidNougatCrashCompat extends DefaultCrashCompat {
    @Override
    protected Object pauseOrStopToken(Message message) {
        return ReflectionUtils.getField(message.obj, "arg1");
    }
}
