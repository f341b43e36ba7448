/*
 * Abstract accessors for a stream page's id, continuation string and entries, implemented by
 * AutoParcel_FeedlyStream.
 */
package allen.town.focus.reader.api.feedly;

import allen.town.focus.reader.data.AutoGson;

import java.util.List;

@AutoGson
public abstract class FeedlyStream {

    public abstract String id();

    public abstract String continuation();

    public abstract List<FeedlyEntry> items();
}
