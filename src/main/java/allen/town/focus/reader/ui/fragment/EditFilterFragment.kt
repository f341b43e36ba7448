/*
 * Edits up to six keyword filters for one feed that share a single remove-or-keep mode, stored as
 * a FeedConfig in the database under the current account. showFilterDialog passes the feed id
 * under the "filter" argument. onCreateDialog resolves the database and account, then subscribes
 * to that feed's config on the io scheduler and fills the fields on the main thread. The OK button
 * collects the non-empty fields into FeedFilter entries and saves them. The subscription is kept
 * in a field so onDestroy can end it and no later emission reaches the views.
 */
package allen.town.focus.reader.ui.fragment

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus.reader.data.Account
import allen.town.focus.reader.data.FeedConfig
import allen.town.focus.reader.data.FeedFilter
import allen.town.focus.reader.data.db.ReaderDatabase
import allen.town.focus.reader.ui.dialog.ButtonColorHelper
import allen.town.focus.reader.util.BundleBuilder
import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class EditFilterFragment : AppCompatDialogFragment() {
    lateinit var filterRadio: RadioButton
    lateinit var keepRadio: RadioButton
    lateinit var filterRadioGroup: RadioGroup
    lateinit var filterEdit1: EditText
    lateinit var filterEdit2: EditText
    lateinit var filterEdit3: EditText
    lateinit var filterEdit4: EditText
    lateinit var filterEdit5: EditText
    lateinit var filterEdit6: EditText
    lateinit var db: ReaderDatabase
    lateinit var account: Account

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = LayoutInflater.from(activity)
        val view = builder.inflate(R.layout.layout_edit_filter, null)
        db = MyApp.getDatabase(activity!!)
        // The account is looked up synchronously by the id held in the currentAccount pref, on the
        // thread that builds the dialog.
        account = MyApp.getDatabase(activity!!).accountStore.getAccountById(MyApp.getPrefs(context!!).currentAccount.value)
        filterRadio = view.findViewById(R.id.filter_radio)
        keepRadio = view.findViewById(R.id.keep_radio)
        filterRadioGroup = view.findViewById(R.id.filter_radio_group)
        filterEdit1 = view.findViewById(R.id.filter_edit1)
        filterEdit2 = view.findViewById(R.id.filter_edit2)
        filterEdit3 = view.findViewById(R.id.filter_edit3)
        filterEdit4 = view.findViewById(R.id.filter_edit4)
        filterEdit5 = view.findViewById(R.id.filter_edit5)
        filterEdit6 = view.findViewById(R.id.filter_edit6)
        val bundle = arguments
        if (bundle != null) {
            // This is the feed id put under the "filter" key by showFilterDialog. If the value is
            // missing or is not a String, feedId stays null, nothing loads and OK saves nothing.
            val filter = bundle.get("filter")
            if (filter != null) {
                val id = filter as? String
                feedId = id
                id?.run {
                    // Every emission rewrites the fields from index 0 up. Entries past the sixth
                    // are ignored, and a field with no matching entry keeps whatever text it
                    // already had.
                    configSubscription = db.entryStore.observeFeedConfig(account, this).subscribeOn(Schedulers.io())
                        .observeOn(
                            AndroidSchedulers.mainThread()
                        )
                        .subscribe { conf: FeedConfig ->
                            conf.feedFilter?.run {
                                if (this.isNotEmpty()) {
                                    for ((index, feedFilter) in this.withIndex()) {
                                        // The radio is set once per entry, so the last entry
                                        // decides. For example, [REMOVE, KEEP] leaves the keep
                                        // radio checked.
                                        if (feedFilter.filterType == FeedFilter.FilterType.REMOVE.ordinal) {
                                            filterRadio.isChecked = true
                                        } else {
                                            keepRadio.isChecked = true
                                        }
                                        when (index) {
                                            0 -> filterEdit1.setText(feedFilter.filterStr)
                                            1 -> filterEdit2.setText(feedFilter.filterStr)
                                            2 -> filterEdit3.setText(feedFilter.filterStr)
                                            3 -> filterEdit4.setText(feedFilter.filterStr)
                                            4 -> filterEdit5.setText(feedFilter.filterStr)
                                            5 -> filterEdit6.setText(feedFilter.filterStr)
                                        }
                                    }
                                }
                            }
                        }
                }
            }
        }
        val dialog = AlertDialog.Builder(requireContext())
            .setView(view)

            .setNegativeButton(R.string.ok) { _, _ ->
                val filterType = if (filterRadioGroup.checkedRadioButtonId == R.id.filter_radio) {
                    // If neither radio is checked, the id is -1 and the fields are saved as KEEP.
                    FeedFilter.FilterType.REMOVE.ordinal
                } else {
                    FeedFilter.FilterType.KEEP.ordinal
                }
                // Saving needs both the pro check to pass and a non-null feedId.
                if (MyApp.getInstance().isPurchase(context, true)) {
                    feedId?.let {
                        // A new config is built from only the feed id and account id; this handler
                        // sets only its feedFilter.
                        val feedConfig = FeedConfig(it, account.id())
                        val list = ArrayList<FeedFilter>()

                        // Emptiness is tested before trimming. A field holding only spaces, such
                        // as "  ", passes the test and is stored as "".
                        if (filterEdit1.text.toString().isNotEmpty()) {
                            val feedFilter = FeedFilter()
                            feedFilter.filterStr = filterEdit1.text.toString().trim()
                            // All entries get the same type from the single radio group; per-entry
                            // types are not kept.
                            feedFilter.filterType = filterType
                            list.add(feedFilter)
                        }
                        if (filterEdit2.text.toString().isNotEmpty()) {
                            val feedFilter = FeedFilter()
                            feedFilter.filterStr = filterEdit2.text.toString().trim()
                            feedFilter.filterType = filterType
                            list.add(feedFilter)
                        }
                        if (filterEdit3.text.toString().isNotEmpty()) {
                            val feedFilter = FeedFilter()
                            feedFilter.filterStr = filterEdit3.text.toString().trim()
                            feedFilter.filterType = filterType
                            list.add(feedFilter)
                        }
                        if (filterEdit4.text.toString().isNotEmpty()) {
                            val feedFilter = FeedFilter()
                            feedFilter.filterStr = filterEdit4.text.toString().trim()
                            feedFilter.filterType = filterType
                            list.add(feedFilter)
                        }
                        if (filterEdit5.text.toString().isNotEmpty()) {
                            val feedFilter = FeedFilter()
                            feedFilter.filterStr = filterEdit5.text.toString().trim()
                            feedFilter.filterType = filterType
                            list.add(feedFilter)
                        }
                        if (filterEdit6.text.toString().isNotEmpty()) {
                            val feedFilter = FeedFilter()
                            feedFilter.filterStr = filterEdit6.text.toString().trim()
                            feedFilter.filterType = filterType
                            list.add(feedFilter)
                        }
                        // If all six fields are empty, an empty list is saved for the feed.
                        feedConfig.feedFilter = list
                        db.entryStore.saveFeedConfig(account, feedId, feedConfig)
                    }
                }
            }
            .create()
        ButtonColorHelper.applyButtonColors(dialog)
        return dialog
    }

    override fun onDestroy() {
        // Ending the subscription stops a late config emission from writing into the views of a
        // destroyed dialog.
        configSubscription?.unsubscribe()
        configSubscription = null
        super.onDestroy()
    }

    private var configSubscription: Subscription? = null

    /**
     * Set only in onCreateDialog from the arguments; the OK handler saves only while it is
     * non-null.
     */
    private var feedId: String? = null

    companion object {
        @JvmStatic
        fun showFilterDialog(
            fragmentManager: FragmentManager,
            feedID: String?
        ) {
            EditFilterFragment().apply {
                // A null feedID leaves no feed id to read back, so the dialog opens blank and OK
                // stores nothing.
                arguments = BundleBuilder.create().addString("filter", feedID).bundle
            }.show(fragmentManager, null)
        }
    }
}
