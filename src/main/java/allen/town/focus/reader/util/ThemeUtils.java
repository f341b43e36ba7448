package allen.town.focus.reader.util;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.settings.ReaderTheme;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Locale;

/**
 * Colours of the current theme and the choice of theme (day/night switching, pro themes).
 */
public class ThemeUtils {

	/**
	 * The colour an attribute of the context's theme points at, whether it holds a colour or a
	 * colour resource.
	 */
	public static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return Color.TRANSPARENT;
		}
		if (value.resourceId != 0) {
			return ContextCompat.getColor(context, value.resourceId);
		}
		return value.data;
	}

	/**
	 * The resource id an attribute of the context's theme points at, 0 when it points at none.
	 */
	public static int getAttrResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	public static int getColor(Context context, int colorRes) {
		return ContextCompat.getColor(context, colorRes);
	}

	/**
	 * The user's own accent colour when it is switched on, otherwise the theme's accent.
	 */
	public static int getAccentColor(Context context) {
		Prefs prefs = MyApp.getPrefs(context);
		if (prefs.useCustomAccentColor.getValue()) {
			return prefs.customColor.getValue();
		}
		return getAttrColor(context, R.attr.colorAccent);
	}

	public static int getPrimaryColor(Context context) {
		return getAttrColor(context, R.attr.colorPrimary);
	}

	public static int getBackgroundColor(Context context) {
		return getAttrColor(context, android.R.attr.colorBackground);
	}

	public static int getIconColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorSecondary);
	}

	/**
	 * A colour as CSS, with its alpha: rgba(r,g,b,a).
	 */
	public static String toCssColor(int color) {
		return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)", Color.red(color), Color.green(color),
				Color.blue(color), Color.alpha(color) / 255f);
	}

	public static void tintIcon(ImageView view) {
		view.setColorFilter(getAccentColor(view.getContext()), PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The themes with their own colours are the pro ones.
	 */
	public static boolean isProTheme(ReaderTheme theme) {
		return theme.customColors;
	}

	public static boolean shouldChangeTheme(ReaderTheme theme, Context context) {
		return resolveTheme(theme, context) != theme;
	}

	/**
	 * The theme to show now: the saved dark or light theme when the system setting or the dark
	 * time window asks for the other brightness, and the default theme of the same brightness in
	 * place of a pro theme for a user without pro.
	 */
	public static ReaderTheme resolveTheme(ReaderTheme theme, Context context) {
		Prefs prefs = MyApp.getPrefs(context);
		ReaderTheme target = theme;
		Boolean wantDark = null;
		if (prefs.followSystemDarkSetting.getValue()) {
			int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			wantDark = nightMode == Configuration.UI_MODE_NIGHT_YES;
		} else if (prefs.autoSwitchDarkMode.getValue()) {
			wantDark = isInDarkTime(prefs.startDarkTime.getValue(), prefs.endDarkTime.getValue());
		}
		if (wantDark != null && wantDark != theme.isDark()) {
			target = wantDark ? prefs.darkTheme.getValue() : prefs.lightTheme.getValue();
		}
		if (isProTheme(target) && !MyApp.getInstance().isPurchase(null, false)) {
			target = target.isDark() ? ReaderTheme.Dark_BLUE_Regular : ReaderTheme.LIGHT_REGULAR;
		}
		return target;
	}

	/**
	 * Whether now falls in the window from start to end ("HH:mm"); a window whose start is later
	 * than its end crosses midnight.
	 */
	private static boolean isInDarkTime(String start, String end) {
		int startMinutes = toMinutes(start);
		int endMinutes = toMinutes(end);
		Calendar now = Calendar.getInstance();
		int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		if (startMinutes <= endMinutes) {
			return nowMinutes >= startMinutes && nowMinutes < endMinutes;
		}
		return nowMinutes >= startMinutes || nowMinutes < endMinutes;
	}

	private static int toMinutes(String time) {
		String[] parts = time.split(":");
		return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
	}
}
