/*
 * Keeps backup zip files in the signed-in user's OneDrive app folder through the Microsoft Graph
 * REST API. saveAccessToken stores the token in the default shared preferences, and execute reads
 * it back on every request, so it must be saved before upload, findNewestBackup or download run.
 * Each of those three builds a request on url and sends it through execute, which adds the bearer
 * header and turns any unsuccessful reply into an IOException. The calls are synchronous and block
 * the calling thread.
 */
package allen.town.focus.reader.backup.onedrive;

import allen.town.focus.reader.backup.BackupManager;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Backups in the app's OneDrive folder (Microsoft Graph "special/approot"), authorized with the
 * access token from the Microsoft sign-in kept in the default preferences.
 */
public class OneDriveBackup {

    public static final String[] SCOPES = {"Files.ReadWrite.AppFolder"};
    private static final String KEY_ACCESS_TOKEN = "one_drive_access_token";

    /**
     * One client serves every call, so all requests share its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static boolean isConnected(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_ACCESS_TOKEN, null) != null;
    }

    public static void saveAccessToken(Context context, String token) {
        // commit writes synchronously, so the token is on disk by the time this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_ACCESS_TOKEN, token).commit();
    }

    /**
     * The app folder's address on Graph, or on the server the system property "focus.onedrive.url"
     * names, plus path.
     */
    private static HttpUrl url(String path) {
        // For example, path ":/a.zip:/content" gives
        // ".../me/drive/special/approot:/a.zip:/content". HttpUrl.get throws
        // IllegalArgumentException if the result is not a valid http or https URL.
        return HttpUrl.get(System.getProperty("focus.onedrive.url", "https://graph.microsoft.com/v1.0")
                + "/me/drive/special/approot" + path);
    }

    private static Response execute(Context context, Request.Builder request) throws IOException {
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_ACCESS_TOKEN, null);
        Response response = client.newCall(request.header("Authorization", "Bearer " + token).build()).execute();
        if (!response.isSuccessful()) {
            // Failed responses are closed here, so callers only receive successful ones and must
            // close those themselves.
            response.close();
            throw new IOException("OneDrive " + response.request().method() + " " + response.request().url() + ": HTTP " + response.code());
        }
        return response;
    }

    public static void upload(Context context, File file) throws IOException {
        // The whole file goes as one PUT body, and the reply is closed without being read.
        execute(context, new Request.Builder().url(url(":/" + file.getName() + ":/content"))
                .put(RequestBody.create(file, MediaType.get("application/zip")))).close();
    }

    /**
     * The name of the newest backup in the app folder (the names sort by date), or null.
     */
    public static String findNewestBackup(Context context) throws IOException {
        String newest = null;
        HttpUrl next = url("/children");
        while (next != null) {
            try (Response response = execute(context, new Request.Builder().url(next))) {
                JsonObject page = JsonParser.parseString(response.body().string()).getAsJsonObject();
                for (JsonElement item : page.getAsJsonArray("value")) {
                    String name = item.getAsJsonObject().get("name").getAsString();
                    // compareTo is ordinal, so of "b1" and "a9" the name "b1" wins. Names
                    // BackupManager rejects never become the result.
                    if (BackupManager.isBackupName(name) && (newest == null || name.compareTo(newest) > 0)) {
                        newest = name;
                    }
                }
                // Graph splits the listing into pages. The next-page link is an absolute URL, so
                // it is used as given, and the loop ends on the first page that has none.
                next = page.has("@odata.nextLink") ? HttpUrl.get(page.get("@odata.nextLink").getAsString()) : null;
            }
        }
        return newest;
    }

    public static void download(Context context, String name, File dest) throws IOException {
        try (Response response = execute(context, new Request.Builder().url(url(":/" + name + ":/content")));
             InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(dest)) {
            // Copies in 8 KB chunks. FileOutputStream creates dest, or truncates it if it exists.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
