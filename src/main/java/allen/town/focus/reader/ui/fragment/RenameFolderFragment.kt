/*
 * Prompts for a new folder name, pre-filled with the label of a CategoryGroup's category. On
 * confirm it asks the active account's SyncService to rename the folder when the trimmed input
 * differs from that label. show puts the group in the arguments under "category", behind the
 * purchase check, and onCreateDialog reads it back, resolves the database and the account, and
 * captures the starting label for the button lambda. The group itself is kept in a field so
 * confirmRename can pass it along.
 */
package allen.town.focus.reader.ui.fragment

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus.reader.data.Account
import allen.town.focus.reader.data.db.ReaderDatabase
import allen.town.focus.reader.service.SyncService
import allen.town.focus.reader.ui.dialog.ButtonColorHelper
import allen.town.focus.reader.ui.reading.CategoryGroup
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

/**
 * Rename folder dialog
 */
class RenameFolderFragment : AppCompatDialogFragment() {
    lateinit var edit: EditText
    lateinit var dataManager: ReaderDatabase
    lateinit var account: Account
    /**
     * Stays null when no "category" argument was given or the value is not a CategoryGroup.
     */
    private var group: CategoryGroup? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutInflater = LayoutInflater.from(activity)
        val view = layoutInflater.inflate(R.layout.layout_rename, null)
        val appComponent = MyApp
        dataManager = appComponent.getDatabase(activity!!)
        account = appComponent.getDatabase(activity!!).accountStore
            .getAccountById(appComponent.getPrefs(context!!).currentAccount.value)
        edit = view.findViewById(R.id.edit)
        var folderTitleStr: String? = null
        if (arguments != null && arguments!!["category"] != null) {
            group = arguments!!["category"] as? CategoryGroup
            if (group != null) {
                // The label is read once here, so later changes to the group do not move the
                // baseline that confirmRename compares against.
                folderTitleStr = group!!.category.label()
                edit.setText(folderTitleStr)
            }
        }
        val alertDialog = AlertDialog.Builder(
            requireContext()
        )
            .setView(view)
            .setTitle(R.string.rename_folder)
            .setNegativeButton(R.string.ok
            ) { dialogInterface: DialogInterface, i: Int -> confirmRename(folderTitleStr, dialogInterface, i) }
            .create()
        ButtonColorHelper.applyButtonColors(alertDialog)
        return alertDialog
    }

    fun confirmRename(folderTitle: String?, dialogInterface: DialogInterface, i: Int) {
        // For example, the label "Tech" with the input "Tech  " is treated as unchanged. With no
        // group the label is null, so any input, even an empty one, leads to renameFolder with a
        // null group.
        if (edit.editableText.toString().trim() != folderTitle) {
            val syncService = SyncService.forAccount(
                requireContext(),
                account
            )
            syncService.renameFolder(
                group,
                edit.editableText.toString().trim())
        }
    }


    companion object {
        @JvmStatic
        fun show(
            context: Context,
            fragmentManager: FragmentManager,
            category: CategoryGroup?
        ) {
            // No dialog appears if the pro check fails. The "category" key must match the one
            // onCreateDialog reads.
            if (MyApp.getInstance().isPurchase(context, true)) {
                val builder = BundleBuilder.create()
                    .addParcelable("category", category)
                val renameFolderFragment = RenameFolderFragment()
                renameFolderFragment.arguments = builder.bundle
                renameFolderFragment.show(fragmentManager, null)
            }
        }
    }
}
