/*
 * Builds a DialogPreference's dialog and reports its outcome once, on dismiss. The preference is
 * looked up lazily by key in the target fragment and cached. onCreateDialog fills the builder from
 * it, then lets subclasses adjust it. Every button click goes through onClick, which only records
 * which button it was, and onDismiss turns that into positiveResult, so any other way of closing
 * counts as negative.
 */
package allen.town.focus_common.common.prefs.supportv7.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.preference.DialogPreference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The material dialog of a DialogPreference: title, icon, message and buttons come from the
 * preference (found by the "key" argument in the target preference fragment); subclasses add their
 * content in onPrepareDialogBuilder and take the outcome in onDialogClosed.
 */
public class ATEPreferenceDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private DialogPreference preference;
    /**
     * Starts as negative, and is reset to negative in onCreateDialog, so back, an outside tap or a
     * dismiss from code all give onDialogClosed(false).
     */
    private int whichButtonClicked = DialogInterface.BUTTON_NEGATIVE;

    public static ATEPreferenceDialogFragment newInstance(String key) {
        final ATEPreferenceDialogFragment fragment = new ATEPreferenceDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    public DialogPreference getPreference() {
        if (preference == null) {
            // The target fragment must be set and must implement DialogPreference.TargetFragment;
            // otherwise the cast fails here, or a null target fails on the next line.
            DialogPreference.TargetFragment target = (DialogPreference.TargetFragment) getTargetFragment();
            preference = target.findPreference(requireArguments().getString("key"));
        }
        return preference;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        whichButtonClicked = DialogInterface.BUTTON_NEGATIVE;
        DialogPreference preference = getPreference();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(preference.getDialogTitle())
                .setIcon(preference.getDialogIcon())
                .setMessage(preference.getDialogMessage())
                .setPositiveButton(preference.getPositiveButtonText(), this)
                .setNegativeButton(preference.getNegativeButtonText(), this);
        // Runs after the defaults so a subclass can replace them, as the list subclass does when
        // it removes the positive button.
        onPrepareDialogBuilder(builder);
        return builder.create();
    }

    protected void onPrepareDialogBuilder(MaterialAlertDialogBuilder builder) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        whichButtonClicked = which;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        onDialogClosed(whichButtonClicked == DialogInterface.BUTTON_POSITIVE);
    }

    public void onDialogClosed(boolean positiveResult) {
    }
}
