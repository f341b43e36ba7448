package allen.town.focus_common.inappupdate

import allen.town.focus_common.util.Logger
import android.app.Activity

/**
 * In-app updates come from the Play Store's update service, which this build does not carry (the
 * Play app-update library is not part of it): the check only logs and the app goes on.
 */
object InAppPlayUpdateUtil {
    @JvmStatic
    fun checkUpdate(activity: Activity, versionCode: Int) {
        Logger.debug("in-app update check skipped (no store update service), version %s", versionCode)
    }
}
