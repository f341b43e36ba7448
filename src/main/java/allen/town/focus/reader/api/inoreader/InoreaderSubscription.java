/*
 * Abstract accessors for one subscription, including its categories. The implementation,
 * AutoParcel_InoreaderSubscription, rejects null for every value except sortId.
 */
package allen.town.focus.reader.api.inoreader;

import allen.town.focus.reader.data.AutoGson;

import java.util.List;

@AutoGson
public abstract class InoreaderSubscription {
    public abstract String id();

    public abstract String sortId();

    public abstract String title();

    public abstract String url();

    public abstract String htmlUrl();

    public abstract String iconUrl();

    public abstract List<InoreaderCategory> categories();
}
