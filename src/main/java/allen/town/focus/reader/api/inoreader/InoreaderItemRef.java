/*
 * Abstract accessor for a single item id, the element type of InoreaderItemsIds.itemRefs.
 */
package allen.town.focus.reader.api.inoreader;

import allen.town.focus.reader.data.AutoGson;

@AutoGson
public abstract class InoreaderItemRef {
    public abstract String id();
}
