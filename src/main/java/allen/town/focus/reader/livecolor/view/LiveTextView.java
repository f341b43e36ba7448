/*
 * Makes a text view whose text color follows the live accent color. Outside edit mode, each of the
 * three constructors registers one ColorNotifier listener on the accent key, and that listener
 * sets the text color whenever the accent changes.
 */
package allen.town.focus.reader.livecolor.view;

import allen.town.focus.reader.livecolor.ColorNotifier;
import allen.town.focus.reader.livecolor.AccentChangeListener;
import allen.town.focus.reader.livecolor.LiveColorPicker;
import allen.town.focus.reader.livecolor.LivePreference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class LiveTextView extends AppCompatTextView {
    public LiveTextView(Context context) {
        super(context);

        if (!isInEditMode()) {
            initAccentColor();
        }
    }

    public LiveTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            initAccentColor();
        }
    }

    public LiveTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            initAccentColor();
        }
    }

    private void initAccentColor() {
        // Only the accent key is watched, so a theme-only change leaves the text color as it is.
        ColorNotifier.addListener(LivePreference.ACCENT.getKey(), this, new AccentChangeListener() {
            @Override
            public void onChanged(String name) {
                setTextColor(LiveColorPicker.getAccentColor());
            }
        });
    }
}
