package allen.town.focus_common.common.prefs.supportv7;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.MultiSelectListPreference;

/**
 * A multi-select list preference whose dialog is ATEMultiListPreferenceDialogFragmentCompat (see
 * ATEPreferenceFragmentCompat).
 */
public class ATEMultiListPreference extends MultiSelectListPreference {
    public ATEMultiListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** One flag per entry: whether its value is in the stored set. */
    @Override
    public boolean[] getSelectedItems() {
        return super.getSelectedItems();
    }
}
