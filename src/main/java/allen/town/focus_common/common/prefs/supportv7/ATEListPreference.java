package allen.town.focus_common.common.prefs.supportv7;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * A list preference whose dialog is ATEListPreferenceDialogFragmentCompat (see
 * ATEPreferenceFragmentCompat).
 */
public class ATEListPreference extends ListPreference {
    public ATEListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
