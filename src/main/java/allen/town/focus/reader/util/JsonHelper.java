package allen.town.focus.reader.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * JSON through one shared Gson.
 */
public class JsonHelper {

	private static final Gson gson = new Gson();

	public static String toJson(Object value) {
		return gson.toJson(value);
	}

	public static <T> T fromJson(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}

	public static <T> T fromJson(String json, Type type) {
		return gson.fromJson(json, type);
	}

	/**
	 * A JSON array of strings; null for empty text.
	 */
	public static List<String> toStringList(String json) {
		return gson.fromJson(json, new TypeToken<List<String>>() {
		}.getType());
	}
}
