/*
 * Stores, finds and fetches backup zips in a WebDAV folder over OkHttp. fromPrefs builds a client
 * from the URL, user and password saved by saveConfig, turning the URL into a folder URL. Every
 * request goes through newRequest, which adds Basic authorization when a user is set, and its
 * reply through check, which turns an unsuccessful status into an IOException. upload and download
 * address a file by resolving its name against the folder. findNewestBackup lists the folder with
 * PROPFIND and keeps the greatest backup name.
 */
package allen.town.focus.reader.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Backups on a WebDAV server: the zip files lie in the folder the configured URL names. The
 * server URL, user and password are kept in the default preferences.
 */
public class WebDavClient {

    private static final String KEY_URL = "webdav_url";
    private static final String KEY_USER = "webdav_user";
    private static final String KEY_PASSWORD = "webdav_password";

    private final OkHttpClient client = new OkHttpClient();
    private final HttpUrl folder;
    private final String authorization;

    public WebDavClient(HttpUrl folder, String user, String password) {
        this.folder = folder;
        // With an empty user no Authorization header is sent; a null password is sent as empty.
        this.authorization = TextUtils.isEmpty(user) ? null : Credentials.basic(user, password == null ? "" : password);
    }

    /**
     * The client for the stored settings, or null when no valid server URL is stored.
     */
    public static WebDavClient fromPrefs(Context context) {
        String url = getUrl(context);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // A trailing slash makes the file names resolve inside the folder.
        HttpUrl folder = HttpUrl.parse(url.endsWith("/") ? url : url + "/");
        // HttpUrl.parse returns null for text it cannot read as an http or https URL, and then no
        // client is made.
        return folder == null ? null : new WebDavClient(folder, getUser(context), getPassword(context));
    }

    public static String getUrl(Context context) {
        return prefs(context).getString(KEY_URL, "");
    }

    public static String getUser(Context context) {
        return prefs(context).getString(KEY_USER, "");
    }

    public static String getPassword(Context context) {
        return prefs(context).getString(KEY_PASSWORD, "");
    }

    public static void saveConfig(Context context, String url, String user, String password) {
        // apply writes to disk asynchronously; the new values can be read through the preferences
        // right away.
        prefs(context).edit().putString(KEY_URL, url).putString(KEY_USER, user).putString(KEY_PASSWORD, password).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * HTTP PUT of the file into the folder under its own name.
     */
    public void upload(File file) throws IOException {
        Request request = newRequest(folder.resolve(file.getName()))
                .put(RequestBody.create(file, MediaType.get("application/zip")))
                .build();
        try (Response response = client.newCall(request).execute()) {
            check(response);
        }
    }

    /**
     * The name of the newest backup in the folder (the names sort by date), from a PROPFIND of
     * depth 1; null when there is none.
     */
    public String findNewestBackup() throws IOException {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:getlastmodified/></d:prop></d:propfind>";
        Request request = newRequest(folder)
                .header("Depth", "1")
                .method("PROPFIND", RequestBody.create(body, MediaType.get("application/xml; charset=utf-8")))
                .build();
        String newest = null;
        try (Response response = client.newCall(request).execute()) {
            check(response);
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing on, getName returns the local name, so href matches
            // whatever prefix the server gives the DAV namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(response.body().byteStream(), null);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "href".equals(parser.getName())) {
                    // An href may be an absolute path or a full URL, and resolving against the
                    // folder handles both. The folder's own href ends in a slash, which gives an
                    // empty last segment that isBackupName rejects.
                    HttpUrl url = folder.resolve(parser.nextText().trim());
                    if (url == null) {
                        continue;
                    }
                    List<String> segments = url.pathSegments();
                    String name = segments.get(segments.size() - 1);
                    // The greatest name wins, which is the newest date, as in listLocalBackups.
                    if (BackupManager.isBackupName(name) && (newest == null || name.compareTo(newest) > 0)) {
                        newest = name;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException("Unreadable PROPFIND answer", e);
        }
        return newest;
    }

    /**
     * HTTP GET of the named file of the folder into dest.
     */
    public void download(String name, File dest) throws IOException {
        Request request = newRequest(folder.resolve(name)).get().build();
        try (Response response = client.newCall(request).execute()) {
            check(response);
            // dest is created or truncated only after check passes, so a failed request leaves an
            // existing file untouched.
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        }
    }

    private Request.Builder newRequest(HttpUrl url) {
        Request.Builder builder = new Request.Builder().url(url);
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        return builder;
    }

    private static void check(Response response) throws IOException {
        if (!response.isSuccessful()) {
            // The message names the method, the URL and the status code, for example "WebDAV PUT
            // <url>: HTTP 401".
            throw new IOException("WebDAV " + response.request().method() + " " + response.request().url() + ": HTTP " + response.code());
        }
    }
}
