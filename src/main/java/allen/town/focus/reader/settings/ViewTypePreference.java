/*
 * Stores a list layout choice per fragment key and reading group as a ViewType ordinal under
 * fragmentKey_groupKey. It also converts between those ordinals and the strings "small", "small2",
 * "big", "big2" and "none".
 */
package allen.town.focus.reader.settings;

import allen.town.focus.reader.ui.reading.ReadingGroup;

import android.content.SharedPreferences;

public class ViewTypePreference {

	private final SharedPreferences prefs;

	/**
	 * Ordinals are what get stored, so reordering the ViewType constants would change the meaning
	 * of saved values.
	 */
	public static final int DEFAULT_VIEW_TYPE = ViewType.MAGAZINE.ordinal();

	private ReadingGroup currentGroup;
	private String currentKey;

	public ViewTypePreference(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public String getViewTypeName(ReadingGroup readingGroup, String fragmentKey) {
		// -1 marks no stored choice. The value comes from the group's own setting, then, for a
		// group other than ALL, the fragment's ALL setting, then MAGAZINE. For example, if
		// "home_tech" is unset and "home_ALL" holds 2 (CARD), the result is "big".
		int viewTypeId = prefs.getInt(fragmentKey+"_" + readingGroup.getKey(), -1);
		if (readingGroup.getKey().equals("ALL")) {
			if (viewTypeId == -1) {
				viewTypeId = DEFAULT_VIEW_TYPE;
			}
		} else {
			if (viewTypeId == -1) {
				// fall back to the setting stored for all groups
				int ALL = prefs.getInt(fragmentKey+"_" + "ALL", -1);
				viewTypeId = ALL == -1 ? DEFAULT_VIEW_TYPE : ALL;
			}
		}
		if (viewTypeId == ViewType.MAGAZINE.ordinal()) {
			return "small";
		} else if (viewTypeId == ViewType.CARD.ordinal()) {
			return "big";
		} else if (viewTypeId == ViewType.MAGAZINE2.ordinal()) {
			return "small2";
		} else if (viewTypeId == ViewType.VISION.ordinal()) {
			return "big2";
		} else {
			// LIST, and any ordinal not listed, give "none".
			return "none";
		}
	}

	public void setViewType(ReadingGroup readingGroup, String fragmentKey,String viewType) {
		currentGroup = readingGroup;
		currentKey = fragmentKey;
		int viewTypeId;
		// Any string not matched below, including "none", is stored as LIST, which reads back as
		// "none"; a null viewType throws in the switch.
		switch (viewType) {
			case "small":
				viewTypeId = ViewType.MAGAZINE.ordinal();
				break;
			case "small2":
				viewTypeId = ViewType.MAGAZINE2.ordinal();
				break;
			case "big":
				viewTypeId = ViewType.CARD.ordinal();
				break;
			case "big2":
				viewTypeId = ViewType.VISION.ordinal();
				break;
			default:
				viewTypeId = ViewType.LIST.ordinal();
		}
		prefs.edit().putInt(fragmentKey+"_" + readingGroup.getKey(), viewTypeId).commit();
	}

	/**
	 * The ordinals are LIST 0, MAGAZINE 1, CARD 2, VISION 3 and MAGAZINE2 4.
	 */
	public enum ViewType {
		LIST,
		MAGAZINE,
		CARD,
		VISION,
		MAGAZINE2
	}

}
