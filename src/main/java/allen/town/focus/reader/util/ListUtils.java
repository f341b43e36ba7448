/*
 * Both return a fresh ArrayList; asList copies the items, so the result can grow and is detached
 * from the argument array.
 */
package allen.town.focus.reader.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * New mutable lists.
 */
public class ListUtils {

	public static <T> ArrayList<T> newArrayList() {
		return new ArrayList<>();
	}

	@SafeVarargs
	public static <T> List<T> asList(T... items) {
		return new ArrayList<>(Arrays.asList(items));
	}
}
