package allen.town.focus.reader;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonToken;

/**
 * Stateless JsonCallback for the Gson factory library, shared through INSTANCE; whenever a JSON
 * token does not match the expected type, it hands the type token, the string and the JSON token
 * to MyApp.logTypeMismatch.
 */
public final class GsonErrorHandler implements com.hjq.gson.factory.JsonCallback {
    public static final GsonErrorHandler INSTANCE = new GsonErrorHandler();

    private GsonErrorHandler() {
    }

    @Override
    public final void onTypeException(TypeToken typeToken, String str, JsonToken jsonToken) {
        MyApp.logTypeMismatch(typeToken, str, jsonToken);
    }
}
