/*
 * Works like the title dialog but for a subscription's feed URL: it pre-fills the URL, compares
 * the trimmed input with it and changes the URL only through the local RSS sync manager. show
 * stores the subscription under "feed", and onCreateDialog reads it, resolves the database and the
 * active account, and binds confirmRename to the button with the starting URL captured. For
 * accounts whose SyncService is not a LocalRssSyncManager, confirming only closes the dialog.
 */
package allen.town.focus.reader.ui.fragment

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus.reader.api.localRss.LocalRssSyncManager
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
 * Change feed URL dialog
 */
class RenameFeedUrlFragment : AppCompatDialogFragment() {
    lateinit var edit: EditText
    lateinit var dataManager: ReaderDatabase
    lateinit var account: Account
    private var feed: Subscription? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutInflater = LayoutInflater.from(activity)
        val view = layoutInflater.inflate(R.layout.layout_rename, null)
        val appComponent = MyApp
        dataManager = appComponent.getDatabase(activity!!)
        // The account comes from the id in the current-account preference. It is later passed to
        // SyncService.forAccount, and the type of the result decides whether the URL change
        // happens at all.
        account = appComponent.getDatabase(activity!!).accountStore
            .getAccountById(appComponent.getPrefs(context!!).currentAccount.value)
        edit = view.findViewById(R.id.edit)
        var feedUrl: String? = null
        if (arguments != null && arguments!!["feed"] != null) {
            feed = arguments!!["feed"] as? Subscription
            if (feed != null) {
                // The URL, not the title, is both shown and used as the baseline, and
                // confirmRename's parameter named feedTitle receives this URL.
                feedUrl = feed!!.feedUrl()
                edit.setText(feedUrl)
            }
        }
        val alertDialog = AlertDialog.Builder(
            requireContext()
        )
            .setView(view)
            .setTitle(R.string.rename_feed_url)
            .setNegativeButton(R.string.ok
            ) { dialogInterface: DialogInterface, i: Int -> confirmRename(feedUrl, dialogInterface, i) }
            .create()
        ButtonColorHelper.applyButtonColors(alertDialog)
        return alertDialog
    }

    fun confirmRename(feedTitle: String?, dialogInterface: DialogInterface, i: Int) {
        // Input that equals the stored URL apart from surrounding spaces is treated as unchanged
        // and skipped.
        if (edit.editableText.toString().trim() != feedTitle) {
            val syncService = SyncService.forAccount(
                requireContext(),
                account
            )
            // The is-check smart-casts the service, so renameFeedUrl, which is reached only
            // through LocalRssSyncManager here, can be called; any other service type is left
            // untouched.
            if (syncService is LocalRssSyncManager) syncService.renameFeedUrl(
                feed,
                edit.editableText.toString().trim())
        }
    }


    companion object {
        @JvmStatic
        fun show(
            context: Context,
            fragmentManager: FragmentManager,
            feedTitle: Subscription?
        ) {
            // The dialog is shown only when the pro check passes. The "feed" key must match
            // the one read in onCreateDialog.
            if (MyApp.getInstance().isPurchase(context, true)) {
                val builder = BundleBuilder.create()
                    .addParcelable("feed", feedTitle)
                val renameFeedFragment = RenameFeedUrlFragment()
                renameFeedFragment.arguments = builder.bundle
                renameFeedFragment.show(fragmentManager, null)
            }
        }
    }
}
