/*
 * Shows a ListPreference's entries as a single-choice list in the base material dialog, with the
 * current value preselected and no OK button. A tap records the entry's index, marks the outcome
 * positive and dismisses the dialog. The base class's dismiss handling then calls
 * onDialogClosed(true), which stores that entry's value if the change listener accepts it.
 */
package allen.town.focus_common.common.prefs.supportv7.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.preference.ListPreference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Single-choice dialog of a ListPreference: tapping an entry stores its value and closes the dialog.
 */
public class ATEListPreferenceDialogFragmentCompat extends ATEPreferenceDialogFragment {

    /**
     * Index into both entries and entryValues. It is -1 when the stored value matches no entry,
     * and then closing without a tap stores nothing.
     */
    private int clickedDialogEntryIndex;

    public static ATEListPreferenceDialogFragmentCompat newInstance(String key) {
        final ATEListPreferenceDialogFragmentCompat fragment = new ATEListPreferenceDialogFragmentCompat();
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    public static void handleClick(ATEListPreferenceDialogFragmentCompat fragment, DialogInterface dialog, int which) {
        fragment.onEntryClicked(dialog, which);
    }

    private ListPreference getListPreference() {
        return (ListPreference) getPreference();
    }

    @Override
    protected void onPrepareDialogBuilder(MaterialAlertDialogBuilder builder) {
        super.onPrepareDialogBuilder(builder);
        final ListPreference preference = getListPreference();
        if (preference.getEntries() == null || preference.getEntryValues() == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }
        // Example: with entryValues {"a","b","c"} and value "b", index 1 is preselected; tapping
        // index 2 later stores "c".
        clickedDialogEntryIndex = preference.findIndexOfValue(preference.getValue());
        builder.setSingleChoiceItems(preference.getEntries(), clickedDialogEntryIndex, new ListPreferenceClickListener(this));
        // The entry tap itself confirms, so there is no OK button.
        builder.setPositiveButton(null, null);
    }

    private void onEntryClicked(DialogInterface dialog, int which) {
        clickedDialogEntryIndex = which;
        // onClick must come before dismiss, because dismissing runs onDialogClosed with the
        // recorded button; in the reverse order the result would be negative and the choice
        // dropped.
        onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        final ListPreference preference = getListPreference();
        if (positiveResult && clickedDialogEntryIndex >= 0) {
            String value = preference.getEntryValues()[clickedDialogEntryIndex].toString();
            if (preference.callChangeListener(value)) {
                preference.setValue(value);
            }
        }
    }
}
