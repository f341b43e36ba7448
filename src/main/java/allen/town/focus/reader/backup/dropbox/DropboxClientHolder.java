/*
 * Keeps one process-wide Dropbox v2 client, built on the shared request config from DropboxClient.
 * One of the two init methods must run before getV2Client, which otherwise throws. Once a client
 * exists, later init calls leave it unchanged, even when they pass different credentials or a
 * different token.
 */
package allen.town.focus.reader.backup.dropbox;

import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientHolder {
    private static DbxClientV2 v2Client = null;

    public static DbxClientV2 getV2Client() {
        if (v2Client != null) {
            return v2Client;
        }
        throw new IllegalStateException("Client not initialized.");
    }

    public static void initWithCredentials(DbxCredential credentials) {
        // Copy of the credential with the expiry value set to -1
        DbxCredential credentialsWithoutExpiration =
                new DbxCredential(
                        credentials.getAccessToken(),
                        -1L,
                        credentials.getRefreshToken(),
                        credentials.getAppKey());
        // The rebuilt credential is simply dropped when a client already exists.
        if (v2Client == null) {
            v2Client = new DbxClientV2(DropboxClient.getClient(), credentialsWithoutExpiration);
        }
    }

    public static void initWithAccessToken(String token) {
        if (v2Client == null) {
            v2Client = new DbxClientV2(DropboxClient.getClient(), token);
        }
    }
}
