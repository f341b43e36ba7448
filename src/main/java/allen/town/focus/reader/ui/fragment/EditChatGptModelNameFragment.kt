/*
 * Shows a dialog that edits the stored model name used for OpenAI requests. It prefills an input
 * field from the saved preference and stores the trimmed text when the confirm button is pressed.
 * Everything is set up in onCreateDialog, and the preference is written only from the button
 * callback.
 */
package allen.town.focus.reader.ui.fragment

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus.reader.data.Account
import allen.town.focus.reader.data.db.ReaderDatabase
import allen.town.focus.reader.ui.dialog.ButtonColorHelper

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager

class EditChatGptModelNameFragment : AppCompatDialogFragment() {
    lateinit var edit: EditText
    lateinit var database: ReaderDatabase
    lateinit var account: Account

    companion object {
        /**
         * Shows the dialog with a null tag, so repeated calls can stack several instances.
         */
        fun showDialog(fragmentManager: FragmentManager) {
            val dialog = EditChatGptModelNameFragment()
            dialog.show(fragmentManager, null)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The inflated layout must contain an EditText with id edit, which is looked up below.
        val layout = LayoutInflater.from(activity).inflate(R.layout.layout_rename, null)
        val myApp = MyApp
        database = myApp.getDatabase(requireActivity())
        val accountStore = myApp.getDatabase(requireActivity()).accountStore
        // Resolves the current account from the account id stored in preferences before the dialog
        // is built.
        val accountId = myApp.getPrefs(requireContext()).currentAccount.value
        account = accountStore.getAccountById(accountId)
        edit = layout.findViewById(R.id.edit)
        // Prefills the field with the saved model name, so the user edits the stored value rather
        // than starting from empty.
        edit.setText(myApp.getPrefs(requireContext()).chatGptModelName.value)
        val oldTitle: String? = null
        val dialog = AlertDialog.Builder(requireContext()).setView(layout).setTitle(
            R.string.intput_open_ai_model_name
        ).setNegativeButton(R.string.ok) { _, _ ->
            if (edit.editableText.toString().trim() != oldTitle) {
                // Saves the trimmed text, so " gpt-4 " becomes "gpt-4", and blank input stores an
                // empty string.
                myApp.getPrefs(requireContext()).chatGptModelName
                    .setValue(edit.editableText.toString().trim())
            }
        }.create()
        // Runs after create() because the helper needs the built dialog.
        ButtonColorHelper.applyButtonColors(dialog)
        return dialog
    }
}
