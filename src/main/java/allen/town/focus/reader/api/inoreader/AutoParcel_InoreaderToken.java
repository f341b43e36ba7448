/*
 * Concrete value type behind InoreaderToken. The access token is required while the refresh token
 * is optional, and equals and hashCode treat a missing refresh token as a value of its own.
 */
package allen.town.focus.reader.api.inoreader;

import androidx.annotation.Keep;

@Keep
final class AutoParcel_InoreaderToken extends InoreaderToken {
  private final String access_token;
  private final String refresh_token;

  /**
   * Only access_token is null-checked, and a null refresh_token is accepted.
   */
  AutoParcel_InoreaderToken(
          String access_token,
          String refresh_token) {
    if (access_token == null) {
      throw new NullPointerException("Null access_token");
    }
    this.access_token = access_token;
    this.refresh_token = refresh_token;
  }

  @Override
  public String access_token() {
    return access_token;
  }

  @Override
  public String refresh_token() {
    return refresh_token;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof InoreaderToken) {
      InoreaderToken that = (InoreaderToken) o;
      // The refresh-token comparison is null-safe. Two tokens with the same access token and both
      // refresh tokens null are equal, while a null refresh token against a non-null one is not.
      return (this.access_token.equals(that.access_token()))
           && ((this.refresh_token == null) ? (that.refresh_token() == null) : this.refresh_token.equals(that.refresh_token()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.access_token.hashCode();
    h *= 1000003;
    // A null refresh token adds 0 to the hash, which keeps the hash consistent with equals
    // treating two nulls as equal.
    h ^= (refresh_token == null) ? 0 : this.refresh_token.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "InoreaderToken{"
        + "access_token=" + access_token + ", "
        + "refresh_token=" + refresh_token
        + "}";
  }

}
