/*
 * Abstract pair of access and refresh tokens. Its implementation requires the access token and
 * allows a null refresh token.
 */
package allen.town.focus.reader.api.inoreader;

import allen.town.focus.reader.data.AutoGson;

@AutoGson
public abstract class InoreaderToken {
    public abstract String access_token();

    public abstract String refresh_token();
}
