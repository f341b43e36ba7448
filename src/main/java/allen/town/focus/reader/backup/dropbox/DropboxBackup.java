package allen.town.focus.reader.backup.dropbox;

import allen.town.focus.reader.backup.BackupManager;
import allen.town.focus.reader.settings.Prefs;

import android.content.Context;
import android.net.Uri;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxPKCEWebAuth;
import com.dropbox.core.DbxSessionStore;
import com.dropbox.core.DbxWebAuth;
import com.dropbox.core.TokenAccessType;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Backups in the Dropbox app folder, through the client built from the access token or
 * credential stored in Prefs.
 */
public class DropboxBackup {

    private static final String APP_KEY_PLACEHOLDER = "YOUR_DROPBOX_APP_KEY";

    /**
     * The Dropbox app key, from the system property "focus.dropbox.appkey".
     */
    private static String getAppKey() {
        return System.getProperty("focus.dropbox.appkey", APP_KEY_PLACEHOLDER);
    }

    public static boolean hasAppKey() {
        return !APP_KEY_PLACEHOLDER.equals(getAppKey());
    }

    public static boolean isConnected(Context context) {
        return Prefs.getDropboxCredential(context) != null || Prefs.getDropboxAccessToken(context) != null;
    }

    /**
     * Where Dropbox's OAuth page sends the browser back, with the code: DriveBackupActivity.
     */
    public static final String REDIRECT_URI = "allentown://dropboxauth";

    /**
     * The PKCE flow of the last getAuthorizeUrl (it holds the code verifier) and its state.
     */
    private static DbxPKCEWebAuth webAuth;
    private static final DbxSessionStore sessionStore = new DbxSessionStore() {
        private String state;

        @Override
        public String get() {
            return state;
        }

        @Override
        public void set(String value) {
            state = value;
        }

        @Override
        public void clear() {
            state = null;
        }
    };

    /**
     * Dropbox's OAuth page (PKCE), on the server "focus.dropbox.url" names if it names one.
     */
    public static String getAuthorizeUrl() {
        webAuth = new DbxPKCEWebAuth(DropboxClient.getClient(), new DbxAppInfo(getAppKey()));
        return DropboxClient.toServer(HttpUrl.get(webAuth.authorize(DbxWebAuth.newRequestBuilder()
                .withRedirectUri(REDIRECT_URI, sessionStore)
                .withTokenAccessType(TokenAccessType.OFFLINE)
                .build()))).toString();
    }

    /**
     * Runs off the main thread on the redirect from the OAuth page: trades its code for the
     * credential and stores it in Prefs.
     */
    public static void finishAuth(Context context, Uri redirect) throws Exception {
        Map<String, String[]> params = new HashMap<>();
        for (String name : redirect.getQueryParameterNames()) {
            params.put(name, new String[]{redirect.getQueryParameter(name)});
        }
        DbxAuthFinish finish = webAuth.finishFromRedirect(REDIRECT_URI, sessionStore, params);
        DbxCredential credential = new DbxCredential(finish.getAccessToken(), finish.getExpiresAt(),
                finish.getRefreshToken(), getAppKey());
        Prefs.saveDropboxCredential(context, DbxCredential.Writer.writeToString(credential));
    }

    private static DbxClientV2 getClient(Context context) throws JsonReadException {
        String credential = Prefs.getDropboxCredential(context);
        if (credential != null) {
            DropboxClientHolder.initWithCredentials(DbxCredential.Reader.readFully(credential));
        } else {
            DropboxClientHolder.initWithAccessToken(Prefs.getDropboxAccessToken(context));
        }
        return DropboxClientHolder.getV2Client();
    }

    /**
     * Uploads the file to the app folder under its own name.
     */
    public static void upload(Context context, File file) throws IOException, DbxException, JsonReadException {
        try (InputStream in = new FileInputStream(file)) {
            getClient(context).files().uploadBuilder("/" + file.getName())
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(in);
        }
    }

    /**
     * The path of the newest backup in the app folder (the names sort by date), or null.
     */
    public static String findNewestBackup(Context context) throws DbxException, JsonReadException {
        DbxClientV2 client = getClient(context);
        String newestName = null;
        String newestPath = null;
        ListFolderResult result = client.files().listFolder("");
        while (true) {
            for (Metadata metadata : result.getEntries()) {
                String name = metadata.getName();
                if (metadata instanceof FileMetadata && BackupManager.isBackupName(name)
                        && (newestName == null || name.compareTo(newestName) > 0)) {
                    newestName = name;
                    newestPath = metadata.getPathLower();
                }
            }
            if (!result.getHasMore()) {
                return newestPath;
            }
            result = client.files().listFolderContinue(result.getCursor());
        }
    }

    public static void download(Context context, String path, File dest) throws IOException, DbxException, JsonReadException {
        try (OutputStream out = new FileOutputStream(dest)) {
            getClient(context).files().download(path).download(out);
        }
    }
}
