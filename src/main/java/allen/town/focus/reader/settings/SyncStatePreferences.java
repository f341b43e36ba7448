/*
 * Keeps last-sync timestamps per key, plus the last checked notify and app version numbers, in
 * SharedPreferences. Timestamps are epoch milliseconds stored under "last_sync_" plus the key, and
 * a value of 0 means never synced.
 */
package allen.town.focus.reader.settings;

import allen.town.focus.reader.R;
import allen.town.focus.reader.util.DateFormatter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class SyncStatePreferences {

	private final SharedPreferences prefs;

	public SyncStatePreferences(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public void clearLastSync(String key) {
		prefs.edit().remove("last_sync_" + key).apply();
	}

	public Date getLastSync(String key) {
		long lastSync = prefs.getLong("last_sync_" + key, 0);
		// A stored 0 reads the same as a missing entry, so both return null.
		if (lastSync == 0) {
			return null;
		}
		return new Date(lastSync);
	}

	public String getLastSyncText(Context context, String key) {
		long lastSync = prefs.getLong("last_sync_" + key, 0);
		if (lastSync == 0) {
			// When there is no sync, this returns the not-synced text; otherwise it returns the
			// date formatted by DateFormatter.
			return context.getString(R.string.not_sync);
		}
		return DateFormatter.formatDate(context, new Date(lastSync));
	}

	public int getLastCheckedNotifyVersion( ) {
		return prefs.getInt("last_checked_notify_version", 0);
	}

	public int getLastCheckedAppVersion( ) {
		return prefs.getInt("last_checked_app_version", 0);
	}

	public boolean hasLastSync(String key) {
		// This checks whether the key is present, not its value, so a stored 0 counts here while
		// getLastSync returns null for it.
		return prefs.contains("last_sync_" + key);
	}

	public boolean isNotifyVersion(int version) {
		// True only when the stored number equals the argument; before any set the stored value is
		// 0, so isNotifyVersion(0) is true. isAppVersion below works the same way.
		return getLastCheckedNotifyVersion() == version;
	}

	public boolean isAppVersion(int version) {
		return getLastCheckedAppVersion() == version;
	}

	public void setLastSync(String key, Date date) {
		// A null date throws on getTime; only its millisecond value is kept.
		prefs.edit().putLong("last_sync_" + key, date.getTime()).apply();
	}

	public void setLastCheckedNotifyVersion( int version) {
		prefs.edit().putInt("last_checked_notify_version", version).apply();
	}

	public void setLastCheckedAppVersion( int version) {
		prefs.edit().putInt("last_checked_app_version", version).apply();
	}

}
