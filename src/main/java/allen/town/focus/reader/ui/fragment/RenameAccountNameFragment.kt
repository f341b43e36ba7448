/*
 * Shows a dialog that renames an account. The account arrives as a parcelable fragment argument
 * under the key "account", and its current label prefills the input field. On confirm,
 * confirmRename builds an Account from the stored one with the trimmed text as its label, saves it
 * through the account store, and then posts a DefaultEvent on the app event bus.
 */
package allen.town.focus.reader.ui.fragment

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus.reader.data.Account
import allen.town.focus.reader.data.db.ReaderDatabase
import allen.town.focus.reader.event.DefaultEvent
import allen.town.focus.reader.ui.dialog.ButtonColorHelper
import allen.town.focus.reader.util.BundleBuilder

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager

class RenameAccountNameFragment : AppCompatDialogFragment() {
    /**
     * Stays null when there are no arguments or when the "account" entry is missing or not an
     * Account.
     */
    private var account: Account? = null
    lateinit var edit: EditText
    lateinit var db: ReaderDatabase

    companion object {
        /**
         * Passing the account through arguments rather than a field keeps it available when the
         * fragment is recreated. A null account is placed into the bundle as given.
         */
        fun showDialog(context: Context, fragmentManager: FragmentManager, account: Account?) {
            val dialog = RenameAccountNameFragment()
            val bundle =
                BundleBuilder.create().addParcelable("account", account).bundle
            dialog.arguments = bundle
            dialog.show(fragmentManager, null)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layout = LayoutInflater.from(activity).inflate(R.layout.layout_rename, null)
        db = MyApp.getDatabase(requireContext())
        edit = layout.findViewById(R.id.edit)
        var oldTitle: String? = null
        val args = arguments
        if (args != null) {
            // Reads the entry by key without a type; the safe cast below yields null for a wrong
            // type instead of throwing.
            val value = args["account"]
            if (value != null) {
                val parsed = value as? Account
                account = parsed
                if (parsed != null) {
                    // Prefills the field with the account's label only when the cast succeeded, so
                    // otherwise the field stays empty.
                    edit.setText(parsed.label())
                }
            }
        }
        val dialog =
            AlertDialog.Builder(requireContext()).setView(layout).setTitle(R.string.rename_account_name)
                .setNegativeButton(R.string.ok) { dialogInterface, i -> confirmRename(oldTitle, dialogInterface, i) }
                .create()
        ButtonColorHelper.applyButtonColors(dialog)
        return dialog
    }

    /**
     * Builds the update with Account.builder seeded from the stored account and sets only the
     * label, using the trimmed field text, so " Home " becomes "Home".
     */
    fun confirmRename(oldTitle: String?, dialogInterface: DialogInterface, i: Int) {
        if (edit.editableText.toString().trim() != oldTitle) {
            db.accountStore
                .updateAccount(
                    Account.builder(account)
                        .label(edit.editableText.toString().trim())
                        .build()
                )
            // Posted after updateAccount so listeners see the new label. The event carries no
            // data, so subscribers must read the account again.
            MyApp.getEventBus(requireContext())
                .post(DefaultEvent())
        }
    }
}
