package allen.town.focus_common.util

import android.Manifest
import android.app.Activity
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Asks for the notification permission when the app's notifications are off.
 */
object NotifyUtils {
    private const val KEY_CHECKED_VERSION = "notify_permission_checked_version"
    private const val REQUEST_CODE = 0x2b1

    /**
     * When notifications are off, asks once per app version (versionCode, remembered in prefs) for
     * the notification permission (Android 13+; below that there is no permission to ask for).
     */
    @JvmStatic
    fun checkNotify(activity: Activity, prefs: SharedPreferences, versionCode: Long) {
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            return
        }
        if (prefs.getLong(KEY_CHECKED_VERSION, 0L) == versionCode) {
            return
        }
        prefs.edit().putLong(KEY_CHECKED_VERSION, versionCode).apply()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Logger.info("request notification permission")
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)
        }
    }
}
