/*
 * Lets the user choose which categories a subscription belongs to and optionally name a new
 * folder. The dialog loads two things off the main thread: the subscription's current categories
 * and all categories of the current account. It then fills a checkbox list, and row taps and
 * checkbox changes keep FolderAdapter's selected set in step. On Done, the adapter compares the
 * selection with the original membership. If anything changed, it passes the added, removed and
 * new-folder data to SyncService for that account.
 */
package allen.town.focus.reader.ui.dialog

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus.reader.data.Account
import allen.town.focus.reader.data.Category
import allen.town.focus.reader.data.Subscription
import allen.town.focus.reader.service.SyncService
import allen.town.focus.reader.ui.adapter.InflatingBaseAdapter
import allen.town.focus_common.util.Logger
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers

class ChooseFolderDialog() : AppCompatDialogFragment() {
    // The subscription travels in the arguments, so the dialog that the system rebuilds has it too.
    constructor(subscription: Subscription) : this() {
        arguments = Bundle().apply { putParcelable("subscription", subscription) }
    }

    val subscription: Subscription
        get() = requireArguments().getParcelable("subscription")!!
    private var rootView: View? = null
    var listView: ListView? = null
        private set
    var newFolderInput: EditText? = null
        private set
    private var account: Account? = null
    /**
     * Held so onDestroy can stop the pending category load.
     */
    private var loadSubscription: rx.Subscription? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(requireActivity())
        // Inflated without a parent because the AlertDialog built below becomes its host.
        rootView = inflater.inflate(R.layout.choose_folder_dialog, null)
        listView = rootView!!.findViewById<View>(R.id.folder_list) as ListView
        newFolderInput = rootView!!.findViewById<View>(R.id.new_folder) as EditText
        val accountProvider = MyApp.getDatabase(requireContext())
        val accountStore = accountProvider.accountStore
        val accountManagerFactory = MyApp.getPrefs(requireActivity())
        // Throws if no current account is set in prefs.
        val accountController = accountManagerFactory.currentAccount!!
        account = accountStore.getAccountById(accountController.value)
        val orginCategoryIds: MutableList<String> = ArrayList()
        val subCategoryHashMap = HashMap<String, String>()
        // Runs on an IO thread. It first records the subscription's current category ids, plus
        // each one's sub-id where it has one, keyed by category id. It then returns all categories
        // of the account. Both collections are filled before the result reaches the main thread,
        // where the adapter reads them.
        loadSubscription = Observable.just(1).map(object : Func1<Int, List<Category>> {
            public override fun call(integer: Int): List<Category> {
                val accountProviderr = MyApp.getDatabase(requireContext())
                val categoryController = accountProviderr.categoryStore
                val subscriptionCategories = categoryController.getCategoriesForSubscription(account, subscription.id())
                if (subscriptionCategories.size > 0) {
                    for (c in subscriptionCategories) {
                        Logger.debug("orginCategoryId:" + c.id())
                        orginCategoryIds.add(c.id())
                        c.getCatSubId()?.let {
                            subCategoryHashMap[c.id()] = it
                        }

                    }
                }
                val accountProvider = MyApp.getDatabase(requireContext())
                val categoryDao = accountProvider.categoryStore
                return categoryDao.getCategories(account)
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Action1<List<Category>?> {
            public override fun call(categories: List<Category>?) {
                val adapter = FolderAdapter(requireContext(), subscription.title(), subscription.id(), orginCategoryIds, categories!!, subCategoryHashMap)
                listView!!.adapter = adapter
            }
        }, object : Action1<Throwable> {
            public override fun call(throwable: Throwable) {
                // A failed load is only logged. The list stays without an adapter and Done saves
                // nothing.
                Logger.debug("category query failed: " + throwable.message)
            }
        })
        // Lets a tap anywhere on a row toggle that row's checkbox.
        listView!!.onItemClickListener = CheckBoxToggleListener()
        val dialog: AlertDialog = AlertDialog.Builder(requireActivity())
            .setTitle(R.string.folder).setView(rootView).setPositiveButton(R.string.abc_action_mode_done, object : DialogInterface.OnClickListener {
                // If the load has not finished there is no FolderAdapter yet, and nothing is
                // saved.
                public override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    (listView!!.adapter as? FolderAdapter)?.saveFolderChanges(account!!, newFolderInput!!.getEditableText().toString())
                }
            }).create()
        ButtonColorHelper.applyButtonColors(dialog)
        return dialog
    }

    override fun onDestroy() {
        // Stops the load so its callback cannot reach the list after the fragment is gone.
        loadSubscription?.unsubscribe()
        super.onDestroy()
    }

