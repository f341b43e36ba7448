package allen.town.focus_common.views

import android.content.Context
import android.content.res.ColorStateList
import code.name.monkey.appthemehelper.util.resolveColor
import com.google.android.material.chip.Chip

/**
 * A chip outlined, and its close icon tinted, in the theme's accent colour.
 */
class AccentChip(context: Context) : Chip(context) {
    init {
        val accent = ColorStateList.valueOf(context.resolveColor(androidx.appcompat.R.attr.colorAccent))
        chipStrokeColor = accent
        chipStrokeWidth = resources.displayMetrics.density
        closeIconTint = accent
    }
}
