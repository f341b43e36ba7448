/*
 * Helpers for settings screens that tint preference icons and keep a ListPreference's summary in
 * step with its chosen value. setupListPreference and setupRefreshInterval set the first summary
 * from the stored value, or from a default string when nothing is stored. They then install a
 * change listener that updates the summary. The refresh interval listener also reschedules
 * background sync. Summaries come from a string array read in parallel with the preference's entry
 * values.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.R;
import allen.town.focus.reader.service.WorkScheduler;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus_common.common.prefs.supportv7.ATEPreferenceFragmentCompat;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.annotation.ArrayRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

public abstract class BasePreferenceFragment extends ATEPreferenceFragmentCompat {

    public BasePreferenceFragment() {
    }

    abstract public void onPreferenceValueChanged(String preference, @Nullable String value);

    /**
     * Finds the index of value among the entry values and shows the summary at that index; value
     * must be non-null. For example, entry values 15, 30 and 60 with value 30 give index 1 and
     * summaries[1]. If nothing matches, the index stays 0 and the first summary is shown. The
     * summaries array must be at least as long as the entry values.
     */
    private void setSummaryForValue(ListPreference lp,
                                    String value,
                                    String[] summaries) {
        int indexForValue = 0;
        int length = lp.getEntryValues().length;
        for (int i = 0; i < length; i++) {
            CharSequence lv = lp.getEntryValues()[i];
            if (value.equals(lv)) {
                indexForValue = i;
                break;
            }
        }

        lp.setSummary(summaries[indexForValue]);
    }

    /**
     * This is empty, so subclasses add their preferences by overriding it.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    protected void setTintedIcon(String keyId, @DrawableRes int icon) {
        int iconColor = ThemeUtils.getIconColor(getActivity());
        // mutate gives this preference its own drawable state, so the color filter does not spread
        // to other uses of the same resource.
        Drawable drawable = getResources().getDrawable(icon).mutate();
        drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        // The key must exist, because a null result from findPreference would throw here.
        findPreference(keyId).setIcon(drawable);
    }

    protected void setupListPreference(@StringRes int prefId,
                                       @StringRes int defaultValueId,
                                       @ArrayRes int summariesId,
                                       OnPreferenceChangeCallback callback) {

        final ListPreference listPreference = (ListPreference) findPreference(getString(prefId));
        // A screen without this preference is left untouched.
        if (listPreference == null) {
            return;
        }

        String defaultValue = getString(defaultValueId);
        final String[] summaries = getResources().getStringArray(summariesId);
        String value = listPreference.getValue();
        // When nothing is stored yet, the default string decides the first summary.
        String preValue = value == null ? defaultValue : value;
        setSummaryForValue(listPreference, preValue, summaries);
        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean changed = true;
                // Without a callback every change is accepted. With a callback, its answer decides
                // both whether the summary is updated and, through the return value, whether the
                // preference keeps the new value.
                if (callback != null) {
                    changed = callback.onPreferenceChange(preference, newValue);
                }
                if (changed) {
                    updateListSummary(BasePreferenceFragment.this, listPreference, (String) newValue, summaries);
                }
                return changed;
            }
        });
    }

    protected void setupRefreshInterval() {
        final ListPreference perf = (ListPreference) findPreference(getString(R.string.pref_refresh_interval_key));
        if (perf == null)
            return;

        String defaultValue = getString(R.string.pref_refresh_interval_default_value);
        final String[] summaries = getResources().getStringArray(R.array.pref_refresh_interval_summaries);
        String value = perf.getValue();
        String preValue = value == null ? defaultValue : value;
        setSummaryForValue(perf, preValue, summaries);
        perf.setOnPreferenceChangeListener((preference, newValue) -> {
            String interval = (String) newValue;
            // The summary is updated before the sync is rescheduled, and the change is always
            // accepted.
            updateListSummary(BasePreferenceFragment.this, perf, interval, summaries);
            // The new value is parsed as an int, so every entry value of this list must be a whole
            // number or this throws NumberFormatException.
            WorkScheduler.scheduleBackgroundSync(BasePreferenceFragment.this.getActivity(), Integer.parseInt(interval));
            return true;
        });
    }

    /**
     * A static entry point that forwards to the given fragment's setSummaryForValue.
     */
    static void updateListSummary(BasePreferenceFragment fragment,
                                  ListPreference listPreference,
                                  String newValue,
                                  String[] summaries) {
        fragment.setSummaryForValue(listPreference, newValue, summaries);
    }

    public interface OnPreferenceChangeCallback {
        /**
         * Called when the user changes the preference value.
         * @param preference The Preference whose value changed.
         * @param newValue The new, unsaved value.
         * @return {@code false} to disallow the change, otherwise {@code true}.
         */
        boolean onPreferenceChange(Preference preference, Object newValue);
    }
}
