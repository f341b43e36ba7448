/*
 * Asks the user to confirm an action, and reports the caller's id and extra Bundle through a
 * ResultListener, but only when the positive button is pressed. newInstance, or the Builder,
 * stores the title, message, button labels, id and extras in the arguments. onCreateDialog reads
 * them back into the fields that onConfirm uses. The listener is a field set after construction
 * rather than an argument.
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

public class ConfirmDialog extends AppCompatDialogFragment {
  /**
   * This field, like id and message, is filled from the arguments in onCreateDialog. onConfirm
   * therefore sees values only after the dialog has been created.
   */
  private Bundle additionalArgs;
  private int id;
  private ResultListener resultListener;
  private String message;

  public static ConfirmDialog newInstance(int id, String title, String message, String confirmText,
                                          String cancelText, Bundle additionalArgs) {

    // Create new fragment
    ConfirmDialog dialog = new ConfirmDialog();

    Bundle args = BundleBuilder.create()
            .addString("arg_title", title)
            .addString("arg_message", message)
            .addString("arg_confirm", confirmText)
            .addString("arg_cancel", cancelText)
            .addInt("arg_id", id)
            .addBundle("arg_additional_args", additionalArgs)
            .getBundle();

    dialog.setArguments(args);
    return dialog;
  }

  /**
   * Runs only for the positive button. Cancel just dismisses without calling the listener.
   */
  public void onConfirm(DialogInterface dialog, int item) {
    // Pass result to listener
    if (resultListener != null) {
      resultListener.onResult(id, additionalArgs);
    }
    dialog.dismiss();
  }

  public void setResultListener(ResultListener resultListener) {
    this.resultListener = resultListener;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    message = getArguments().getString("arg_message");
    id = getArguments().getInt("arg_id");
    additionalArgs = getArguments().getBundle("arg_additional_args");
    // Bundle.getString with a default returns that default when the key is absent or holds null.
    // So a Builder without a confirm or cancel text falls back to the R.string.ok and
    // R.string.cancel labels.
    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
            .setTitle(getArguments().getString("arg_title"))
            .setMessage(message)
            .setNegativeButton(getArguments().getString("arg_cancel", getString(R.string.cancel)),
                    (dialogInterface, i) -> dialogInterface.dismiss())
            .setPositiveButton(getArguments().getString("arg_confirm", getString(R.string.ok)), this::onConfirm)
            .create();
    ButtonColorHelper.applyButtonColors(alertDialog);
    return alertDialog;
  }

  public interface ResultListener {
    void onResult(int id, Bundle additionalArgs);
  }

  /**
   * The id and message are required, and everything else is optional. Fields left unset are passed
   * to newInstance as null.
   */
  public static class Builder {
    private final int id;
    private final String message;
    private String title;
    private String cancelText;
    private String confirmText;
    private ResultListener listener;
    private Bundle additionalArgs;

    public Builder(int id, String message) {
      this.id = id;
      this.message = message;
    }

    /**
     * The listener is attached after newInstance, because it cannot travel through the argument
     * Bundle.
     */
    public ConfirmDialog build() {
      ConfirmDialog dialog = ConfirmDialog.newInstance(id, title, message, confirmText, cancelText,
              additionalArgs);
      dialog.setResultListener(listener);
      return dialog;
    }

    public Builder setAdditionalArgs(Bundle additionalArgs) {
      this.additionalArgs = additionalArgs;
      return this;
    }

    public Builder setCancelText(String cancelText) {
      this.cancelText = cancelText;
      return this;
    }

    public Builder setConfirmText(String confirmText) {
      this.confirmText = confirmText;
      return this;
    }

    public Builder setListener(ResultListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }

  }
}
