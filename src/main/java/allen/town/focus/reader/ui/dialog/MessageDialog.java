/*
 * Shows a single message with an OK button that dismisses it. show() puts the message into the
 * arguments and shows the dialog through the activity's support fragment manager, and
 * onCreateDialog reads the message back.
 */
package allen.town.focus.reader.ui.dialog;

import allen.town.focus.reader.R;
import allen.town.focus.reader.util.BundleBuilder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

public class MessageDialog extends AppCompatDialogFragment {

  /**
   * Fragments need a public no-argument constructor so the framework can recreate them. The
   * message survives recreation because it is stored in the arguments.
   */
  public MessageDialog() {
  }

  private void onOkClicked(DialogInterface dialogInterface, int buttonId) {
    dismiss();
  }

  @SuppressWarnings("WeakerAccess")
  public static void show(FragmentActivity activity, String message) {
    MessageDialog dialog = new MessageDialog();

    Bundle args = BundleBuilder.create()
            .addString("prompt_message_key", message)
            .getBundle();
    dialog.setArguments(args);
    dialog.show(activity.getSupportFragmentManager(), null);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
            .setMessage(getArguments().getString("prompt_message_key"))
            .setPositiveButton(R.string.ok, (dialogInterface, buttonId) ->
                    MessageDialog.this.onOkClicked(dialogInterface, buttonId)
            )
            .create();

    ButtonColorHelper.applyButtonColors(alertDialog);
    return alertDialog;
  }
}
