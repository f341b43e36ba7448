/*
 * An abstract wrapper around a list of subscriptions, implemented by
 * AutoParcel_GrSubscriptionsList.
 */
package allen.town.focus.reader.api.Gr;

import allen.town.focus.reader.data.AutoGson;

import java.util.List;

@AutoGson
public abstract class GrSubscriptionsList {
    public abstract List<GrSubscription> subscriptions();
}
