package allen.town.focus_common.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import allen.town.focus.reader.util.UiHelper

/**
 * Pins launcher shortcuts.
 */
object ShortcutUtils {
    private const val ADAPTIVE_ICON_DP = 108f

    /**
     * Asks the launcher to pin a shortcut named name with icon that starts intent (ACTION_MAIN when
     * it has no action). Without duplicate, a shortcut of the same name is replaced rather than
     * added again. False when the launcher does not take pinned shortcuts.
     */
    @JvmStatic
    fun addShortcut(context: Context, name: String, icon: Drawable, intent: Intent, duplicate: Boolean): Boolean {
        if (intent.action == null) {
            intent.action = Intent.ACTION_MAIN
        }
        val id = if (duplicate) name + "_" + System.currentTimeMillis() else name
        val iconCompat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon is AdaptiveIconDrawable) {
            // An adaptive bitmap is 108dp with the launcher's mask applied over the full layers.
            val size = UiHelper.dpToPx(context, ADAPTIVE_ICON_DP)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            icon.background?.let { it.setBounds(0, 0, size, size); it.draw(canvas) }
            icon.foreground?.let { it.setBounds(0, 0, size, size); it.draw(canvas) }
            IconCompat.createWithAdaptiveBitmap(bitmap)
        } else {
            val width = if (icon.intrinsicWidth > 0) icon.intrinsicWidth else UiHelper.dpToPx(context, ADAPTIVE_ICON_DP)
            val height = if (icon.intrinsicHeight > 0) icon.intrinsicHeight else width
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            icon.setBounds(0, 0, width, height)
            icon.draw(Canvas(bitmap))
            IconCompat.createWithBitmap(bitmap)
        }
        val info = ShortcutInfoCompat.Builder(context, id)
            .setShortLabel(name)
            .setIcon(iconCompat)
            .setIntent(intent)
            .build()
        return ShortcutManagerCompat.requestPinShortcut(context, info, null)
    }
}
