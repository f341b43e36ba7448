package allen.town.focus.reader.livecolor.view;

import allen.town.focus.reader.R;
import allen.town.focus.reader.livecolor.LiveColorBinder;
import allen.town.focus.reader.livecolor.LiveColorListener;
import allen.town.focus.reader.livecolor.LiveColors;
import allen.town.focus.reader.livecolor.LivePreference;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class LiveSwitch extends SwitchCompat {
    private Resources resources;

    public LiveSwitch(Context context) {
        super(context);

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

        LiveColorBinder.bind(LivePreference.THEME.getKey(), this, new LiveColorListener() {
            @Override
            public void onChanged(String name) {
                DrawableCompat.setTintList(getThumbDrawable(), getSwitchThumbColorStateList());
                DrawableCompat.setTintList(getTrackDrawable(), getSwitchTrackColorStateList());
            }
        });

        LiveColorBinder.bind(LivePreference.ACCENT.getKey(), this, new LiveColorListener() {
            @Override
            public void onChanged(String name) {
                DrawableCompat.setTintList(getThumbDrawable(), getSwitchThumbColorStateList());
                DrawableCompat.setTintList(getTrackDrawable(), getSwitchTrackColorStateList());
            }
        });
    }

    public ColorStateList getSwitchThumbColorStateList() {
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        int disabled = resources.getColor(LiveColors.isDark() ? R.color.switch_thumb_disabled_dark : R.color.switch_thumb_disabled_light);
        int enabled = resources.getColor(LiveColors.isDark() ? R.color.switch_thumb_enabled_dark : R.color.switch_thumb_enabled_light);
        int enabledChecked = LiveColors.getAccentColor();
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
        int disabled = resources.getColor(LiveColors.isDark() ? R.color.switch_track_disabled_dark : R.color.switch_track_disabled_light);
        int enabled = resources.getColor(LiveColors.isDark() ? R.color.switch_track_enabled_dark : R.color.switch_track_enabled_light);
        int enabledChecked = Color.argb(77, Color.red(LiveColors.getAccentColor()), Color.green(LiveColors.getAccentColor()), Color.blue(LiveColors.getAccentColor()));
        int[] colors = new int[]{
                disabled,
                enabledChecked,
                enabled,
        };
        return new ColorStateList(states, colors);
    }
}
