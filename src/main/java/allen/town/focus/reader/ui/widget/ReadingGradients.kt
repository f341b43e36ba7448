/*
 * Builds a vertical gradient in the theme's primary color that is nearly opaque at the bottom and
 * fades to fully transparent at the top.
 */
package allen.town.focus.reader.ui.widget

import allen.town.focus.reader.util.ThemeUtils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable

object ReadingGradients {
    @JvmStatic
    fun createBackground(context: Context): GradientDrawable {
        val color = ThemeUtils.getPrimaryColor(context)
        val orientation = GradientDrawable.Orientation.BOTTOM_TOP
        // Only alpha changes, from 250 to 220 to 0, while red, green and blue stay those of the
        // primary color; BOTTOM_TOP places the first color at the bottom.
        val colors = intArrayOf(
            Color.argb(250, Color.red(color), Color.green(color), Color.blue(color)),
            Color.argb(220, Color.red(color), Color.green(color), Color.blue(color)),
            Color.argb(0, Color.red(color), Color.green(color), Color.blue(color))
        )
        return GradientDrawable(orientation, colors)
    }
}
