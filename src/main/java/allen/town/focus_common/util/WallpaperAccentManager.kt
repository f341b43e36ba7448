package allen.town.focus_common.util

import android.app.Application
import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.os.Build

/**
 * Follows the accent colour the system derives from the wallpaper (Android 12+); a wallpaper change
 * reaches the app as a configuration change.
 */
class WallpaperAccentManager(private val application: Application) {
    var wallpaperColor: Int? = null
        private set

    private val callbacks = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) {
            readColor()
        }

        override fun onLowMemory() {
        }
    }

    private fun readColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wallpaperColor = application.getColor(android.R.color.system_accent1_500)
        }
    }

    fun initialize() {
        readColor()
        application.registerComponentCallbacks(callbacks)
    }

    fun release() {
        application.unregisterComponentCallbacks(callbacks)
    }
}
