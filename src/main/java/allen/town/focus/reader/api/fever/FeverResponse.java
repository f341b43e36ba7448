/*
 * Base response fields shared by the other responses here. isSuccessful is true only when auth is
 * exactly 1, so the default 0 counts as failure.
 */
package allen.town.focus.reader.api.fever;

import androidx.annotation.Keep;

@Keep
public class FeverResponse {
    private int api_version;
    private int auth;

    public int getApi_version() {
        return this.api_version;
    }

    public int getAuth() {
        return this.auth;
    }

    public boolean isSuccessful() {
        return auth == 1;
    }
}
