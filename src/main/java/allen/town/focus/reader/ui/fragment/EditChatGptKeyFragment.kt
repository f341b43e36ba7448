/*
 * Shows a dialog that edits the stored OpenAI API key. It prefills an input field from the saved
 * preference and writes the trimmed text back to preferences from the confirm button's callback.
 * The layout, the lookup of the current account and the dialog are all set up in onCreateDialog
 * before the dialog is returned.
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

class EditChatGptKeyFragment : AppCompatDialogFragment() {
    lateinit var edit: EditText
    lateinit var database: ReaderDatabase
    lateinit var account: Account

    companion object {
        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager) {
            val dialog = EditChatGptKeyFragment()
            dialog.show(fragmentManager, null)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Uses the same rename layout as the other edit dialogs, and the layout must contain an
        // EditText with id edit.
        val layout = LayoutInflater.from(activity).inflate(R.layout.layout_rename, null)
        val myApp = MyApp
        database = myApp.getDatabase(requireActivity())
        val accountStore = myApp.getDatabase(requireActivity()).accountStore
        // The current account id comes from preferences and is resolved through the account store
        // before the dialog is built.
        val accountId = myApp.getPrefs(requireContext()).currentAccount.value
        account = accountStore.getAccountById(accountId)
        edit = layout.findViewById(R.id.edit)
        // Prefills the field with the key that is already stored, so pressing the button without
        // editing writes back the same trimmed value.
        edit.setText(myApp.getPrefs(requireContext()).chatGptKey.value)
        val oldTitle: String? = null
        val dialog = AlertDialog.Builder(requireContext())
            .setView(layout).setTitle(R.string.intput_open_ai_key)
            .setNegativeButton(R.string.ok) { _, _ ->
                if (edit.editableText.toString().trim() != oldTitle) {
                    // Trims before storing, so pasted keys with a trailing newline or spaces are
                    // saved without them.
                    myApp.getPrefs(requireContext()).chatGptKey
                        .setValue(edit.editableText.toString().trim())
                }
            }
            .create()
        ButtonColorHelper.applyButtonColors(dialog)
        return dialog
    }
}
