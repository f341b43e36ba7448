/*
 * Immutable pair of an access token and a refresh token, implementing FeedlyToken. The constructor
 * requires the access token and allows a null refresh token. equals and hashCode treat the two
 * strings as the whole value and accept any FeedlyToken.
 */
package allen.town.focus.reader.api.feedly;

import androidx.annotation.Keep;

@Keep
final class AutoParcel_FeedlyToken extends FeedlyToken {
    private final String access_token;
    private final String refresh_token;

    AutoParcel_FeedlyToken(String access_token, String refresh_token) {
        if (access_token == null) {
            throw new NullPointerException("Null access_token");
        }
        this.access_token = access_token;
        this.refresh_token = refresh_token;
    }

    @Override
    public String access_token() {
        return this.access_token;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FeedlyToken)) {
            return false;
        }
        FeedlyToken feedlyToken = (FeedlyToken) o;
        // The access token is compared first with a plain equals because the constructor
        // guarantees it is not null; the refresh token needs the null-aware branch below.
        if (!this.access_token.equals(feedlyToken.access_token())) {
            return false;
        }
        String refreshToken = this.refresh_token;
        if (refreshToken == null) {
            if (feedlyToken.refresh_token() != null) {
                return false;
            }
        } else if (!refreshToken.equals(feedlyToken.refresh_token())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hashCode = (this.access_token.hashCode() ^ 1000003) * 1000003;
        String refreshToken = this.refresh_token;
        // Example: access hash a and a null refresh token give (a ^ 1000003) * 1000003 ^ 0, with
        // no final multiply.
        return hashCode ^ (refreshToken == null ? 0 : refreshToken.hashCode());
    }

    @Override
    public String refresh_token() {
        return this.refresh_token;
    }

    @Override
    public String toString() {
        // The returned text contains both token values in full.
        return "FeedlyToken{access_token=" + this.access_token + ", refresh_token=" + this.refresh_token + "}";
    }
}
