/*
 * A ProgressBar that re-tints its indeterminate drawable when the accent color changes. Each
 * constructor registers a listener with ColorNotifier under the accent key, and the listener
 * applies the accent as an SRC_ATOP color filter. Only the indeterminate drawable is affected.
 */
package allen.town.focus.reader.livecolor.view;

import allen.town.focus.reader.livecolor.AccentChangeListener;
import allen.town.focus.reader.livecolor.ColorNotifier;
import allen.town.focus.reader.livecolor.LiveColorPicker;
import allen.town.focus.reader.livecolor.LivePreference;
import allen.town.focus_common.util.Logger;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * This ProgressBar reflects changes in Accent Preference at Runtime.
 */
public class LiveProgressBar extends ProgressBar {

    public LiveProgressBar(Context context) {
        super(context);
        registerAccentListener();
    }

    public LiveProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerAccentListener();
    }

    public LiveProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        registerAccentListener();
    }

    public LiveProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        registerAccentListener();
    }

    private void registerAccentListener() {
        ColorNotifier.addListener(LivePreference.ACCENT.getKey(), this, new AccentChangeListener() {
            @Override
            public void onChanged(String accentColor) {
                try {
                    // mutate() gives this bar its own drawable state, so the filter does not
                    // spread to other drawables loaded from the same resource.
                    getIndeterminateDrawable().mutate().setColorFilter(LiveColorPicker.getAccentColor(), PorterDuff.Mode.SRC_ATOP);
                } catch (Exception e) {
                    // Any failure, such as a missing indeterminate drawable, is logged and does
                    // not reach the notifier.
                    Logger.error(e, "refresh");
                }
            }
        });
    }
}
