/*
 * Abstract shape of a page of item ids: the referenced ids plus a continuation string, implemented
 * by AutoParcel_InoreaderItemsIds.
 */
package allen.town.focus.reader.api.inoreader;

import allen.town.focus.reader.data.AutoGson;

import java.util.List;

@AutoGson
public abstract class InoreaderItemsIds {
    public abstract List<InoreaderItemRef> itemRefs();

    public abstract String continuation();
}
