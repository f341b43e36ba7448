/*
 * Opens links in the browser chosen in preferences. openUrl reads that choice and defaults to the
 * Custom Tab key. With that key it tries a themed Custom Tab and falls back to the system handler
 * through Intents. Any other value is treated as a package/activity component to launch directly,
 * with the same fallback when that activity is missing. queryBrowsers lists the activities that
 * can view an https page.
 */
package allen.town.focus.reader.ui.customtabs;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.settings.BrowserChoices;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus.reader.util.Intents;
import allen.town.focus_common.util.Logger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.List;

public class CustomTabHelper {
    public static List<ResolveInfo> queryBrowsers(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.android.com/"));
        // MATCH_ALL returns every matching activity, not only those marked as default.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
    }

    private static boolean tryCustomTab(Activity context, String urlString) {
        Uri url = Uri.parse(urlString);
        // Built without a session; the toolbar takes the theme's primary color, gains a share
        // item, shows the page title and hides the URL bar while scrolling.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(null)
                .setToolbarColor(ThemeUtils.getAttrColor(context, R.attr.colorPrimary))
                .addDefaultShareMenuItem()
                .setShowTitle(true)
                .enableUrlBarHiding()
                .build();

        return launchCustomTab(context, customTabsIntent, url);
    }

    private static void openUrlExternally(Context context, String url) {
        Intents.launchUrl(context, url);
    }

    public static void openWithBrowserComponent(Activity context, String url, String componentKey) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // componentKey has the form "package/activityClass"
            String[] componentNames = componentKey.split("/");
            // A key with no slash throws here and reaches the generic catch, which only logs it.
            intent.setClassName(componentNames[0], componentNames[1]);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUrlExternally(context, url);
        } catch (Exception e) {
            Logger.debug(e, "openAppointedBrowser");
        }
    }

    private static boolean launchCustomTab(final Activity context, final CustomTabsIntent customTabsIntent, Uri uri) {
        // Any launch failure is reported as false, so openUrl can fall back to the external
        // handler.
        try {
            customTabsIntent.launchUrl(context, uri);
            return true;
        } catch (Exception e) {
            Logger.debug(e, "openCustomTab");
            return false;
        }
    }

    public static void openUrl(Activity activity, String url) {
        String browserChoice = MyApp.getPrefs(activity).getStringPref(activity, activity.getString(R.string.pref_use_browser_key), BrowserChoices.chromeCustomKey);

        if (BrowserChoices.chromeCustomKey.equals(browserChoice)) {
            if (!tryCustomTab(activity, url)) {
                openUrlExternally(activity, url);
            }
        } else {
            openWithBrowserComponent(activity, url, browserChoice);
        }
    }
}
