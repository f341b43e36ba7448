package allen.town.focus.reader.util;

import allen.town.focus.reader.MyApp;

import android.content.res.Resources;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/**
 * Facts about the device's screen and system bars.
 */
public class DeviceUtils {

	/**
	 * Tablet-sized: the smallest screen side is at least 600dp.
	 */
	public static boolean isLargeScreen() {
		return MyApp.getInstance().getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * Whether the system draws a navigation bar (no hardware back/home keys).
	 */
	public static boolean hasNavigationBar() {
		Resources resources = MyApp.getInstance().getResources();
		int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
		if (id != 0) {
			return resources.getBoolean(id);
		}
		return !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
				|| !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
	}

	/**
	 * Whether content is drawn under a navigation bar (translucent bars exist from KitKat on), so
	 * bottom views need its height as padding.
	 */
	public static boolean hasTranslucentNavigationBar() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasNavigationBar();
	}
}
