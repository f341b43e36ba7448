/*
 * Fits an activity's content below the status bar and colours the bar from the theme's
 * colorPrimaryDark. Below Android 15 it makes the navigation bar translucent. After layout it pads
 * the container view by the status bar height, except in some multi-window modes. From Android 15
 * on it pads the decor view with live window insets instead. apply runs that setup and returns a
 * SystemBarTintManager made for the same activity.
 */
package allen.town.focus.reader.ui.activity.util

import allen.town.focus.reader.R
import allen.town.focus.reader.util.SdkVersion
import allen.town.focus.reader.util.ThemeUtils
import allen.town.focus_common.crash.ReflectionUtils
import allen.town.focus_common.util.Logger
import allen.town.focus_common.util.ScreenUtils
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Build.VERSION_CODES
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import com.readystatesoftware.systembartint.SystemBarTintManager
import kotlin.math.pow

class StatusBarHelper(activity: Activity) {
    /**
     * Made in the constructor for the given activity; apply hands it back to the caller.
     */
    private var tint: SystemBarTintManager? = SystemBarTintManager(activity)

    companion object {
        @JvmField
        val TAG = StatusBarHelper::class.java.canonicalName

        @JvmStatic
        fun apply(fragmentActivity: FragmentActivity): SystemBarTintManager {
            setupStatusBar(fragmentActivity)
            return StatusBarHelper(fragmentActivity).tint!!
        }

        /**
         * @return true if the screen is smaller than 7 inches diagonally and in landscape.
         */
        fun isSmallLandscape(context: Context): Boolean {
            val resources = context.resources
            val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            val metrics: DisplayMetrics = resources.displayMetrics

            // Calculate the screen size in inches
            val xInches = metrics.widthPixels / metrics.xdpi
            val yInches = metrics.heightPixels / metrics.ydpi
            // The diagonal comes from Pythagoras on physical inches. A 2400 by 1080 pixel screen
            // at 400 dpi gives 6.0 and 2.7 inches, a diagonal of about 6.58, so it counts as small
            // when in landscape.
            val inches = Math.sqrt((xInches.toDouble().pow(2.0).toFloat() + yInches.toDouble().pow(2.0).toFloat()).toDouble()).toFloat()
            return inches < 7 && isLandscape
        }

        private fun setupStatusBar(activity: Activity) {
            if (!SdkVersion.isSdkAtLeast(VERSION_CODES.VANILLA_ICE_CREAM)) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                val statusBarHeight = ScreenUtils.getStatusBarHeight(activity)
                // When there is no container view, no padding is posted. The post defers padding
                // until the view is laid out, so its screen position is known.
                val container = activity.findViewById<View>(R.id.container)
                val configuration = activity.resources.configuration
                // The windowing mode is read by reflection from the hidden window configuration
                val config = ReflectionUtils.getField(configuration, "windowConfiguration")
                val windowingMode = ReflectionUtils.invokeMethod(config, "getWindowingMode") as Int?
                container?.post { applyPadding(container, activity, windowingMode, statusBarHeight) }
            } else {
                // The listener runs on every inset change, so the padding follows rotation and
                // cutouts.
                ViewCompat.setOnApplyWindowInsetsListener(activity.window.decorView) { v: View, insets: WindowInsetsCompat -> applyInsets(activity, v, insets) }
            }
            activity.window.statusBarColor = getStatusBarColor(activity)
        }

        private fun applyPadding(container: View, activity: Activity, windowingMode: Int?, statusBarHeight: Int) {
            val location = IntArray(2)
            container.getLocationOnScreen(location)
            val y = location[1]
            Logger.debug("window y:$y")
            // A container that starts more than 500 pixels down the screen counts as being at the
            // bottom.
            val isBottom = y > 500
            val sdk = Build.VERSION.SDK_INT
            var needPaddingStatusBar = true
            if (activity.isInMultiWindowMode) {
                Logger.debug("windowingMode:$windowingMode")
                // In multi-window mode, windowing mode 5 always skips the padding, and modes 6, 4
                // and 3 skip it only for a window at the bottom. Outside multi-window the padding
                // always applies.
                if (windowingMode == 5 || (windowingMode == 6 || windowingMode == 4 || windowingMode == 3) && isBottom) {
                    needPaddingStatusBar = false
                }
            }
            Logger.info("needPaddingStatusBar $needPaddingStatusBar")
            if (needPaddingStatusBar) {
                if (sdk < VERSION_CODES.S) {
                    Logger.info("statusBarHeight %s", statusBarHeight)
                    // Adds to the existing top padding, so each run raises it by the status bar
                    // height again.
                    container.setPadding(container.paddingLeft, container.paddingTop + statusBarHeight, container.paddingRight, container.paddingBottom)
                } else {
                    val statusBarHeight2 = Rect().let {
                        activity.window.decorView.getWindowVisibleDisplayFrame(it)
                        it.top
                    }
                    Logger.info("statusBarHeight2 %s", statusBarHeight2)
                    val statusBarHeight3 = activity.window.decorView.rootWindowInsets?.getInsets(WindowInsets.Type.statusBars())?.top
                    Logger.info("statusBarHeight3 %s", statusBarHeight3)
                    // Replaces the top padding with the current status-bar inset, or zero when the
                    // view has no root insets yet. The visible-frame value above is only logged.
                    container.setPadding(container.paddingLeft, statusBarHeight3 ?: 0, container.paddingRight, container.paddingBottom)
                }
            }
        }

        private fun applyInsets(activity: Activity, v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val statusBarInsets = if (isSmallLandscape(activity)) {
                // On small landscape screens the navigation bar can sit at a side, so its inset is
                // padded too.
                insets.getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.navigationBars())
            } else {
                insets.getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout())
            }
            // The decor view's background shows through the padded strips in the status bar
            // colour.
            v.setBackgroundColor(getStatusBarColor(activity))
            v.setPadding(statusBarInsets.left, statusBarInsets.top, statusBarInsets.right, statusBarInsets.bottom)
            // Insets are returned unconsumed so child views still receive them.
            return insets
        }

        private fun getStatusBarColor(activity: Activity): Int {
            return ThemeUtils.getAttrColor(activity, R.attr.colorPrimaryDark)
        }
    }
}