    /**
     * Relies on bindView storing each row's CheckBox in the row tag. Toggling the box fires its
     * change listener, which updates the selection.
     */
    class CheckBoxToggleListener : AdapterView.OnItemClickListener {
        public override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            if (view.tag is CheckBox) {
                val cb = view.tag as CheckBox
                cb.setChecked(!cb.isChecked())
            }
        }
    }

    class FolderAdapter(
        context: Context, private val subscriptionTitle: String, private val subscriptionId: String,
        private val orginBelongCategories: List<String>, private val categoryList: List<Category>, private val orginBelongSubCategories: HashMap<String, String>
    ) : InflatingBaseAdapter<Category>(context) {
        /**
         * Starts as a copy of the original membership and changes only through checkbox listeners.
         * The contains check stops a checked id from being added twice.
         */
        val selectedCategoryIds: ArrayList<String> = ArrayList(orginBelongCategories)
        /**
         * Holds labels, not ids, of categories checked during this dialog. A label is dropped when
         * its box is unchecked.
         */
        val addedCategoryIds: ArrayList<String> = ArrayList()
        public override fun createView(inflater: LayoutInflater?, position: Int, parent: ViewGroup?): View {
            val rowView = inflater!!.inflate(R.layout.folder_list_item, parent, false)
            return rowView
        }

        /**
         * Sets the view's contents.
         *
         * @param convertView
         * Re-usable view
         * @param position
         * The data position to populate the view for.
         */
        public override fun bindView(item: Category?, position: Int, convertView: View?) {
            val cb = convertView!!.findViewById<View>(R.id.folder_cb) as CheckBox
            val category = getItem(position)
            // The listener for this row's category is set before isChecked below. Syncing a
            // recycled box to the stored state therefore fires only this listener, whose add and
            // remove do nothing when the state already matches.
            cb.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        if (!selectedCategoryIds.contains(category.id())) {
                            selectedCategoryIds.add(category.id())
                            addedCategoryIds.add(category.label())
                        }
                    } else {
                        selectedCategoryIds.remove(category.id())
                        addedCategoryIds.remove(category.label())
                    }
                }
            })
            val label = convertView.findViewById<View>(R.id.label) as TextView
            label.text = category.label()
            cb.isChecked = selectedCategoryIds.contains(category.id())
            convertView.tag = cb
        }

        fun saveFolderChanges(currentAccount: Account, newFolderName: String) {
            // A non-empty new folder name needs the purchase check to pass; otherwise nothing at
            // all is saved.
            if (!TextUtils.isEmpty(newFolderName) && !MyApp.getInstance().isPurchase(context, true)) {
                return
            }
            val removedCategoryIds: MutableList<String> = ArrayList()
            val removedCategorySubIds: MutableList<String> = ArrayList()
            // Example: the subscription was in a and b, with sub-id s for b, and now b and c are
            // selected. The removed ids are [a], the removed sub-ids are empty, and the sync call
            // below goes ahead.
            for (category in orginBelongCategories) {
                if (!selectedCategoryIds.contains(category)) {
                    removedCategoryIds.add(category)
                }
            }

            for (entry in orginBelongSubCategories.entries) {
                val key = entry.key
                if (!selectedCategoryIds.contains(key)) {
                    removedCategorySubIds.add(entry.value)
                }
            }

            // Example: original [a, b] and selection [b, a] count as unchanged, so with an empty
            // folder name nothing is sent.
            if (orginBelongCategories.containsAll(selectedCategoryIds) && orginBelongCategories.size == selectedCategoryIds.size && TextUtils.isEmpty(newFolderName)) {
                Logger.debug("nothing changed")
                return
            }
            SyncService.forAccount(context, currentAccount).chooseFolder(subscriptionId, subscriptionTitle, selectedCategoryIds, removedCategoryIds, newFolderName, removedCategorySubIds, addedCategoryIds)
            // The logged add count is the whole selection, not only the newly checked entries.
            Logger.debug("remove " + removedCategoryIds.size + " add " + selectedCategoryIds.size)
        }

        override fun getCount(): Int {
            return categoryList.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        public override fun getItem(position: Int): Category {
            return categoryList[position]
        }
    }

    companion object {
        /**
         * Shows the folder chooser for the given subscription.
         */
        @JvmStatic
        fun showFolderDialog(manager: FragmentManager, subscription: Subscription) {
            show(manager, subscription)
        }

        fun show(fragmentManager: FragmentManager, subscription: Subscription) {
            ChooseFolderDialog(subscription).show(fragmentManager, null)
        }
    }
}
