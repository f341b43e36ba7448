/*
 * Starts activities for opening links and sharing. URLs open either directly through ACTION_VIEW
 * or through a chooser built from PackageManager results that leaves out apps whose package name
 * contains a browserPackages keyword. Share methods wrap ACTION_SEND intents in the system
 * chooser. launchUrl and openUrlWithChooser go through startActivitySafely, which turns a failed
 * launch into false, while the share methods call startActivity directly.
 */
package allen.town.focus.reader.util;

import allen.town.focus.reader.R;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus_common.util.Logger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Intents {
    /**
     * Substrings tested against lowercased package names; a package containing any of them is left
     * out of the custom chooser.
     */
    private static ArrayList<String> browserPackages = new ArrayList<String>() {{
        add("webview");
        add("browser");
        add("mozilla");
        add("opera");
        add("brave");
        add("edge");
        add("com.flynx");
        add("com.olegsheremet.articlereader");
        add("com.cloudmosa.puffinFree");
        add("com.microsoft.emmx");
        add("mobi.mgeek.TunnyBrowser");
        add("ucturbo");
        add("com.UCMobile.intl");
    }};

    /**
     * Null or empty on either side never matches; only the package name is lowercased before the
     * substring test.
     */
    private static boolean isPackageMatch(String packageName, String keyword) {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(keyword)) {
            return false;
        }
        return packageName.toLowerCase().contains(keyword);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the application;
     * a parse error or missing handler yields false instead of throwing.
     */
    public static boolean launchUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return startActivitySafely(context, intent);
        } catch (Exception e) {
            Logger.error(e, "launchUrl");
            return false;
        }
    }

    /**
     * 指定浏览器打开
     */
    public static final void openUrlWithChooser(Context context, String url) {
        // The boolean from startActivitySafely is dropped, so a failed launch leaves only a log
        // line.
        startActivitySafely(context, createBrowserChooser(context, url));
    }

    /**
     * Returns null only when urlstr is null.
     */
    private static final Intent createBrowserChooser(Context context, String urlstr) {

        if (null != urlstr) {
            PackageManager pm = context.getPackageManager();

            Intent pendingIntent = null;
            // 用Intent去browse指定URL，浏览器可以匹配的所有应用
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlstr));

            Intent chooser = Intent.createChooser(intent, context.getString(R.string.open_url_in, urlstr));

            // 获取此Intent所有可响应的APP，如果个数大于0，需要用户选择
            int chooserFlags = 0;
            List<ResolveInfo> matches;

            // Every activity that can view the URL, browsers included, is listed here before the
            // filter below.
            matches = pm.queryIntentActivities(intent, chooserFlags);

            // we need to rebuild the chooser intents in case we need to exclude the client
            ArrayList<LabeledIntent> chooserList = new ArrayList<LabeledIntent>();

            for (int i = 0, y = matches.size(); i < y; i++) {
                ResolveInfo resolve = matches.get(i);
                String packName = resolve.activityInfo.packageName;

                boolean matched = false;
                for (String bundleName : browserPackages) {
                    if (isPackageMatch(packName, bundleName)) {
                        matched = true;
                        break;
                    }
                }
                // only apps that match none of the keywords are offered
                if (!matched) {
                    Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlstr));
                    newIntent.setComponent(new ComponentName(packName, resolve.activityInfo.name));
                    chooserList.add(
                            new LabeledIntent(
                                    newIntent,
                                    packName,
                                    resolve.loadLabel(pm),
                                    resolve.icon
                            )
                    );
                }
            }

            // The chooser takes one target intent plus EXTRA_INITIAL_INTENTS, so the first
            // remaining app becomes the target and the rest go in as extras. Example: three
            // non-browser matches give one target and two initial intents.
            if (chooserList.size() > 0) {
                pendingIntent = chooserList.remove(0);

                // recreate the chooser with our new options list
                pendingIntent = Intent.createChooser(pendingIntent, context.getString(R.string.open_url_in, urlstr));
                pendingIntent.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS,
                        chooserList.toArray(new Parcelable[0])
                );

                return pendingIntent;
            } else {
                // When every handler was filtered out, the unfiltered system chooser is used, so
                // browsers still appear.
                return chooser;
            }
        }

        return null;
    }

    /**
     * 系统分享
     */
    public static void shareEntry(Context context, FeedEntry entry) {
        String shareTitle = "";
        // Preference order: full text (fullText, else content, else title) followed by the URL;
        // else "url | title"; else "title | url"; else the URL alone.
        if (Prefs.isShareContentDefault(context)) {
            shareTitle = !TextUtils.isEmpty(entry.fullText()) ? entry.fullText() : !TextUtils.isEmpty(entry.content()) ? entry.content() : entry.title();
            shareTitle = shareTitle + "  " + entry.url();
        } else {
            if (Prefs.isShareContentUrlAndTitle(context)) {
                shareTitle = entry.url() + " | " + entry.title();
            } else {
                if (Prefs.isShareContentTitleAndUrl(context)) {
                    shareTitle = entry.title() + " | " + entry.url();
                } else {
                    shareTitle = entry.url();
                }
            }
        }


        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        if (!TextUtils.isEmpty(shareTitle)) {
            // Html.fromHtml flattens HTML content to plain text for the share sheet.
            share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareTitle).toString());
        }
        if (!TextUtils.isEmpty(entry.title())) {
            share.putExtra(Intent.EXTRA_TITLE, entry.title());
        }


        context.startActivity(Intent.createChooser(share, context.getString(R.string.share)));
    }

    public static void shareText(Context context, String text, String subject) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        // text is added even when null or empty; only the title extra is conditional.
        share.putExtra(Intent.EXTRA_TEXT, text);
        if (!TextUtils.isEmpty(subject)) {
            share.putExtra(Intent.EXTRA_TITLE, subject);
        }


        context.startActivity(Intent.createChooser(share, context.getString(R.string.share)));
    }


    public static void shareUri(Context context, @NonNull Uri uri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("text/*");

        context.startActivity(Intent.createChooser(shareIntent, ""));
    }

    public static void shareFile(Context context, @NonNull String path) {
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // under a path it exposes, otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, "allen.town.file_provider", new File(path));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("text/*");

        context.startActivity(Intent.createChooser(shareIntent, ""));
    }

    /**
     * a safe method to start an activity, prevent from starting error: cant find the corresponding activity in specified dstActivity
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        // Any exception, including ActivityNotFoundException when nothing handles the intent,
        // becomes false.
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {

            Logger.warn("not found activity to handle");
            return false;

        }
    }
}
