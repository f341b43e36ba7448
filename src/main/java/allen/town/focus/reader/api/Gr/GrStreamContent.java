/*
 * An abstract page of entries with a continuation string, implemented by
 * AutoParcel_GrStreamContent, which rejects null for both.
 */
package allen.town.focus.reader.api.Gr;

import allen.town.focus.reader.data.AutoGson;

import java.util.List;

@AutoGson
public abstract class GrStreamContent {
    public abstract List<GrEntry> items();

    public abstract String continuation();
}
