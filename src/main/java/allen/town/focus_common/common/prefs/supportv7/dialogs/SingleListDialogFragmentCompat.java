/*
 * Shows a single-choice list built from the arguments and keeps the tapped index in selected,
 * which survives recreation through the saved state. A tap only records the index; OK passes it to
 * the listener, and Cancel just closes the dialog.
 */
package allen.town.focus_common.common.prefs.supportv7.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * A titled single-choice list: OK hands the chosen index to the listener. The listener is not kept
 * across recreation, so OK on a recreated dialog only closes it.
 */
public class SingleListDialogFragmentCompat extends DialogFragment {

    private DialogInterface.OnClickListener listener;
    /**
     * Starts from the argument and changes with each tap before OK; a caller's -1 leaves no row
     * checked.
     */
    private int selected;

    public static SingleListDialogFragmentCompat newInstance(int selected, String[] items,
                                                             DialogInterface.OnClickListener listener, String title) {
        SingleListDialogFragmentCompat fragment = new SingleListDialogFragmentCompat();
        Bundle args = new Bundle();
        args.putInt("selected", selected);
        args.putStringArray("items", items);
        args.putString("title", title);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Saved state wins over the argument, so a choice made before rotation is kept: with
        // argument 1, a tap on 2 and then a rotation, the list reopens on 2.
        selected = savedInstanceState != null ? savedInstanceState.getInt("selected") : args.getInt("selected");
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(args.getString("title"))
                .setSingleChoiceItems(args.getStringArray("items"), selected, (dialog, which) -> selected = which)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        // The listener receives the chosen index as its which argument, not the
                        // button id.
                        listener.onClick(dialog, selected);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected", selected);
    }
}
