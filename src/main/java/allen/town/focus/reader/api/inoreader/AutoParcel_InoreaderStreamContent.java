/*
 * Concrete value type behind InoreaderStreamContent that pairs a page of entries with its
 * continuation string. Both values are required, and both take part in equals, hashCode and
 * toString.
 */
package allen.town.focus.reader.api.inoreader;

import androidx.annotation.Keep;

import java.util.List;

@Keep
final class AutoParcel_InoreaderStreamContent extends InoreaderStreamContent {
  private final List<InoreaderEntry> items;
  private final String continuation;

  /**
   * A null items list or a null continuation is rejected with NullPointerException, so every
   * instance holds both.
   */
  AutoParcel_InoreaderStreamContent(
          List<InoreaderEntry> items,
          String continuation) {
    if (items == null) {
      throw new NullPointerException("Null items");
    }
    this.items = items;
    if (continuation == null) {
      throw new NullPointerException("Null continuation");
    }
    this.continuation = continuation;
  }

  @Override
  public List<InoreaderEntry> items() {
    return items;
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
    if (o instanceof InoreaderStreamContent) {
      InoreaderStreamContent that = (InoreaderStreamContent) o;
      return (this.items.equals(that.items()))
           && (this.continuation.equals(that.continuation()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in as h = (h * 1000003) ^ fieldHash, so the order matters: items go
    // first, then continuation, which matches the order that equals compares them in.
    int h = 1;
    h *= 1000003;
    h ^= this.items.hashCode();
    h *= 1000003;
    h ^= this.continuation.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "InoreaderStreamContent{"
        + "items=" + items + ", "
        + "continuation=" + continuation
        + "}";
  }

}
