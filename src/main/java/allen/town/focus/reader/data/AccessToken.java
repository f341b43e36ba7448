/*
 * Immutable pair of access and refresh tokens; from builds AutoParcel_AccessToken, which rejects a
 * null access token.
 */
package allen.town.focus.reader.data;

import android.os.Parcelable;

@AutoGson
public abstract class AccessToken implements Parcelable {
    public abstract String accessToken();

    public abstract String refreshToken();

    public static AccessToken from(String accessToken, String refreshToken) {
        return new AutoParcel_AccessToken(accessToken, refreshToken);
    }
}
