/*
 * Shows custom dialog fragments for the ATE preference types on a preference screen. When a
 * preference asks for its dialog, onDisplayPreferenceDialog first lets the callback fragment and
 * then the activity claim it. Otherwise it builds one with createDialogFragment, and it leaves any
 * other preference to the androidx default.
 */
package allen.town.focus_common.common.prefs.supportv7;

import allen.town.focus_common.common.prefs.supportv7.dialogs.ATEListPreferenceDialogFragmentCompat;
import allen.town.focus_common.common.prefs.supportv7.dialogs.ATEMultiListPreferenceDialogFragmentCompat;
import allen.town.focus_common.common.prefs.supportv7.dialogs.ATEPreferenceDialogFragment;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Handles {@link ATEListPreference}, {@link ATEMultiListPreference} and
 * {@link ATEDialogPreference}
 */
public abstract class ATEPreferenceFragmentCompat extends PreferenceFragmentCompat {

    @Nullable
    public DialogFragment createDialogFragment(Preference preference) {
        // Checks run in order and the first match wins. Each dialog gets only the preference key,
        // and any other type yields null so the caller falls back to super.
        if (preference instanceof ATEListPreference) {
            return ATEListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else if (preference instanceof ATEDialogPreference) {
            return ATEPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof ATEMultiListPreference) {
            return ATEMultiListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        }
        return null;
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // A true return from either callback means the dialog was handled elsewhere, so none is
        // shown here.
        if (getCallbackFragment() instanceof OnPreferenceDisplayDialogCallback) {
            if (((OnPreferenceDisplayDialogCallback) getCallbackFragment())
                    .onPreferenceDisplayDialog(this, preference)) {
                return;
            }
        }

        if (getActivity() instanceof OnPreferenceDisplayDialogCallback) {
            if (((OnPreferenceDisplayDialogCallback) getActivity())
                    .onPreferenceDisplayDialog(this, preference)) {
                return;
            }
        }

        // Skipping creation while a fragment with this tag exists keeps a repeated tap from
        // stacking a second dialog.
        if (getFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") == null) {
            final DialogFragment f = createDialogFragment(preference);
            if (f != null) {
                // Registering this fragment as the target lets the dialog reach back to the
                // fragment that opened it.
                f.setTargetFragment(this, 0);
                f.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
                return;
            }
        }

        super.onDisplayPreferenceDialog(preference);
    }
}
