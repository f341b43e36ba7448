/*
 * Dialog for a multi-select list preference. It shows the preference's entries with checkboxes and
 * records each toggle in a boolean array. On OK it turns the checked positions into a set of entry
 * values and saves them only if the change listener allows. onPrepareDialogBuilder must run before
 * onDialogClosed, because it fills the array that onDialogClosed reads.
 */
package allen.town.focus_common.common.prefs.supportv7.dialogs;

import allen.town.focus_common.common.prefs.supportv7.ATEMultiListPreference;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.HashSet;
import java.util.Set;

public class ATEMultiListPreferenceDialogFragmentCompat extends ATEPreferenceDialogFragment {

    /**
     * One flag per entry, in entry order. The array starts from the preference's current selection
     * and is updated by each checkbox click.
     */
    private boolean[] checkedItems;

    /**
     * Static bridge so MultiListPreferenceChoiceListener can reach the private updateChecked.
     */
    public static void handleMultiChoiceClick(ATEMultiListPreferenceDialogFragmentCompat fragment, DialogInterface dialog, int which, boolean isChecked) {
        fragment.updateChecked(dialog, which, isChecked);
    }

    public static ATEMultiListPreferenceDialogFragmentCompat newInstance(String key) {
        final ATEMultiListPreferenceDialogFragmentCompat
                fragment = new ATEMultiListPreferenceDialogFragmentCompat();
        final Bundle b = new Bundle(1);
        // The key is kept in the arguments Bundle, which survives fragment recreation.
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    private ATEMultiListPreference getMultiListPreference() {
        return (ATEMultiListPreference) getPreference();
    }

    private void updateChecked(DialogInterface dialog, int which, boolean isChecked) {
        checkedItems[which] = isChecked;
    }

    @Override
    protected void onPrepareDialogBuilder(MaterialAlertDialogBuilder builder) {
        super.onPrepareDialogBuilder(builder);

        final ATEMultiListPreference preference = getMultiListPreference();

        // Both arrays are required: entries label the rows, and entryValues supply the strings
        // that get saved.
        if (preference.getEntries() == null || preference.getEntryValues() == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }
        checkedItems = preference.getSelectedItems();
        builder.setMultiChoiceItems(preference.getEntries(), preference.getSelectedItems(), new MultiListPreferenceChoiceListener(this));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogClosed(true);
            }
        });
    }

    @Override public void onDialogClosed(boolean positiveResult) {
        ATEMultiListPreference preference = getMultiListPreference();

        Log.i("ATEPreferenceDialog", "onDialogClosed: "+positiveResult);

        // Example: entryValues {a, b, c} with flags {true, false, true} yields {a, c}. A negative
        // result or missing entryValues saves nothing.
        final Set<String> value = new HashSet<>();
        if (positiveResult && preference.getEntryValues() != null) {
            for (int i = 0; i < checkedItems.length; i++) {
                if (checkedItems[i]) {
                    value.add(preference.getEntryValues()[i].toString());
                }
            }
            Log.i("ATEPreferenceDialog", "onDialogClosed: value "+checkedItems.length);
            // The change listener may veto the new set, which leaves the stored values untouched.
            if (preference.callChangeListener(value)) {
                preference.setValues(value);
                Log.i("ATEPreferenceDialog", "onDialogClosed: set value ");
            }
        }
    }

}
