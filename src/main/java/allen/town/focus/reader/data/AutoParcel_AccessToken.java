/*
 * Concrete AccessToken that holds the two strings and adds value equality, hashing and parcel
 * support. The access token is required and the refresh token may be null, so equals and hashCode
 * handle a null refresh token. writeToParcel writes both values in order, and the private parcel
 * constructor reads them back in the same order through the public constructor's null check.
 */
package allen.town.focus.reader.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
final class AutoParcel_AccessToken extends AccessToken {
  /**
   * Class loader handed to Parcel.readValue when reading fields back.
   */
  private static final ClassLoader CL = AutoParcel_AccessToken.class.getClassLoader();
  public static final Parcelable.Creator<AutoParcel_AccessToken> CREATOR = new Parcelable.Creator<AutoParcel_AccessToken>() {
    @Override
    public AutoParcel_AccessToken createFromParcel(Parcel source) {
      return new AutoParcel_AccessToken(source);
    }

    @Override
    public AutoParcel_AccessToken[] newArray(int size) {
      return new AutoParcel_AccessToken[size];
    }
  };
  
  private final String accessToken;

  private final String refreshToken;

  AutoParcel_AccessToken(
      String accessToken, 
      String refreshToken) {
    if (accessToken == null) {
      throw new NullPointerException("Null accessToken");
    }
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
  }

  @Override
  public String accessToken() {
    return this.accessToken;
  }

  @Override
  public String refreshToken() {
    return this.refreshToken;
  }

  @Override
  public String toString() {
    return "AccessToken{"
        + "accessToken=" + accessToken
        + ", refreshToken=" + refreshToken
        + "}";
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof AccessToken) {
      AccessToken that = (AccessToken) obj;
      // The access token is non-null by the constructor check, so only the refresh token needs a
      // null-safe comparison.
      return (this.accessToken.equals(that.accessToken()))
           && ((this.refreshToken == null) ? (that.refreshToken() == null) : this.refreshToken.equals(that.refreshToken()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // Multiplies by 1000003 and then xors in each field in turn; a null refresh token contributes
    // 0.
    h *= 1000003;
    h ^= this.accessToken.hashCode();
    h *= 1000003;
    h ^= (this.refreshToken == null) ? 0 : this.refreshToken.hashCode();
    return h;
  }

  private AutoParcel_AccessToken(Parcel in) {
    // Reads values in the order writeToParcel wrote them, so a parcel holding a null access token
    // throws here.
    this(
        (String) in.readValue(CL),
        (String) in.readValue(CL));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.accessToken);
    dest.writeValue(this.refreshToken);
  }
}
