/*
 * Shows an editable dialog pre-filled with a subscription's title. When the trimmed text differs
 * from that title, it asks the current account's SyncService to rename the subscription. The
 * companion show stores the subscription in the arguments under "feed", and onCreateDialog reads
 * it back, resolves the database and the active account, and wires the button to confirmRename.
 * The starting title is kept in a local and passed through the button lambda, so the comparison
 * uses the title as it was when the dialog was built.
 */
package allen.town.focus.reader.ui.fragment

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus.reader.data.Account
import allen.town.focus.reader.data.Subscription
import allen.town.focus.reader.data.db.ReaderDatabase
import allen.town.focus.reader.service.SyncService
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

/**
 * Rename feed dialog
 */
class RenameFeedFragment : AppCompatDialogFragment() {
    /**
     * Set in onCreateDialog, and confirmRename reads it, so the dialog must be created before a
     * confirm can run.
     */
    lateinit var edit: EditText
    lateinit var dataManager: ReaderDatabase
    lateinit var account: Account
    private var feed: Subscription? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutInflater = LayoutInflater.from(activity)
        val view = layoutInflater.inflate(R.layout.layout_rename, null)
        val appComponent = MyApp
        dataManager = appComponent.getDatabase(activity!!)
        // The account is looked up by the id held in the current-account preference, so the rename
        // goes to whichever account is active when the dialog opens.
        account = appComponent.getDatabase(activity!!).accountStore
            .getAccountById(appComponent.getPrefs(context!!).currentAccount.value)
        edit = view.findViewById(R.id.edit)
        var feedTitleStr: String? = null
        if (arguments != null && arguments!!["feed"] != null) {
            // A value under "feed" that is not a Subscription leaves feed null and the text field
            // empty.
            feed = arguments!!["feed"] as? Subscription
            if (feed != null) {
                feedTitleStr = feed!!.title()
                edit.setText(feedTitleStr)
            }
        }
        val alertDialog = AlertDialog.Builder(
            requireContext()
        )
            .setView(view)
            .setTitle(R.string.rename_feed)
            .setNegativeButton(R.string.ok
            ) { dialogInterface: DialogInterface, i: Int -> confirmRename(feedTitleStr, dialogInterface, i) }
            .create()
        ButtonColorHelper.applyButtonColors(alertDialog)
        return alertDialog
    }

    fun confirmRename(feedTitle: String?, dialogInterface: DialogInterface, i: Int) {
        // Only the input is trimmed before the comparison. For example, the title "News" with the
        // input " News " counts as unchanged, and no call is made. If no feed was passed,
        // feedTitle is null, so any input leads to renameSubscription with a null feed.
        if (edit.editableText.toString().trim() != feedTitle) {
            val syncService = SyncService.forAccount(
                requireContext(),
                account
            )
            syncService.renameSubscription(feed, edit.editableText.toString().trim())
        }
    }

    companion object {
        @JvmStatic
        fun show(
            context: Context,
            fragmentManager: FragmentManager,
            feedTitle: Subscription?
        ) {
            // Nothing is shown unless the pro check passes. The "feed" key must match the
            // one read in onCreateDialog.
            if (MyApp.getInstance().isPurchase(context, true)) {
                val builder = BundleBuilder.create()
                    .addParcelable("feed", feedTitle)
                val renameFeedFragment = RenameFeedFragment()
                renameFeedFragment.arguments = builder.bundle
                renameFeedFragment.show(fragmentManager, null)
            }
        }
    }
}
