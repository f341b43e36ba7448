/*
 * Immutable Account implementation with parcel support and a builder. type, id and accessToken are
 * required: the constructor throws NullPointerException for each when it is null, and the builder
 * will not build until all three setters have been called. equals and hashCode cover type, id,
 * label, both counts and the access token, but leave out userName, passWord and server, so
 * accounts that differ only in those compare equal. The parcel holds nine values in a fixed order
 * that the private parcel constructor reads back.
 */
package allen.town.focus.reader.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.BitSet;

@Keep
final class AutoParcel_Account extends Account {
  /**
   * Class loader handed to Parcel.readValue when the fields are read from a parcel.
   */
  private static final ClassLoader CL = AutoParcel_Account.class.getClassLoader();
  public static final Parcelable.Creator<AutoParcel_Account> CREATOR = new Parcelable.Creator<AutoParcel_Account>() {
    @Override
    public AutoParcel_Account createFromParcel(Parcel source) {
      return new AutoParcel_Account(source);
    }

    @Override
    public AutoParcel_Account[] newArray(int size) {
      return new AutoParcel_Account[size];
    }
  };
  
  private final Type type;

  private final String id;

  private final String label;

  private final long subscriptionsCount;

  private final long unreadCount;

  private final AccessToken accessToken;

  private String userName;

  private String passWord;

  private String server;

  private AutoParcel_Account(
      Type type, 
      String id, 
      String label, 
      long subscriptionsCount, 
      long unreadCount, 
      AccessToken accessToken,
      String userName,
      String passWord,
      String server) {
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    this.label = label;
    this.subscriptionsCount = subscriptionsCount;
    this.unreadCount = unreadCount;
    this.userName = userName;
    this.passWord = passWord;
    this.server = server;
    if (accessToken == null) {
      throw new NullPointerException("Null accessToken");
    }
    this.accessToken = accessToken;
  }

  @Override
  public Type type() {
    return this.type;
  }

  @Override
  public String id() {
    return this.id;
  }

  @Override
  public String label() {
    return this.label;
  }

  @Override
  public long subscriptionsCount() {
    return this.subscriptionsCount;
  }

  @Override
  public long unreadCount() {
    return this.unreadCount;
  }

  @Override
  public String userName() {
    return this.userName;
  }

  @Override
  public String passWord() {
    return this.passWord;
  }

  @Override
  public String server() {
    return this.server;
  }

  @Override
  public AccessToken accessToken() {
    return this.accessToken;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof Account) {
      Account that = (Account) obj;
      // Only label needs a null-safe comparison, since the constructor keeps type, id and
      // accessToken non-null.
      return (this.type.equals(that.type()))
           && (this.id.equals(that.id()))
           && ((this.label == null) ? (that.label() == null) : this.label.equals(that.label()))
           && (this.subscriptionsCount == that.subscriptionsCount())
           && (this.unreadCount == that.unreadCount())
           && (this.accessToken.equals(that.accessToken()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.type.hashCode();
    h *= 1000003;
    h ^= this.id.hashCode();
    h *= 1000003;
    h ^= (this.label == null) ? 0 : this.label.hashCode();
    h *= 1000003;
    // Folds the 64-bit count into the int hash by xoring its high and low halves. For example,
    // 0x100000002 gives 1 ^ 0x100000002 = 0x100000003, which narrows to 3.
    h ^= (this.subscriptionsCount >>> 32) ^ this.subscriptionsCount;
    h *= 1000003;
    h ^= (this.unreadCount >>> 32) ^ this.unreadCount;
    h *= 1000003;
    h ^= this.accessToken.hashCode();
    return h;
  }

  private AutoParcel_Account(Parcel in) {
    // Reads the nine values in exactly the order writeToParcel writes them. The two Long values
    // are unboxed into long parameters, so a null there would throw.
    this(
        (Type) in.readValue(CL),
        (String) in.readValue(CL),
        (String) in.readValue(CL),
        (Long) in.readValue(CL),
        (Long) in.readValue(CL),
        (AccessToken) in.readValue(CL),
        (String) in.readValue(CL),
        (String) in.readValue(CL),
        (String) in.readValue(CL));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.type);
    dest.writeValue(this.id);
    dest.writeValue(this.label);
    dest.writeValue(this.subscriptionsCount);
    dest.writeValue(this.unreadCount);
    dest.writeValue(this.accessToken);
    dest.writeValue(this.userName);
    dest.writeValue(this.passWord);
    dest.writeValue(this.server);
  }

  @Keep
  static final class Builder extends Account.Builder {
    private Type type;
    private String id;
    private String label;
    private long subscriptionsCount;
    private long unreadCount;
    private AccessToken accessToken;
    private String userName;
    private String passWord;
    private String server;
    /**
     * Bits 0, 1 and 2 record that type, id and accessToken were set; no other setter touches this
     * set.
     */
    private final BitSet set$ = new BitSet();

    Builder() {
    }

    /**
     * Copying every field also sets all three required bits, so a copied builder can be built at
     * once.
     */
    Builder(Account source) {
      type(source.type());
      id(source.id());
      label(source.label());
      subscriptionsCount(source.subscriptionsCount());
      unreadCount(source.unreadCount());
      accessToken(source.accessToken());
      userName(source.userName());
      passWord(source.passWord());
      server(source.server());
    }

    @Override
    public Account.Builder type(Type type) {
      this.type = type;
      set$.set(0);
      return this;
    }

    @Override
    public Account.Builder id(String id) {
      this.id = id;
      set$.set(1);
      return this;
    }

    @Override
    public Account.Builder label(String label) {
      this.label = label;
      return this;
    }

    @Override
    public Account.Builder subscriptionsCount(long subscriptionsCount) {
      this.subscriptionsCount = subscriptionsCount;
      return this;
    }

    @Override
    public Account.Builder unreadCount(long uncreadCount) {
      this.unreadCount = uncreadCount;
      return this;
    }

    @Override
    public Account.Builder userName(String userName) {
      this.userName = userName;
      return this;
    }

    @Override
    public Account.Builder passWord(String passWord) {
      this.passWord = passWord;
      return this;
    }

    @Override
    public Account.Builder server(String server) {
      this.server = server;
      return this;
    }

    @Override
    public Account.Builder accessToken(AccessToken accessToken) {
      this.accessToken = accessToken;
      set$.set(2);
      return this;
    }

    @Override
    public Account build() {
      // Three set bits means every required setter was called. A required setter called with null
      // still sets its bit, so that case passes this check and the constructor throws
      // NullPointerException instead.
      if (set$.cardinality() >= 3) {
        return new AutoParcel_Account(
            this.type, 
            this.id, 
            this.label, 
            this.subscriptionsCount, 
            this.unreadCount, 
            this.accessToken,
            this.userName,
            this.passWord,
            this.server);
      }
      // Lists each required name whose bit is unset. For example, with only type set the message
      // reads "Missing required properties: id accessToken".
      String[] __mutuallyExclusiveProperties__ = new String[] {"type", "id", "accessToken"};
      StringBuilder missing = new StringBuilder();
      for (int i = 0; i < 3; i++) {
        if (!set$.get(i)) {
          missing.append(' ').append(__mutuallyExclusiveProperties__[i]);
        }
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }
}
