/*
 * An abstract value type for a category with an id and a label.
 */
package allen.town.focus.reader.api.Gr;

import allen.town.focus.reader.data.AutoGson;

@AutoGson
public abstract class GrCategory {
    public abstract String id();

    public abstract String label();
}
