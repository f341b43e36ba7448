/*
 * Makes a SwitchCompat whose thumb and track colors follow the app's live theme and accent. When
 * not in edit mode, the constructors register two ColorNotifier listeners, one for theme changes
 * and one for accent changes. Each listener rebuilds the thumb and track ColorStateLists and
 * re-tints the drawables. Both builders read the resources field, which applyColors assigns before
 * registering the listeners.
 */
package allen.town.focus.reader.livecolor.view;

import allen.town.focus.reader.R;
import allen.town.focus.reader.livecolor.ColorNotifier;
import allen.town.focus.reader.livecolor.AccentChangeListener;
import allen.town.focus.reader.livecolor.LiveColorPicker;
import allen.town.focus.reader.livecolor.LivePreference;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class LiveSwitch extends SwitchCompat {
    /**
     * Assigned in applyColors; the two color-list builders read it to resolve the light and dark
     * color resources.
     */
    private Resources resources;

    public LiveSwitch(Context context) {
        super(context);

        // The layout editor preview skips listener registration.
        if (!isInEditMode()) {
            applyColors(context);
        }
    }

    public LiveSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            applyColors(context);
        }
    }

    private void applyColors(final Context context) {
        resources = context.getResources();

        // A theme change can flip isDarkMode, so the disabled and unchecked colors are rebuilt
        // here as well as the accent-based checked color.
        ColorNotifier.addListener(LivePreference.THEME.getKey(), this, new AccentChangeListener() {
            @Override
            public void onChanged(String name) {
                DrawableCompat.setTintList(getThumbDrawable(), getSwitchThumbColorStateList());
                DrawableCompat.setTintList(getTrackDrawable(), getSwitchTrackColorStateList());
            }
        });

        // Does the same re-tint as the theme listener, because the checked colors of both the
        // thumb and the track come from the accent.
        ColorNotifier.addListener(LivePreference.ACCENT.getKey(), this, new AccentChangeListener() {
            @Override
            public void onChanged(String name) {
                DrawableCompat.setTintList(getThumbDrawable(), getSwitchThumbColorStateList());
                DrawableCompat.setTintList(getTrackDrawable(), getSwitchTrackColorStateList());
            }
        });
    }

    public ColorStateList getSwitchThumbColorStateList() {
        // ColorStateList takes the first state spec that matches, so order matters: a disabled but
        // checked switch matches the first spec and gets the disabled color, an enabled checked
        // one fails the first spec and takes the accent from the second, and the empty spec
        // catches everything else.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        int disabled = resources.getColor(LiveColorPicker.isDarkMode() ? R.color.switch_thumb_disabled_dark : R.color.switch_thumb_disabled_light);
        int enabled = resources.getColor(LiveColorPicker.isDarkMode() ? R.color.switch_thumb_enabled_dark : R.color.switch_thumb_enabled_light);
        // The checked thumb uses the full accent color, with its alpha kept.
        int enabledChecked = LiveColorPicker.getAccentColor();
        int[] colors = new int[]{
                disabled,
                enabledChecked,
                enabled,
        };
        return new ColorStateList(states, colors);
    }

    public ColorStateList getSwitchTrackColorStateList() {
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        int disabled = resources.getColor(LiveColorPicker.isDarkMode() ? R.color.switch_track_disabled_dark : R.color.switch_track_disabled_light);
        int enabled = resources.getColor(LiveColorPicker.isDarkMode() ? R.color.switch_track_enabled_dark : R.color.switch_track_enabled_light);
        // The checked track reuses the accent's red, green and blue with an alpha of 77 out of
        // 255, about 30% opacity, so the track shows as a faint version of the thumb color.
        int enabledChecked = Color.argb(77, Color.red(LiveColorPicker.getAccentColor()), Color.green(LiveColorPicker.getAccentColor()), Color.blue(LiveColorPicker.getAccentColor()));
        int[] colors = new int[]{
                disabled,
                enabledChecked,
                enabled,
        };
        return new ColorStateList(states, colors);
    }
}
