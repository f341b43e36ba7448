/*
 * A dialog fragment for picking the app theme. Two grids show swatches for the light and dark
 * themes. Switches turn on auto night mode (with begin and end time rows) or following the system
 * dark setting, and another switch plus a button control a custom accent color. Every change is
 * written straight to the MyApp prefs. Tapping a swatch stores it as the light or dark theme when
 * either dark-mode switch is on; otherwise it sets the current theme and recreates the activities.
 * The two dark-mode switches exclude each other: checking one disables the other.
 */
package allen.town.focus.reader.ui.dialog;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.livecolor.LiveColorPicker;
import allen.town.focus.reader.settings.ReaderTheme;
import allen.town.focus.reader.ui.activity.ThemedActivity;
import allen.town.focus.reader.ui.adapter.InflatingBaseAdapter;
import allen.town.focus.reader.util.SdkVersion;
import allen.town.focus.reader.util.ThemeUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StyleRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;

import com.google.common.primitives.Ints;

import java.util.ArrayList;

public class ThemePickerDialog extends AppCompatDialogFragment {
	private View contentView;
	private GridView lightThemeGrid;
	private GridView darkThemeGrid;
	private SwitchCompat autoNightSwitch;
	private SwitchCompat followSystemSwitch;
	private AppCompatButton primaryColorButton;
	private SwitchCompat primaryColorSwitch;
	private LinearLayout beginDarkLayout;
	private LinearLayout endDarkLayout;
	private LinearLayout timePickerLayout;
	private TextView beginDarkText;
	private TextView endDarkText;
	private ImageView beginDarkIcon;
	private ImageView endDarkIcon;
	private LightThemeAdapter lightAdapter;
	private DarkThemeAdapter darkAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		contentView = LayoutInflater.from(getActivity())
				.inflate(R.layout.theme_picker_dialog, null);
		lightThemeGrid = contentView.findViewById(R.id.light_theme_list);
		darkThemeGrid = contentView.findViewById(R.id.dark_theme_list);
		autoNightSwitch = contentView.findViewById(R.id.auto_night_cb);
		followSystemSwitch = contentView.findViewById(R.id.follow_system_cb);
		beginDarkLayout = contentView.findViewById(R.id.begin_dark_l);
		endDarkLayout = contentView.findViewById(R.id.end_dark_l);
		beginDarkText = contentView.findViewById(R.id.begin_dark_tv);
		endDarkText = contentView.findViewById(R.id.end_dark_tv);
		timePickerLayout = contentView.findViewById(R.id.time_picker_l);
		primaryColorSwitch = contentView.findViewById(R.id.primary_color_cb);
		primaryColorButton = contentView.findViewById(R.id.primary_color_set_tv);
		beginDarkIcon = contentView.findViewById(R.id.begin_dark_iv);
		endDarkIcon = contentView.findViewById(R.id.end_dark_iv);
		// Tints the clock icons to match the theme's icon color.
		beginDarkIcon.setColorFilter(ThemeUtils.getIconColor(getActivity()));
		endDarkIcon.setColorFilter(ThemeUtils.getIconColor(getActivity()));

		// Both grids must be set up before applyAdapterFollowSystem is called, because that method
		// dereferences both adapters.
		setupLightGrid();
		setupDarkGrid();
		setupPrimaryColor();
		// The switches get their initial state before their listeners are attached, so loading the
		// prefs does not write them back or rerun the listener logic.
		boolean autoNight = MyApp.getPrefs(getContext()).autoSwitchDarkMode.getValue();
		autoNightSwitch.setChecked(autoNight);

		boolean isFollowingSystem = MyApp.getPrefs(getContext()).followSystemDarkSetting.getValue();
		followSystemSwitch.setChecked(isFollowingSystem);

		// Applies at open the same rule the listeners apply later: whichever dark-mode option is
		// on disables the other switch.
		if (isFollowingSystem) {
			autoNightSwitch.setEnabled(false);
		}
		if (autoNight) {
			followSystemSwitch.setEnabled(false);
		}

		// Either option puts both adapters into paired mode. In that mode taps set the light/dark
		// theme pair instead of the current theme, and the check marks follow that pair.
		applyAdapterFollowSystem(autoNight || isFollowingSystem);

		updateTimeViews(autoNight);

		beginDarkLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker opens with the stored start time; a picked time is saved and shown in
				// the row at once.
				DarkTimePickDialog.newInstance(R.string.auto_night_begin_tip, MyApp.getPrefs(getContext()).startDarkTime.getValue(), new DarkTimePickDialog.TimeListener() {
					@Override
					public void onTimeSelected(String time) {
						MyApp.getPrefs(getContext()).startDarkTime.setValue(time);
						beginDarkText.setText(time);
					}
				}).show(getFragmentManager(), null);
			}
		});

		endDarkLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DarkTimePickDialog.newInstance(R.string.auto_night_end_tip, MyApp.getPrefs(getContext()).endDarkTime.getValue(), new DarkTimePickDialog.TimeListener() {
					@Override
					public void onTimeSelected(String time) {
						MyApp.getPrefs(getContext()).endDarkTime.setValue(time);
						endDarkText.setText(time);
					}
				}).show(getFragmentManager(), null);
			}
		});

		// Checking auto night disables the follow-system switch, switches the adapters to paired
		// mode and shows the time rows; unchecking reverses all three.
		autoNightSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
			followSystemSwitch.setEnabled(!isChecked);
			applyAdapterFollowSystem(isChecked);
			updateTimeViews(isChecked);
			MyApp.getPrefs(getContext()).autoSwitchDarkMode.setValue(isChecked);
		});

		followSystemSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
			autoNightSwitch.setEnabled(!isChecked);
			applyAdapterFollowSystem(isChecked);
			// The time rows stay hidden here because this switch can only change while auto night
			// is off, since auto night disables it.
			updateTimeViews(false);
			MyApp.getPrefs(getContext()).followSystemDarkSetting.setValue(isChecked);
		});

		// There is only one button, and it just dismisses the dialog, because every setting has
		// already been saved when it changed.
		AlertDialog d = new AlertDialog.Builder(getActivity())
				.setView(contentView)
				.setNegativeButton(R.string.ok, (di, which) -> di.dismiss())
				.create();
		ButtonColorHelper.applyButtonColors(d);
		return d;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Adapter base for one swatch grid. Its items are built once from the subclass's style ids,
	 * and the followingSystem flag decides which theme pref the check mark is compared with.
	 */
	public abstract static class BaseThemeAdapter extends InflatingBaseAdapter<ThemeColors> {
		private final ThemeColors[] themeItems;
		private boolean followingSystem;

		public BaseThemeAdapter(Context context) {
			super(context);

			// Subclass overrides are called from this constructor. They work here because they
			// return constants and read no subclass fields.
			themeItems = buildThemeItems(context, getStyleIds(), isDarkTheme());
		}

		abstract boolean isDarkTheme();

		public boolean isFollowingSystem() {
			return followingSystem;
		}

		/**
		 * notifyDataSetChanged rebinds every visible cell, so the check marks move to the pref
		 * that matches the new mode.
		 */
		public void setFollowingSystem(boolean followingSystem) {
			this.followingSystem = followingSystem;
			notifyDataSetChanged();
		}

		abstract int[] getStyleIds();

		/**
		 * Resolves the theme colors from each style. The TypedArray indexes follow the attribute
		 * array order: 0 background, 2 accent, 3 primary. A missing attribute falls back to opaque
		 * red. Index 1 is not read; the text color is fixed at white for dark grids and black for
		 * light ones.
		 */
		private ThemeColors[] buildThemeItems(Context context, int[] styleIds, boolean isDarkTheme) {
			final int[] BACKGROUND_TEXT_ACCENT_PRIMARY = new int[]{
					R.attr.mainBackground, android.R.attr.textColorPrimary, R.attr.colorAccent,
					R.attr.colorPrimary
			};

			ThemeColors[] themes = new ThemeColors[styleIds.length];

			for (int i = 0; i < styleIds.length; i++) {
				final int styleId = styleIds[i];

				TypedArray a = context.obtainStyledAttributes(styleId, BACKGROUND_TEXT_ACCENT_PRIMARY);

				themes[i] = new ThemeColors(styleId, a.getColor(0, 0xFFFF0000),
						isDarkTheme ? 0xFFFFFFFF : 0xFF000000, a.getColor(2, 0xFFFF0000),
						a.getColor(3, 0xFFFF0000));

				// The TypedArray must be recycled after use, as required for arrays from
				// obtainStyledAttributes.
				a.recycle();
			}

			return themes;
		}

		@Override
		public View createView(LayoutInflater inflater, int position, ViewGroup parent) {
			return inflater.inflate(R.layout.list_item_theme_picker, parent, false);
		}

		@Override
		public void bindView(ThemeColors item, int position, View view) {
			// Draws the swatch as its background color inside a 3 px accent outline. A 100 px
			// corner radius turns a small square cell into a circle.
			GradientDrawable bgDrawable = new GradientDrawable();
			bgDrawable.setColor(item.backgroundColor);
			bgDrawable.setCornerRadius(100);
			bgDrawable.setStroke(3, item.accentColor);

			view.findViewById(R.id.background).setBackgroundDrawable(bgDrawable);

			ImageView icon = view.findViewById(R.id.icon);

			// Only show the theme icon on the theme that is selected

			if (!isFollowingSystem()) {
				// Compares style resources, so the matching swatch is found no matter where it
				// sits in the grid.
				if (MyApp.getPrefs(getContext()).currentTheme.getValue().getStyleRes(null) == item.styleRes) {
					icon.setVisibility(View.VISIBLE);
				} else {
					icon.setVisibility(View.GONE);
				}
			} else if (isDarkTheme()) {
				if (MyApp.getPrefs(getContext()).darkTheme.getValue().getStyleRes(null) == item.styleRes) {
					icon.setVisibility(View.VISIBLE);
				} else {
					icon.setVisibility(View.GONE);
				}
			} else {
				if (MyApp.getPrefs(getContext()).lightTheme.getValue().getStyleRes(null) == item.styleRes) {
					icon.setVisibility(View.VISIBLE);
				} else {
					icon.setVisibility(View.GONE);
				}
			}

			// The check icon takes the swatch's own accent color, which keeps it visible on that
			// background.
			icon.setColorFilter(item.accentColor, PorterDuff.Mode.SRC_IN);
		}

		@Override
		public ThemeColors getItem(int position) {
			return themeItems[position];
		}

		@Override
		public int getCount() {
			return themeItems.length;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	public static final class LightThemeAdapter extends BaseThemeAdapter {

		public LightThemeAdapter(Context context) {
			super(context);
		}

		@Override
		boolean isDarkTheme() {
			return false;
		}

		/**
		 * The two white-toolbar styles are listed only on API 23 and later, so positions shift by
		 * two on older devices. Taps resolve the theme from styleRes rather than from position, so
		 * the shift is harmless. The anonymous ArrayList subclass is turned into an int[] by
		 * Guava's Ints.toArray.
		 */
		@Override
		int[] getStyleIds() {
			return Ints.toArray(
					new ArrayList<Integer>() {{
						if (SdkVersion.isSdkAtLeast(23)) {
							add(R.style.AppTheme_Light_Toolbar_White);
							add(R.style.AppTheme_Light_Toolbar_White_Blue);
						}
						add(R.style.AppTheme_Light_Regular);
						add(R.style.AppTheme_Light_Sepia);
						add(R.style.AppTheme_Light_FFF7F2DF_Regular);
						add(R.style.AppTheme_Light_FFE5D7BD_Regular);
						add(R.style.AppTheme_Light_FFDCD3C4_Regular);
						add(R.style.AppTheme_Light_FFC8EDCC_Regular);
						add(R.style.AppTheme_Light_FFD9C8C1_Regular);
						add(R.style.AppTheme_Light_FFE2DBD1_Regular);
						add(R.style.AppTheme_Light_FFDCDFCE_Regular);
						add(R.style.AppTheme_Light_FFD1DFD2_Regular);
					}}
			);
		}
	}

	public static final class DarkThemeAdapter extends BaseThemeAdapter {

		public DarkThemeAdapter(Context context) {
			super(context);
		}

		@Override
		boolean isDarkTheme() {
			return true;
		}

		@Override
		int[] getStyleIds() {
			return new int[]{
					R.style.AppTheme_Dark_BLUE_Regular,
					R.style.AppTheme_Dark_Regular,
					R.style.AppTheme_Dark_Black,
					R.style.AppTheme_Dark_FFA4A4A4_Regular,
					R.style.AppTheme_Dark_181818_Regular,
					R.style.AppTheme_Dark_202125_Regular,
			};
		}
	}

	/**
	 * Immutable snapshot of the resolved colors for one theme style, built once per adapter.
	 */
	private static final class ThemeColors {
		final int styleRes;
		final int backgroundColor;
		final int textColor;
		final int accentColor;
		final int primaryColor;

		private ThemeColors(@StyleRes int styleRes, int backgroundColor, int textColor,
		                    int accentColor, int primaryColor) {
			this.styleRes = styleRes;
			this.backgroundColor = backgroundColor;
			this.textColor = textColor;
			this.accentColor = accentColor;
			this.primaryColor = primaryColor;
		}
	}

	/**
	 * The time texts are refreshed from prefs even when the rows are hidden, so they are current
	 * when shown again.
	 */
	private void updateTimeViews(boolean isVisible) {
		timePickerLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);

		beginDarkText.setText(MyApp.getPrefs(getContext()).startDarkTime.getValue());
		endDarkText.setText(MyApp.getPrefs(getContext()).endDarkTime.getValue());
	}

	private void applyAdapterFollowSystem(boolean isFollowingSystem) {
		lightAdapter.setFollowingSystem(isFollowingSystem);
		darkAdapter.setFollowingSystem(isFollowingSystem);
	}

	/**
	 * The switch and the button visibility are set from the pref before the listener is attached.
	 * Unchecking saves false and recreates all activities. Checking saves true first, then
	 * recreates only if the purchase check passes and the stored custom color differs from
	 * LiveColorPicker.defaultColor.
	 */
	private void setupPrimaryColor() {
		if (MyApp.getPrefs(getContext()).useCustomAccentColor.getValue()) {
			primaryColorButton.setVisibility(View.VISIBLE);
			primaryColorSwitch.setChecked(true);
		} else {
			primaryColorSwitch.setChecked(false);
			primaryColorButton.setVisibility(View.GONE);
		}

		primaryColorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				primaryColorButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				MyApp.getPrefs(getContext()).useCustomAccentColor.setValue(isChecked);
				if (!isChecked) {
					((ThemedActivity) getActivity()).recreateAll();
				} else {
					if (!MyApp.getInstance().isPurchase(getContext(), true)) {
						return;
					}

					if (MyApp.getPrefs(getContext()).customColor.getValue() != LiveColorPicker.defaultColor) {
						((ThemedActivity) getActivity()).recreateAll();
					}
				}
			}
		});

		primaryColorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opening the color picker also requires the purchase check. The picker starts
				// from the current primary color shown over the main background color.
				if (!MyApp.getInstance().isPurchase(getContext(), true)) {
					return;
				}

				LiveColorPicker.showColorPicker(getActivity(), ThemeUtils.getPrimaryColor(getContext()), ThemeUtils.getAttrColor(getContext(), R.attr.mainBackground), new LiveColorPicker.ColorSelectedListener() {
					@Override
					public void onColorSelected(int color) {
					}
				});
			}
		});
	}

	private void setupDarkGrid() {
		darkAdapter = new DarkThemeAdapter(getActivity());
		darkThemeGrid.setAdapter(darkAdapter);
		// Each grid gets its own listener instance, but one class serves both; it tells them apart
		// by the adapter type.
		darkThemeGrid.setOnItemClickListener(new ThemeItemClickListener());
	}

	private void setupLightGrid() {
		lightAdapter = new LightThemeAdapter(getActivity());
		lightThemeGrid.setAdapter(lightAdapter);
		lightThemeGrid.setOnItemClickListener(new ThemeItemClickListener());
	}

	/**
	 * Themes with custom colors go through the purchase check first. In paired mode the tap sets
	 * the light or dark pref to match the grid and refreshes only that grid's check marks.
	 * Otherwise it sets the current theme and recreates all activities so the theme takes effect.
	 */
	private class ThemeItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
			BaseThemeAdapter adapter = (BaseThemeAdapter) adapterView.getAdapter();
			ReaderTheme theme = ReaderTheme.fromStyle(adapter.getItem(position).styleRes);
			if (theme.customColors) {
				if (!MyApp.getInstance().isPurchase(getContext(), true)) {
					return;
				}
			}

			if (adapter.isFollowingSystem()) {
				if (adapter instanceof LightThemeAdapter) {
					MyApp.getPrefs(getActivity()).lightTheme.setValue(theme);
				} else {
					MyApp.getPrefs(getActivity()).darkTheme.setValue(theme);
				}

				adapter.notifyDataSetChanged();
			} else {
				MyApp.getPrefs(getActivity()).currentTheme.setValue(theme);
				((ThemedActivity) getActivity()).recreateAll();
			}
		}
	}
}
