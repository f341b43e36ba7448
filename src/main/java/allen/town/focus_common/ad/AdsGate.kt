package allen.town.focus_common.ad

import allen.town.focus.reader.MyApp
import allen.town.focus_common.BaseApplication
import android.content.Context

/** Ads are shown while the app has ads on and is not ad-free (ads removed, pro, trial, reward or the fdroid build). */
internal fun adsAllowed(context: Context): Boolean {
    val app = context.applicationContext as BaseApplication
    return app.isAdEnabled() && !(app as MyApp).isAdFree()
}
