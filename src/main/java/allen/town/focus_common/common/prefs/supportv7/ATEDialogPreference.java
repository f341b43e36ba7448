package allen.town.focus_common.common.prefs.supportv7;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * A dialog preference whose dialog is ATEPreferenceDialogFragment (see ATEPreferenceFragmentCompat).
 */
public class ATEDialogPreference extends DialogPreference {
    public ATEDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
