/*
 * Passes each checkbox toggle in the multi-select dialog to
 * ATEMultiListPreferenceDialogFragmentCompat.handleMultiChoiceClick with its fragment, so the
 * fragment's checked flags follow the user's clicks.
 */
package allen.town.focus_common.common.prefs.supportv7.dialogs;

import android.content.DialogInterface;

public final class MultiListPreferenceChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

    public final ATEMultiListPreferenceDialogFragmentCompat fragment;

    public MultiListPreferenceChoiceListener(ATEMultiListPreferenceDialogFragmentCompat fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean value) {
        ATEMultiListPreferenceDialogFragmentCompat.handleMultiChoiceClick(fragment, dialog, which, value);
    }
}
