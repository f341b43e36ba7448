/*
 * An abstract value type for one subscription, implemented by AutoParcel_GrSubscription, which
 * requires every accessor except sortid to be non-null.
 */
package allen.town.focus.reader.api.Gr;

import allen.town.focus.reader.data.AutoGson;

import java.util.List;

@AutoGson
public abstract class GrSubscription {
    public abstract String id();

    public abstract String sortid();

    public abstract String title();

    public abstract String url();

    public abstract String htmlUrl();

    public abstract String iconUrl();

    public abstract List<GrCategory> categories();
}
