package allen.town.focus_common.crash.compat;

/**
 * Android 8.x: messages as on 7.x; the activity manager is ActivityManager.getService().
 */
public class AndroidOreoCrashCompat extends AndroidNougatCrashCompat {
    @Override
    protected Object activityManager() throws ReflectiveOperationException {
        return invokeStatic("android.app.ActivityManager", "getService");
    }
}
