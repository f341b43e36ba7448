package allen.town.focus_common.inappupdate

import allen.town.focus_common.util.Logger
import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Asks the Play Store whether a newer version than versionCode is out and, if so, starts its flexible
 * in-app update flow. Without a reachable store the check fails and the app goes on.
 */
object InAppPlayUpdateUtil {
    private const val REQUEST_UPDATE = 9001

    @JvmStatic
    fun checkUpdate(activity: Activity, versionCode: Int) {
        val manager = AppUpdateManagerFactory.create(activity)
        manager.appUpdateInfo
            .addOnSuccessListener { info ->
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && info.availableVersionCode() > versionCode
                    && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                ) {
                    manager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, activity, REQUEST_UPDATE)
                }
            }
            .addOnFailureListener { e -> Logger.debug(e, "in-app update check failed") }
    }
}
