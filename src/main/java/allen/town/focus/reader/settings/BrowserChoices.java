/*
 * Builds the parallel label and value arrays for a browser picker: index 0 is the in-app custom
 * tab option, and each browser found by CustomTabHelper follows. load must run before the static
 * arrays are read, and each call replaces both arrays.
 */
package allen.town.focus.reader.settings;

import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.customtabs.CustomTabHelper;

import android.content.Context;
import android.content.pm.ResolveInfo;

import java.util.List;

public class BrowserChoices {

    public static String chromeCustomKey = "use_chrome_custom";

    public static String[] labels;
    public static String[] values;

    public static void load(Context context) {
        final List<ResolveInfo> infos = CustomTabHelper.queryBrowsers(context);
        labels = new String[infos.size() + 1];
        values = new String[infos.size() + 1];
        labels[0] = context.getString(R.string.pref_internal_browser_summary);
        values[0] = chromeCustomKey;
        int i = 1;
        for (ResolveInfo info : infos) {
            labels[i] = info.activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
            // Each value is "package/activity" for one browser component, while index 0 holds
            // chromeCustomKey instead.
            values[i] = info.activityInfo.packageName+"/"+info.activityInfo.name;
            i++;
        }
    }

}
