/*
 * Abstract accessors for a category's id and label, which appear in a subscription's categories
 * list.
 */
package allen.town.focus.reader.api.inoreader;

import allen.town.focus.reader.data.AutoGson;

@AutoGson
public abstract class InoreaderCategory {

    public abstract String id();

    public abstract String label();

}
