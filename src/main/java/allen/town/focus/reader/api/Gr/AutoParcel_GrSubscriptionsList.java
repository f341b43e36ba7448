/*
 * The concrete value class behind GrSubscriptionsList, wrapping one list of subscriptions that
 * must not be null. Equality, hash and string form all come from that list.
 */
package allen.town.focus.reader.api.Gr;

import androidx.annotation.Keep;

import java.util.List;

@Keep
final class AutoParcel_GrSubscriptionsList extends GrSubscriptionsList {
    private final List<GrSubscription> subscriptions;

    AutoParcel_GrSubscriptionsList(
            List<GrSubscription> subscriptions) {
        if (subscriptions == null) {
            throw new NullPointerException("Null subscriptions");
        }
        this.subscriptions = subscriptions;
    }

    @Override
    public List<GrSubscription> subscriptions() {
        return subscriptions;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any GrSubscriptionsList, so it equals another implementation that holds an equal
        // list.
        if (o instanceof GrSubscriptionsList) {
            GrSubscriptionsList that = (GrSubscriptionsList) o;
            return (this.subscriptions.equals(that.subscriptions()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The same fold as the other value classes: 1 * 1000003, then XOR with the list hash,
        // giving 1000002 for an empty list.
        int h = 1;
        h *= 1000003;
        h ^= subscriptions.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "GrSubscriptionsList{"
                + "subscriptions=" + subscriptions
                + "}";
    }

}
