/*
 * Abstract accessors for an access token and refresh token pair.
 */
package allen.town.focus.reader.api.feedly;

import allen.town.focus.reader.data.AutoGson;

@AutoGson
public abstract class FeedlyToken {

    public abstract String access_token();

    public abstract String refresh_token();

}
