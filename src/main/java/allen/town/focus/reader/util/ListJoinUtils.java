package allen.town.focus.reader.util;

import java.util.List;

/**
 * Text measures: joining ids, counting characters, and cutting text for speech in "length units"
 * (a character of a wide script such as CJK counts two, any other character one).
 */
public class ListJoinUtils {

	public static String join(List<String> items, String separator) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				builder.append(separator);
			}
			builder.append(items.get(i));
		}
		return builder.toString();
	}

	/**
	 * The number of characters that are not white space.
	 */
	public static int countChars(String text) {
		if (text == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isWhitespace(text.charAt(i))) {
				count++;
			}
		}
		return count;
	}

	private static int unitsOf(char c) {
		return c > 0x2E7F ? 2 : 1;
	}

	public static int getTextLength(String text) {
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			length += unitsOf(text.charAt(i));
		}
		return length;
	}

	/**
	 * Where to cut text so the first piece holds at least limit units: after the first white
	 * space or punctuation once limit is reached, or the whole text when it is shorter.
	 */
	public static int getSplitIndex(String text, int limit) {
		int units = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			units += unitsOf(c);
			if (units >= limit && (Character.isWhitespace(c) || isPunctuation(c))) {
				return i + 1;
			}
		}
		return text.length();
	}

	private static boolean isPunctuation(char c) {
		switch (Character.getType(c)) {
			case Character.OTHER_PUNCTUATION:
			case Character.END_PUNCTUATION:
			case Character.FINAL_QUOTE_PUNCTUATION:
				return true;
			default:
				return false;
		}
	}
}
