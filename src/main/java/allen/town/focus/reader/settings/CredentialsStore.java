/*
 * Reads and writes a client id and secret in the given SharedPreferences; clear removes both keys.
 */
package allen.town.focus.reader.settings;

import android.content.SharedPreferences;

public class CredentialsStore {

    private final SharedPreferences prefs;

    public CredentialsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("client_id").apply();
        editor.remove("client_secret").apply();
    }

    public String getClientId() {
        // An unset id reads as an empty string, so a stored empty value and a missing one look the
        // same; the secret getter works the same way.
        return prefs.getString("client_id", "");
    }

    public String getClientSecret() {
        return prefs.getString("client_secret", "");
    }

    public void setClientId(String id) {
        prefs.edit().putString("client_id", id).apply();
    }

    public void setClientSecret(String secret) {
        prefs.edit().putString("client_secret", secret).apply();
    }

}
