/*
 * Abstract wrapper for the list of subscriptions, implemented by
 * AutoParcel_InoreaderSubscriptionsList.
 */
package allen.town.focus.reader.api.inoreader;

import allen.town.focus.reader.data.AutoGson;

import java.util.List;

@AutoGson
public abstract class InoreaderSubscriptionsList {
    public abstract List<InoreaderSubscription> subscriptions();
}
