package allen.town.focus.reader.util;

/**
 * Makes a value safe to put into the article template with String.replace: a missing value
 * becomes empty text (the template's placeholders take HTML as it is, and content passes here
 * more than once, so nothing else is changed).
 */
public class TextEscaper {

	public static String escape(String text) {
		return text == null ? "" : text;
	}
}
