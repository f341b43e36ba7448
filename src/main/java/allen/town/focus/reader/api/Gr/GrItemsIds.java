/*
 * An abstract page of item references plus a continuation string, implemented by
 * AutoParcel_GrItemsIds.
 */
package allen.town.focus.reader.api.Gr;

import allen.town.focus.reader.data.AutoGson;

import java.util.List;

@AutoGson
public abstract class GrItemsIds {
	public abstract List<GrItemRefs> itemRefs();

	public abstract String continuation();
}
