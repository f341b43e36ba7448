/*
 * A LinearLayout that repaints its background with the accent color. Each constructor registers a
 * listener with ColorNotifier under the accent preference key, and each notification sets the
 * background to LiveColorPicker.getAccentColor().
 */
package allen.town.focus.reader.livecolor.view;

import allen.town.focus.reader.livecolor.AccentChangeListener;
import allen.town.focus.reader.livecolor.ColorNotifier;
import allen.town.focus.reader.livecolor.LiveColorPicker;
import allen.town.focus.reader.livecolor.LivePreference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class LiveLinearLayout extends LinearLayout {

    public LiveLinearLayout(Context context) {
        super(context);
        registerAccentListener();
    }

    public LiveLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        registerAccentListener();
    }

    public LiveLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        registerAccentListener();
    }

    public LiveLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        registerAccentListener();
    }

    private void registerAccentListener() {
        ColorNotifier.addListener(LivePreference.ACCENT.getKey(), this, new AccentChangeListener() {
            @Override
            public void onChanged(String accentColor) {
                // setBackgroundColor replaces whatever background the layout had, with a solid
                // color.
                setBackgroundColor(LiveColorPicker.getAccentColor());
            }
        });
    }
}
