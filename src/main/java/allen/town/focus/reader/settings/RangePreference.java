/*
 * A float preference whose setter clamps the value into the range given at construction before
 * storing it under the key.
 */
package allen.town.focus.reader.settings;

import android.content.SharedPreferences;

public class RangePreference extends Preference2<Float> {

	private final float minValue;
	private final float maxValue;


	public RangePreference(SharedPreferences preferences, String key, float minValue, float maxValue, float defaultValue) {
		super(preferences, key, defaultValue);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public void setValue(Float valueInRange) {
		float rangedValue = Math.max(Math.min(valueInRange, maxValue), minValue);
		preferences.edit().putFloat(key, rangedValue).apply();
	}

}
