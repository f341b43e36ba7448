/*
 * Requests an on-demand language pack through the Play split install API, then puts the activity
 * (if it is a ToolbarBaseActivity) and the optional callback into a loading state once that pack
 * is installed. A listener is registered before the install starts. It matches each update against
 * the session id returned on success and unregisters itself when that session installs, fails or
 * is cancelled. The code "auto" downloads nothing and goes straight to the loading state.
 */
package allen.town.focus_common.extensions

import allen.town.focus_common.activity.LanguageSwitchCallback
import allen.town.focus_common.activity.ToolbarBaseActivity
import allen.town.focus.reader.util.UiHelper
import androidx.fragment.app.FragmentActivity
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import java.util.Locale

fun FragmentActivity.installLanguageAndRecreate(code: String, callback: LanguageSwitchCallback?) {
    // Holds 0 until startInstall succeeds, and the listener compares every update against it.
    var sessionId = 0

    val manager: SplitInstallManager = SplitInstallManagerFactory.create(this)
    val listener = object : SplitInstallStateUpdatedListener {
        override fun onStateUpdate(state: SplitInstallSessionState) {
            // Our own install session reaching the installed state ends the wait
            if (state.sessionId() == sessionId && state.status() == SplitInstallSessionStatus.INSTALLED) {
                (this@installLanguageAndRecreate as? ToolbarBaseActivity)?.setLoading(true)
                callback?.setLoading(true)
                manager.unregisterListener(this)
            } else if (state.sessionId() == sessionId && (state.status() == SplitInstallSessionStatus.FAILED
                        || state.status() == SplitInstallSessionStatus.CANCELED)) {
                manager.unregisterListener(this)
            }
        }
    }
    // Registered before startInstall so that no update of the new session is missed.
    manager.registerListener(listener)

    if (code != "auto") {
        val request = SplitInstallRequest
            .newBuilder()
            .addLanguage(Locale.forLanguageTag(code))
            .build()

        manager.startInstall(request)
            .addOnSuccessListener { sessionId = it }
            .addOnFailureListener {
                // A failed start gives no session to wait for, so the listener is removed here.
                manager.unregisterListener(listener)
                UiHelper.showSnack(this@installLanguageAndRecreate, "Language download failed.", 1)
            }
    } else {
        manager.unregisterListener(listener)
        (this as? ToolbarBaseActivity)?.setLoading(true)
        callback?.setLoading(true)
    }
}
