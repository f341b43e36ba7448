package allen.town.focus_common.ad

import android.app.Activity
import android.app.Application
import android.view.ViewGroup

/**
 * Splash and app-open ads. The served ads SDK (19.0.1) has no app-open format, so no such ad is ever
 * loaded: the splash goes straight on and a warm start shows nothing.
 */
class AppOpenAdManager(private val application: Application) {

    fun showSplash(container: ViewGroup, onDone: () -> Unit) {
        onDone()
    }

    fun showAdIfAvailable(activity: Activity) {
    }
}
