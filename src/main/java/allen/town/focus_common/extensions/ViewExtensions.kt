package allen.town.focus_common.extensions

import android.content.res.ColorStateList
import android.widget.SeekBar
import code.name.monkey.appthemehelper.util.resolveColor

/** Colours the seek bar's thumb and progress with the theme's accent colour. */
fun SeekBar.tintSeekBar() {
    val accent = ColorStateList.valueOf(context.resolveColor(androidx.appcompat.R.attr.colorAccent))
    thumbTintList = accent
    progressTintList = accent
}
