package allen.town.focus_common.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * Square launcher-icon bitmaps cut to the shape of a mask drawable.
 */
object IconUtils {
    /** The picture behind uri, centre-cropped to size x size px and masked; null if it cannot be decoded. */
    @JvmStatic
    fun getMaskedBitmapFromUri(context: Context, uri: Uri, @DrawableRes maskRes: Int, size: Int): Bitmap? {
        val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: return null
        val side = Math.min(source.width, source.height)
        val left = (source.width - side) / 2
        val top = (source.height - side) / 2
        val square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        Canvas(square).drawBitmap(source, Rect(left, top, left + side, top + side), Rect(0, 0, size, size),
            Paint(Paint.FILTER_BITMAP_FLAG))
        return applyMask(context, square, maskRes)
    }

    /** drawable drawn at size x size px and masked. */
    @JvmStatic
    fun getMaskedBitmapFromDrawable(context: Context, drawable: Drawable, @DrawableRes maskRes: Int, size: Int): Bitmap {
        val square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, size, size)
        drawable.draw(Canvas(square))
        return applyMask(context, square, maskRes)
    }

    /** Keeps the pixels of bitmap where the mask is opaque. */
    private fun applyMask(context: Context, bitmap: Bitmap, @DrawableRes maskRes: Int): Bitmap {
        val size = bitmap.width
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val mask = ContextCompat.getDrawable(context, maskRes)!!
        mask.setBounds(0, 0, size, size)
        mask.draw(canvas)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return result
    }
}
