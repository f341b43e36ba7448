/*
 * A radio button tinted like LiveCheckBox. It listens to ColorNotifier for both the accent and the
 * theme preference keys, and on each notification it rebuilds a ColorStateList from the current
 * dark-mode flag and accent color and sets it as the button tint. The resources object saved in
 * initAccentListeners supplies the theme colors.
 */
package allen.town.focus.reader.livecolor.view;

import allen.town.focus.reader.R;
import allen.town.focus.reader.livecolor.AccentChangeListener;
import allen.town.focus.reader.livecolor.ColorNotifier;
import allen.town.focus.reader.livecolor.LiveColorPicker;
import allen.town.focus.reader.livecolor.LivePreference;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

public class LiveRadioButton extends AppCompatRadioButton {

    /**
     * Assigned in initAccentListeners, which every constructor calls, so it is set before any
     * notification uses it.
     */
    private Resources resources;

    public LiveRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAccentListeners(context);
    }

    public LiveRadioButton(Context context) {
        super(context);
        initAccentListeners(context);
    }

    public LiveRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAccentListeners(context);
    }

    private void initAccentListeners(Context context) {
        resources = context.getResources();

        ColorNotifier.addListener(LivePreference.ACCENT.getKey(), this, new AccentChangeListener() {
            @Override
            public void onChanged(String accentColor) {
                // Rebuilt on each call so the tint reflects the accent and theme at that moment.
                setButtonTintList(getSwitchThumbColorStateList());
            }
        });

        ColorNotifier.addListener(LivePreference.THEME.getKey(), this, new AccentChangeListener() {
            @Override
            public void onChanged(String themePref) {
                setButtonTintList(getSwitchThumbColorStateList());
            }
        });
    }

    public ColorStateList getSwitchThumbColorStateList() {
        // Entries are matched in order. Disabled wins first, so a disabled checked button gets the
        // disabled color. Checked and enabled gets the accent color. Everything else gets the
        // enabled color.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        // isDarkMode() picks the dark or light resource for both the disabled and the unchecked
        // colors.
        int disabled = resources.getColor(LiveColorPicker.isDarkMode() ? R.color.checkbox_button_disabled_dark : R.color.checkbox_button_disabled_light);
        int enabled = resources.getColor(LiveColorPicker.isDarkMode() ? R.color.checkbox_button_enabled_dark : R.color.checkbox_button_enabled_light);
        int[] colors = new int[]{
                disabled,
                LiveColorPicker.getAccentColor(),
                enabled};
        return new ColorStateList(states, colors);
    }
}
