package allen.town.focus_common.util

import android.app.Activity
import android.graphics.Rect

/**
 * Screen measures.
 */
object ScreenUtils {
    /**
     * The status bar height in px: the system dimension, or, when the system does not define it,
     * the top of the window's visible frame.
     */
    @JvmStatic
    fun getStatusBarHeight(activity: Activity): Int {
        val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            return activity.resources.getDimensionPixelSize(resourceId)
        }
        val frame = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(frame)
        return frame.top
    }
}
