package allen.town.focus.reader.settings;

import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One value kept under one key of a SharedPreferences file. The type of the default decides how
 * the value is stored: String, Boolean, Integer and Float as themselves, an enum by its
 * name, a FontFamily by its key.
 */
public class Preference2<T> {

	/**
	 * Called after the stored value changed, whoever wrote it.
	 */
	public interface PrefListener {
		void onChanged();
	}

	protected final SharedPreferences preferences;
	protected final String key;
	protected final T defaultValue;

	private final List<PrefListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Kept in a field: SharedPreferences holds its change listeners weakly.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener changeListener = (sharedPreferences, changedKey) -> {
		if (Preference2.this.key.equals(changedKey)) {
			for (PrefListener listener : listeners) {
				listener.onChanged();
			}
		}
	};

	public Preference2(SharedPreferences preferences, String key, T defaultValue) {
		this.preferences = preferences;
		this.key = key;
		this.defaultValue = defaultValue;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public T getValue() {
		Object value;
		if (defaultValue instanceof String) {
			value = preferences.getString(key, (String) defaultValue);
		} else if (defaultValue instanceof Boolean) {
			value = preferences.getBoolean(key, (Boolean) defaultValue);
		} else if (defaultValue instanceof Integer) {
			value = preferences.getInt(key, (Integer) defaultValue);
		} else if (defaultValue instanceof Float) {
			value = preferences.getFloat(key, (Float) defaultValue);
		} else if (defaultValue instanceof Enum) {
			String name = preferences.getString(key, null);
			if (name == null) {
				return defaultValue;
			}
			try {
				value = Enum.valueOf(((Enum) defaultValue).getDeclaringClass(), name);
			} catch (IllegalArgumentException e) {
				// A constant that no longer exists falls back to the default.
				return defaultValue;
			}
		} else if (defaultValue instanceof FontFamily) {
			value = FontFamily.fromKey(preferences.getString(key, ((FontFamily) defaultValue).getKey()));
		} else {
			throw new IllegalStateException("Unsupported preference type for " + key);
		}
		return (T) value;
	}

	public void setValue(T value) {
		SharedPreferences.Editor editor = preferences.edit();
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof Enum) {
			editor.putString(key, ((Enum<?>) value).name());
		} else if (value instanceof FontFamily) {
			editor.putString(key, ((FontFamily) value).getKey());
		} else {
			throw new IllegalArgumentException("Unsupported preference type for " + key);
		}
		editor.apply();
	}

	/**
	 * True once a value has been stored under the key.
	 */
	public boolean isSet() {
		return preferences.contains(key);
	}

	/**
	 * Removes the stored value, so getValue returns the default again.
	 */
	public void clear() {
		preferences.edit().remove(key).apply();
	}

	public void addListener(PrefListener listener) {
		if (listeners.isEmpty()) {
			preferences.registerOnSharedPreferenceChangeListener(changeListener);
		}
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(PrefListener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty()) {
			preferences.unregisterOnSharedPreferenceChangeListener(changeListener);
		}
	}
}
