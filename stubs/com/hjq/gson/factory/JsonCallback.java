// Stand-in for the GsonFactory library (not served): told when a JSON value does not fit the field it is read into.
package com.hjq.gson.factory;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonToken;

public interface JsonCallback {
    /** The value of fieldName (a JsonToken of the given kind) could not be read as typeToken; it was skipped. */
    void onTypeException(TypeToken<?> typeToken, String fieldName, JsonToken jsonToken);
}
