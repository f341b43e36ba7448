/*
 * A single palette cell that shows one color and, when selected, a check mark. The constructor
 * inflates the swatch layout into this frame, paints the color through a SwatchLayerDrawable and
 * registers itself as its own click handler. A click forwards the color given to the constructor
 * to the listener.
 */
package allen.town.focus.reader.livecolor.colorpicker;

import allen.town.focus.reader.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

public class ColorPickerSwatch extends FrameLayout implements View.OnClickListener {

    private OnColorSelectedListener listener;

    private ImageView colorSwatchView;
    private ImageView checkmarkView;

    /**
     * The value reported on click. setColor changes only the drawable, not this field.
     */
    private int color;

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;
        LayoutInflater.from(context).inflate(R.layout.view_color_picker_swatch, this);
        this.colorSwatchView = findViewById(R.id.color_picker_swatch);
        this.checkmarkView = findViewById(R.id.color_picker_checkmark);
        setColor(color);
        setChecked(checked);
        setOnClickListener(this);
    }

    /**
     * Uses GONE rather than INVISIBLE when not checked.
     */
    private void setChecked(boolean checked) {
        if (checked) {
            this.checkmarkView.setVisibility(VISIBLE);
        } else {
            this.checkmarkView.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // A null listener is allowed, and a click then does nothing.
        if (this.listener != null) {
            this.listener.onColorSelected(this.color);
        }
    }

    public void setColor(int color) {
        // Wraps the swatch shape drawable as the single layer, so the layer drawable can tint it
        // and darken it when pressed.
        this.colorSwatchView.setImageDrawable(new SwatchLayerDrawable(
                new Drawable[]{ContextCompat.getDrawable(this.getContext(), R.drawable.color_picker_swatch)}, color));
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int pickedColor);
    }
}
