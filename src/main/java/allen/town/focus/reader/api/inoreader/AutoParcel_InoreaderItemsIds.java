/*
 * Concrete value type behind InoreaderItemsIds that holds the list of item references. Equality,
 * the hash and the string form all depend only on that list.
 */
package allen.town.focus.reader.api.inoreader;

import androidx.annotation.Keep;

import java.util.List;

@Keep
final class AutoParcel_InoreaderItemsIds extends InoreaderItemsIds {
  private String continuation;
  private final List<InoreaderItemRef> itemRefs;

  /**
   * A null itemRefs list fails fast here with NullPointerException, so equals and hashCode never
   * have to deal with a null list.
   */
  AutoParcel_InoreaderItemsIds(
          List<InoreaderItemRef> itemRefs) {
    if (itemRefs == null) {
      throw new NullPointerException("Null itemRefs");
    }
    this.itemRefs = itemRefs;
  }

  @Override
  public String continuation() {
    return continuation;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof InoreaderItemsIds) {
      InoreaderItemsIds that = (InoreaderItemsIds) o;
      return (this.itemRefs.equals(that.itemRefs()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // h starts at 1 and is multiplied by 1000003 before the xor. For an empty list, whose hash is
    // 1, the result is 1000003 ^ 1 = 1000002.
    int h = 1;
    h *= 1000003;
    h ^= this.itemRefs.hashCode();
    return h;
  }

  @Override
  public List<InoreaderItemRef> itemRefs() {
    return itemRefs;
  }

  @Override
  public String toString() {
    return "InoreaderItemsIds{"
        + "itemRefs=" + itemRefs
        + "}";
  }

}
