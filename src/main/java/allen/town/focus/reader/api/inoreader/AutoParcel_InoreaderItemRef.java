/*
 * Immutable value around one item id; the constructor rejects a null id with NullPointerException.
 */
package allen.town.focus.reader.api.inoreader;

import androidx.annotation.Keep;

@Keep
final class AutoParcel_InoreaderItemRef extends InoreaderItemRef {
  private final String id;

  AutoParcel_InoreaderItemRef(
          String id) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any InoreaderItemRef with the same id() counts as equal, and hashCode mixes only the id, so
    // equal refs hash alike.
    if (o instanceof InoreaderItemRef) {
      InoreaderItemRef that = (InoreaderItemRef) o;
      return (this.id.equals(that.id()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.id.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "InoreaderItemRef{"
        + "id=" + id
        + "}";
  }

}
