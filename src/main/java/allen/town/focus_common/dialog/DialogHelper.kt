package allen.town.focus_common.dialog

import allen.town.focus_common.BaseApplication
import allen.town.focus_common.R
import allen.town.focus_common.util.Logger
import allen.town.focus_common.util.PackageUtils
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.lang.ref.WeakReference

/**
 * The "rate this app" prompt, offered once: on the app's second launch. start() (from onStart)
 * decides, resume() (from onResume) shows it once the screen is in front.
 */
object DialogHelper {
    private var pending: WeakReference<Activity>? = null

    /** Counts a launch when the app comes to the front; the second launch queues the prompt. */
    @JvmStatic
    fun start(activity: Activity) {
        val app = activity.application as BaseApplication
        if (app.isFirstStart && app.onLaunchCounted()) {
            pending = WeakReference(activity)
        }
    }

    /** Shows the queued prompt, if any. */
    @JvmStatic
    fun resume() {
        val activity = pending?.get() ?: return
        pending = null
        if (activity.isFinishing) {
            return
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle(PackageUtils.getAppName(activity))
            .setMessage(R.string.rate_me)
            .setPositiveButton(android.R.string.ok) { _, _ -> openStorePage(activity) }
            .setNegativeButton(R.string.not_today, null)
            .show()
    }

    private fun openStorePage(activity: Activity) {
        val packageName = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            } catch (e2: ActivityNotFoundException) {
                Logger.warn("no app to open the store page")
            }
        }
    }
}
