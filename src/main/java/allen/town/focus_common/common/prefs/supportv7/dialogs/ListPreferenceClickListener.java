/*
 * Forwards each click in the list dialog to ATEListPreferenceDialogFragmentCompat.handleClick,
 * passing the fragment it was built for along with the dialog and the clicked position.
 */
package allen.town.focus_common.common.prefs.supportv7.dialogs;

import android.content.DialogInterface;

public final class ListPreferenceClickListener implements DialogInterface.OnClickListener {

    public final ATEListPreferenceDialogFragmentCompat fragment;

    public ListPreferenceClickListener(ATEListPreferenceDialogFragmentCompat fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ATEListPreferenceDialogFragmentCompat.handleClick(fragment, dialog, which);
    }
}
