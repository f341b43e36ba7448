/*
 * Abstract shape of one stream page, made of its entries and the continuation string. It is
 * implemented by AutoParcel_InoreaderStreamContent, which requires both.
 */
package allen.town.focus.reader.api.inoreader;

import allen.town.focus.reader.data.AutoGson;

import java.util.List;

@AutoGson
public abstract class InoreaderStreamContent {
    public abstract List<InoreaderEntry> items();

    public abstract String continuation();
}
