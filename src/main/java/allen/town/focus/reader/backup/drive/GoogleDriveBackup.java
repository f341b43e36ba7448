package allen.town.focus.reader.backup.drive;

import allen.town.focus.reader.backup.BackupManager;

import android.accounts.Account;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Backups in the app's Drive data folder, through the Drive client authorized with the OAuth
 * access token kept in the default preferences, stored by connect after Google sign-in.
 */
public class GoogleDriveBackup {

    private static final String KEY_ACCESS_TOKEN = "google_drive_access_token";
    private static final String APP_DATA_FOLDER = "appDataFolder";

    public static boolean isConnected(Context context) {
        return getAccessToken(context) != null;
    }

    /**
     * Runs off the main thread: stores the access token to the app's Drive data folder of the
     * signed-in account.
     */
    public static void connect(Context context, Account account) throws IOException {
        String token = GoogleAuthUtil.getToken(context, account, "oauth2:" + DriveScopes.DRIVE_APPDATA);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_ACCESS_TOKEN, token).commit();
    }

    private static String getAccessToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_ACCESS_TOKEN, null);
    }

    /**
     * The API root is Drive's own unless the system property "focus.googledrive.url" names
     * another server.
     */
    private static Drive getDrive(Context context) {
        String token = getAccessToken(context);
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer " + token))
                .setRootUrl(System.getProperty("focus.googledrive.url", Drive.DEFAULT_ROOT_URL))
                .setApplicationName(context.getPackageName())
                .build();
    }

    public static void upload(Context context, java.io.File file) throws IOException {
        File metadata = new File()
                .setName(file.getName())
                .setParents(Collections.singletonList(APP_DATA_FOLDER));
        Drive.Files.Create create = getDrive(context).files().create(metadata, new FileContent("application/zip", file));
        // One multipart request (uploadType=multipart) rather than a resumable session.
        create.getMediaHttpUploader().setDirectUploadEnabled(true);
        create.setFields("id").execute();
    }

    /**
     * The backups in the data folder, newest first.
     */
    public static List<File> listBackups(Context context) throws IOException {
        List<File> files = getDrive(context).files().list()
                .setSpaces(APP_DATA_FOLDER)
                .setFields("files(id,name,modifiedTime)")
                .setOrderBy("modifiedTime desc")
                .setPageSize(100)
                .execute()
                .getFiles();
        List<File> backups = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (BackupManager.isBackupName(file.getName())) {
                    backups.add(file);
                }
            }
        }
        return backups;
    }

    public static void download(Context context, File file, java.io.File dest) throws IOException {
        try (OutputStream out = new FileOutputStream(dest)) {
            getDrive(context).files().get(file.getId()).executeMediaAndDownloadTo(out);
        }
    }
}
