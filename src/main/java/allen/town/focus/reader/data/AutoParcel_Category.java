/*
 * Immutable Category implementation with value equality and parcel support. id, accountId and
 * label are required, while catSubId, expanded and sortid are stored without checks. equals,
 * hashCode and toString use only id, accountId, label and unread, so categories that differ only
 * in the other three fields compare equal. The parcel stores expanded as an int flag and every
 * other field through writeValue.
 */
package allen.town.focus.reader.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
final class AutoParcel_Category extends Category {
  private static final long serialVersionUID = 6538255727019296502L;

  private static final ClassLoader CL = AutoParcel_Category.class.getClassLoader();
  public static final Parcelable.Creator<AutoParcel_Category> CREATOR = new Parcelable.Creator<AutoParcel_Category>() {
    @Override
    public AutoParcel_Category createFromParcel(Parcel source) {
      return new AutoParcel_Category(source);
    }

    @Override
    public AutoParcel_Category[] newArray(int size) {
      return new AutoParcel_Category[size];
    }
  };
  
  private final String id;

  private final String accountId;

  private final String label;

  private final int unread;

  private final String catSubId;

  private final boolean expanded;

  private final String sortid;

  /**
   * Throws NullPointerException for a null id, accountId or label, but accepts null catSubId and
   * sortid.
   */
  AutoParcel_Category(
      String id, 
      String accountId, 
      String label, 
      int unread, String catSubId, boolean expanded, String sortid) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    // These three are assigned before the accountId and label checks, which is harmless because a
    // failed check discards the object.
    this.catSubId = catSubId;
    this.expanded = expanded;
    this.sortid = sortid;
    if (accountId == null) {
      throw new NullPointerException("Null accountId");
    }
    this.accountId = accountId;
    if (label == null) {
      throw new NullPointerException("Null label");
    }
    this.label = label;
    this.unread = unread;
  }

  @Override
  public String id() {
    return this.id;
  }

  @Override
  public String accountId() {
    return this.accountId;
  }

  @Override
  public String label() {
    return this.label;
  }

  @Override
  public int unread() {
    return this.unread;
  }

  @Override
  public String getCatSubId() {
    return this.catSubId;
  }

  @Override
  public boolean expanded() {
    return this.expanded;
  }

  @Override
  public String sortid() {
    return this.sortid;
  }

  @Override
  public String toString() {
    return "Category{"
        + "id=" + id
        + ", accountId=" + accountId
        + ", label=" + label
        + ", unread=" + unread
        + "}";
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof Category) {
      Category that = (Category) obj;
      return (this.id.equals(that.id()))
           && (this.accountId.equals(that.accountId()))
           && (this.label.equals(that.label()))
           && (this.unread == that.unread());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.id.hashCode();
    h *= 1000003;
    h ^= this.accountId.hashCode();
    h *= 1000003;
    h ^= this.label.hashCode();
    h *= 1000003;
    // The unread int is xored in directly, with no folding.
    h ^= this.unread;
    return h;
  }

  private AutoParcel_Category(Parcel in) {
    // Mirrors the writeToParcel order. unread is unboxed from Integer, and expanded is true only
    // when the stored int is 1.
    this(
        (String) in.readValue(CL),
        (String) in.readValue(CL),
        (String) in.readValue(CL),
        (Integer) in.readValue(CL),
        (String) in.readValue(CL),
        in.readInt() == 1,
        (String) in.readValue(CL));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.id);
    dest.writeValue(this.accountId);
    dest.writeValue(this.label);
    dest.writeValue(this.unread);
    dest.writeValue(this.catSubId);
    // Writes 1 for an expanded category and 0 otherwise, matching the readInt() == 1 check in the
    // parcel constructor.
    dest.writeInt(expanded() ? 1 : 0);
    dest.writeValue(this.sortid);
  }
}
