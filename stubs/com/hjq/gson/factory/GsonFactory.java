// Stand-in for the GsonFactory library (not served): Gson builders that skip values of the wrong JSON type and report them.
package com.hjq.gson.factory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Makes only numbers, booleans and strings tolerant: a value of the wrong JSON kind is skipped,
 * reported to the callback and read as null. Collections, maps and objects of the wrong kind still
 * throw as in plain Gson, whereas the GsonFactory library tolerates those as well.
 */
public final class GsonFactory {
    private static volatile JsonCallback jsonCallback;

    private GsonFactory() {
    }

    public static void setJsonCallback(JsonCallback callback) {
        jsonCallback = callback;
    }

    /** A GsonBuilder whose numbers, booleans and strings skip a value of another JSON type (reading null instead). */
    public static GsonBuilder newGsonBuilder() {
        return new GsonBuilder().registerTypeAdapterFactory(new TolerantFactory());
    }

    private static final class TolerantFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> raw = type.getRawType();
            final boolean number = raw == Integer.class || raw == int.class || raw == Long.class || raw == long.class
                    || raw == Short.class || raw == short.class || raw == Byte.class || raw == byte.class
                    || raw == Float.class || raw == float.class || raw == Double.class || raw == double.class
                    || Number.class.isAssignableFrom(raw);
            final boolean bool = raw == Boolean.class || raw == boolean.class;
            final boolean string = raw == String.class;
            if (!number && !bool && !string) {
                return null;
            }
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    JsonToken token = in.peek();
                    boolean fits = token == JsonToken.NULL
                            || (number && (token == JsonToken.NUMBER || token == JsonToken.STRING))
                            || (bool && (token == JsonToken.BOOLEAN || token == JsonToken.STRING))
                            || (string && (token == JsonToken.STRING || token == JsonToken.NUMBER || token == JsonToken.BOOLEAN));
                    if (fits) {
                        return delegate.read(in);
                    }
                    String path = in.getPath();
                    in.skipValue();
                    JsonCallback callback = jsonCallback;
                    if (callback != null) {
                        callback.onTypeException(type, path.substring(path.lastIndexOf('.') + 1), token);
                    }
                    return null;
                }
            };
        }
    }
}
