/*
 * Shows a dialog that edits the stored base URL for the OpenAI-style API. It fills an input field
 * from the saved preference and writes the trimmed text back when the confirm button is pressed.
 * The dialog is built once in onCreateDialog, and saving happens only inside the button callback.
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

class EditChatGptBaseUrlFragment : AppCompatDialogFragment() {
    lateinit var edit: EditText
    lateinit var database: ReaderDatabase
    lateinit var account: Account

    companion object {
        /**
         * Shows the dialog with a null tag, so the fragment manager cannot look it up by tag
         * later.
         */
        fun showDialog(fragmentManager: FragmentManager) {
            val dialog = EditChatGptBaseUrlFragment()
            dialog.show(fragmentManager, null)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflates the shared rename layout with no parent because AlertDialog.setView attaches it
        // later.
        val layout = LayoutInflater.from(activity).inflate(R.layout.layout_rename, null)
        val myApp = MyApp
        database = myApp.getDatabase(requireActivity())
        val accountStore = myApp.getDatabase(requireActivity()).accountStore
        // Reads the current account id from preferences and resolves it through the account store,
        // which fills the account field before the dialog is built.
        val accountId = myApp.getPrefs(requireContext()).currentAccount.value
        account = accountStore.getAccountById(accountId)
        edit = layout.findViewById(R.id.edit)
        // The hint shows only while the field is empty, so it never overwrites a stored URL.
        edit.hint = "https://api.openai.com/v1/"
        edit.setText(myApp.getPrefs(requireContext()).chatGptBaseUrl.value)
        val dialog = AlertDialog.Builder(requireContext())
            .setView(layout).setTitle(R.string.intput_open_ai_base_url_key)
            .setNegativeButton(R.string.ok) { _, _ ->
                myApp.getPrefs(requireContext()).chatGptBaseUrl
                    .setValue(edit.editableText.toString().trim())
            }
            .create()
        // Runs after create() so the helper works on the built dialog instance.
        ButtonColorHelper.applyButtonColors(dialog)
        return dialog
    }
}
