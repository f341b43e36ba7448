/*
 * Float preference that clamps each write into a fixed range before storing it.
 */
package allen.town.focus.reader.settings;

import android.content.SharedPreferences;

public class ClampedFloatPreference extends Preference2<Float> {

  private final float minValue;
  private final float maxValue;

  public ClampedFloatPreference(final SharedPreferences preferences, final String key,
                                final float minValue, final float maxValue, final float defaultValue) {
    super(preferences, key, defaultValue);
    this.minValue = minValue;
    this.maxValue = maxValue;
  }

  @Override
  public void setValue(final Float newValue) {
    // For a range of 0.5 to 2.0, 3.0 becomes 2.0 and 0.1 becomes 0.5. A null newValue throws when
    // unboxed.
    final float clampedValue = Math.max(Math.min(newValue, maxValue), minValue);

    // apply() commits in the background and returns no result.
    preferences.edit().putFloat(key, clampedValue).apply();
  }
}
