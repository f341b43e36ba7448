package allen.town.focus.reader.backup.dropbox;

public class DropboxClientHolder {
    private static com.dropbox.core.v2.a v2Client = null;

    /**
     * Throws until initWithCredentials or initWithAccessToken has run.
     */
    public static com.dropbox.core.v2.a getV2Client() {
        if (v2Client != null) {
            return v2Client;
        }
        throw new IllegalStateException("Client not initialized.");
    }

    /**
     * The expiry is replaced with -1 before use. Once a client exists, later calls from either
     * init method change nothing, so the first credentials stay in effect.
     */
    public static void initWithCredentials(com.dropbox.core.oauth.a credentials) {
        // Copy of the credential with the expiry value set to -1
        com.dropbox.core.oauth.a credentialsWithoutExpiration =
                new com.dropbox.core.oauth.a(
                        credentials.g(),
                        -1L,
                        credentials.j(),
                        credentials.h());
        if (v2Client == null) {
            v2Client = new com.dropbox.core.v2.a(DropboxClient.getClient(), credentialsWithoutExpiration);
        }
    }

    /**
     * Ignored if a client already exists from either init method.
     */
    public static void initWithAccessToken(String token) {
        if (v2Client == null) {
            v2Client = new com.dropbox.core.v2.a(DropboxClient.getClient(), token);
        }
    }
}
