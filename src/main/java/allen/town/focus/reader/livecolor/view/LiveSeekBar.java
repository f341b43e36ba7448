/*
 * A SeekBar that tints its progress track and thumb with the accent color. On accent or theme
 * notifications from ColorNotifier it calls applyTint, which builds a two-entry ColorStateList and
 * sets it on both drawables. applyTint and createTintList are static, so any SeekBar can be tinted
 * the same way.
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
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.graphics.drawable.DrawableCompat;

public class LiveSeekBar extends AppCompatSeekBar {

	/**
	 * Assigned once in initAccentListeners. The listeners pass it to applyTint.
	 */
	public Resources resources;
	
	public LiveSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAccentListeners(context);
	}

    public LiveSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
		initAccentListeners(context);
	}

	public LiveSeekBar(Context context) {
		super(context);
		initAccentListeners(context);
	}

	private void initAccentListeners(Context context) {
		resources = context.getResources();

        ColorNotifier.addListener(LivePreference.ACCENT.getKey(), this, new AccentChangeListener() {
            @Override
            public void onChanged(String accentColor) {
                applyTint(LiveSeekBar.this, resources);
            }
        });

        ColorNotifier.addListener(LivePreference.THEME.getKey(), this, new AccentChangeListener() {
            @Override
            public void onChanged(String accentColor) {
                applyTint(LiveSeekBar.this, resources);
            }
        });
	}
	
	private static ColorStateList createTintList(Resources resources) {
		// Two entries matched in order: a disabled bar gets the dark or light disabled track
		// color, and every other state gets the accent color.
		int[][] states = new int[][]{
				new int[]{-android.R.attr.state_enabled},
				new int[]{}
		};
		
		int colors[] = new int[]{
				resources.getColor(LiveColorPicker.isDarkMode() ? 
						R.color.switch_track_disabled_dark : R.color.switch_track_disabled_light),
				LiveColorPicker.getAccentColor()
		};
		
		return new ColorStateList(states, colors);
	}

	public static void applyTint(SeekBar seekBar, Resources resources) {
		// createTintList is called once for each drawable, so the progress drawable and the thumb
		// each get their own list. Both are rebuilt from the current accent and theme on every
		// call.
		DrawableCompat.setTintList(seekBar.getProgressDrawable(), createTintList(resources));
		DrawableCompat.setTintList(seekBar.getThumb(), createTintList(resources));
	}
}
