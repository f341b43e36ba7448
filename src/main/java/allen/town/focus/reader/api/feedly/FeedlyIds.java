/*
 * Abstract accessors for an id list and a continuation string, implemented by
 * AutoParcel_FeedlyIds.
 */
package allen.town.focus.reader.api.feedly;

import allen.town.focus.reader.data.AutoGson;

import java.util.List;

@AutoGson
public abstract class FeedlyIds {
    public abstract String continuation();

    public abstract List<String> id();
}
