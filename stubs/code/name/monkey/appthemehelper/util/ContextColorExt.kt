// Stand-in for the app-theme-helper library (not served): resolves a theme colour attribute.
package code.name.monkey.appthemehelper.util

import android.content.Context
import androidx.annotation.AttrRes

/** The colour the context's theme gives [attr], or 0 when the theme does not set it. */
fun Context.resolveColor(@AttrRes attr: Int): Int {
    val a = theme.obtainStyledAttributes(intArrayOf(attr))
    return try {
        a.getColor(0, 0)
    } finally {
        a.recycle()
    }
}
