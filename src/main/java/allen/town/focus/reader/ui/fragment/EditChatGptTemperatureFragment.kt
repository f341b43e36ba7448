/*
 * Shows a dialog that edits a custom temperature setting kept as text in preferences. It prefills
 * an input field with the stored string and writes the trimmed input back from the confirm
 * button's callback. The current account is looked up while the dialog is built in onCreateDialog.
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

class EditChatGptTemperatureFragment : AppCompatDialogFragment() {
    lateinit var edit: EditText
    lateinit var database: ReaderDatabase
    lateinit var account: Account

    companion object {
        /**
         * Shows the dialog with a null tag, so the fragment manager cannot find this instance by
         * tag.
         */
        fun showDialog(fragmentManager: FragmentManager) {
            val dialog = EditChatGptTemperatureFragment()
            dialog.show(fragmentManager, null)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layout = LayoutInflater.from(activity).inflate(R.layout.layout_rename, null)
        val myApp = MyApp
        database = myApp.getDatabase(requireActivity())
        val accountStore = myApp.getDatabase(requireActivity()).accountStore
        // Reads the current account id from preferences and resolves it through the account store.
        val accountId = myApp.getPrefs(requireContext()).currentAccount.value
        account = accountStore.getAccountById(accountId)
        edit = layout.findViewById(R.id.edit)
        // The preference holds a string, so the value is shown as-is with no number formatting.
        edit.setText(myApp.getPrefs(requireContext()).customTemperature.value)
        // The callback stores the trimmed text without parsing it here, so "0.7 " is saved as
        // "0.7" and any non-numeric text is saved unchanged.
        val dialog = AlertDialog.Builder(requireContext())
            .setView(layout).setTitle(R.string.custom_temperature)
            .setNegativeButton(R.string.ok) { _, _ ->
                myApp.getPrefs(requireContext()).customTemperature
                    .setValue(edit.editableText.toString().trim())
            }
            .create()
        // Applied after create() so the helper works on the built dialog.
        ButtonColorHelper.applyButtonColors(dialog)
        return dialog
    }
}
