/*
 * Stores the version code from an upgrade response as the last checked app version, then shows the
 * upgrade tip as a snackbar.
 */
package allen.town.focus.reader;

import allen.town.focus.reader.util.UiHelper;
import allen.town.focus_common.http.bean.LeanUpgradeBean;

import android.content.Context;

public class UpgradeHelper {
	public static void handleUpgrade(Context context, LeanUpgradeBean data) {
		MyApp.getPrefs(context).feedPreferences.setLastCheckedAppVersion(data.getVersion_code());
		UiHelper.showSnack(context, R.string.upgrade_tip, 0);
	}

	public static void checkForUpgrade(Context context) {
	}
}
