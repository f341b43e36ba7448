/*
 * Concrete value type behind InoreaderSubscriptionsList that wraps the subscription list. Its
 * equality and hash are those of the list itself.
 */
package allen.town.focus.reader.api.inoreader;

import androidx.annotation.Keep;

import java.util.List;

@Keep
final class AutoParcel_InoreaderSubscriptionsList extends InoreaderSubscriptionsList {
  private final List<InoreaderSubscription> subscriptions;

  /**
   * A null list is rejected here, so subscriptions() never returns null.
   */
  AutoParcel_InoreaderSubscriptionsList(
          List<InoreaderSubscription> subscriptions) {
    if (subscriptions == null) {
      throw new NullPointerException("Null subscriptions");
    }
    this.subscriptions = subscriptions;
  }

  @Override
  public List<InoreaderSubscription> subscriptions() {
    return subscriptions;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof InoreaderSubscriptionsList) {
      InoreaderSubscriptionsList that = (InoreaderSubscriptionsList) o;
      return (this.subscriptions.equals(that.subscriptions()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For an empty list, whose hash is 1, this gives 1000003 ^ 1 = 1000002. Lists with equal
    // elements in the same order hash alike.
    int h = 1;
    h *= 1000003;
    h ^= this.subscriptions.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "InoreaderSubscriptionsList{"
        + "subscriptions=" + subscriptions
        + "}";
  }

}
