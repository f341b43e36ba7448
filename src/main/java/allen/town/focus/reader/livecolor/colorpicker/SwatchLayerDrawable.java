/*
 * Tints its layers with a fixed color and darkens that color while the drawable is pressed or
 * focused. isStateful returns true so the view passes state changes to onStateChange, which picks
 * the normal or darkened color and applies it as an SRC_ATOP color filter.
 */
package allen.town.focus.reader.livecolor.colorpicker;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class SwatchLayerDrawable extends LayerDrawable {

    private int color;

    public SwatchLayerDrawable(Drawable[] layers, int color) {
        super(layers);
        this.color = color;
    }

    private int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales the HSV value (brightness) to 70%. For example, pure red with value 1.0 becomes
        // value 0.7, while hue and saturation stay the same.
        hsv[2] *= 0.7f;
        return Color.HSVToColor(hsv);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public boolean onStateChange(int[] state) {
        boolean pressedOrFocused = false;
        // The loop checks every state entry, so either pressed or focused alone is enough to
        // darken.
        for (int i: state) {
            if (i == android.R.attr.state_pressed || i == android.R.attr.state_focused) {
                pressedOrFocused = true;
            }
        }
        if (pressedOrFocused) {
            // SRC_ATOP paints the color only where the layer has pixels, which keeps the swatch
            // shape.
            super.setColorFilter(darkenColor(this.color), PorterDuff.Mode.SRC_ATOP);
        } else {
            super.setColorFilter(this.color, PorterDuff.Mode.SRC_ATOP);
        }
        return super.onStateChange(state);
    }
}
