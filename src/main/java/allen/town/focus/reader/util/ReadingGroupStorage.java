package allen.town.focus.reader.util;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.ui.reading.ReadingGroup;
import allen.town.focus_common.util.Logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.util.Base64;

/**
 * Remembers the reading group the user last opened, so the home screen can reopen it. A locked
 * store answers no group until it is unlocked again.
 */
public class ReadingGroupStorage {

	private static final String PREFS_NAME = "reading_group_state";
	private static final String KEY_GROUP = "last_reading_group";

	private static volatile boolean locked;

	private static SharedPreferences prefs() {
		return MyApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Stores group as the last opened one; commitNow writes before returning.
	 */
	public static void serializeReadingGroup(ReadingGroup group, boolean commitNow) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeParcelable(group, 0);
			String value = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
			SharedPreferences.Editor editor = prefs().edit().putString(KEY_GROUP, value);
			if (commitNow) {
				editor.commit();
			} else {
				editor.apply();
			}
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * The last stored group, or null when none is stored, it cannot be read back, or the store is
	 * locked.
	 */
	public static ReadingGroup getCurrent() {
		if (locked) {
			return null;
		}
		String value = prefs().getString(KEY_GROUP, null);
		if (value == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		try {
			byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
			parcel.unmarshall(bytes, 0, bytes.length);
			parcel.setDataPosition(0);
			return parcel.readParcelable(ReadingGroup.class.getClassLoader());
		} catch (RuntimeException e) {
			Logger.error(e, "cannot read the last reading group");
			return null;
		} finally {
			parcel.recycle();
		}
	}

	public static void setLocked(boolean isLocked) {
		locked = isLocked;
	}
}
