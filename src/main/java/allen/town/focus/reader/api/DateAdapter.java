/*
 * Converts java.util.Date to and from a JSON number of milliseconds since the epoch, with JSON
 * null standing for a null date in both directions.
 */
package allen.town.focus.reader.api;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * Gson adapter for dates sent as epoch milliseconds (Feedly's published/updated numbers).
 */
public class DateAdapter extends TypeAdapter<Date> {
    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.value(value.getTime());
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        // A null token has to be consumed with nextNull, because nextLong on it would throw.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Example: the number 1000 becomes a Date one second after the epoch.
        return new Date(in.nextLong());
    }
}
