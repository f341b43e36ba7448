/*
 * Edits keyword filters, each a string tagged REMOVE or KEEP, for one feed or, when no feed id is
 * passed, for all feeds. loadFilters fills the filters list once and shows chips only for the type
 * picked in the radio group. Every edit (add, chip removal, radio or switch change) rebuilds a
 * whole FeedConfig in saveFilter. A feed's config goes to the database entry store, and the
 * loadFilters subscriber redraws on each emission; the global config is stored as JSON in the
 * preferences and redrawn directly. onCreate must bind the views and read feed_id before
 * loadFilters runs, and onDestroy drops the subscription.
 */
package allen.town.focus.reader

import allen.town.focus.reader.data.Account
import allen.town.focus.reader.data.FeedConfig
import allen.town.focus.reader.data.FeedFilter
import allen.town.focus.reader.data.db.ReaderDatabase
import allen.town.focus.reader.livecolor.view.LiveSwitch
import allen.town.focus.reader.ui.activity.ThemedActivity
import allen.town.focus.reader.ui.activity.util.StatusBarHelper
import allen.town.focus.reader.util.JsonHelper
import allen.town.focus_common.views.AccentChip

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.chip.ChipGroup

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class EditFilterActivity : ThemedActivity() {
    lateinit var filterRadio: RadioButton
    lateinit var keepRadio: RadioButton
    lateinit var filterRadioGroup: RadioGroup
    lateinit var filterChips: ChipGroup
    lateinit var filterEdit: EditText
    lateinit var addFilterButton: Button
    lateinit var filterTitleTv: TextView
    lateinit var filterSummaryTv: TextView
    lateinit var filterCb: LiveSwitch

    lateinit var db: ReaderDatabase
    lateinit var account: Account
    private var feedId: String? = null

    private val filters = ArrayList<FeedFilter>()

    /**
     * Any checked id other than filter_radio, including none at all, yields KEEP.
     */
    private val filterType: Int
        get() {
            return if (filterRadioGroup.checkedRadioButtonId == R.id.filter_radio) {
                FeedFilter.FilterType.REMOVE.ordinal
            } else {
                FeedFilter.FilterType.KEEP.ordinal
            }
        }

    /**
     * For a feed, the subscriber reruns on every emission of the stored config, resetting the
     * radios, the switch and the chips each time.
     */
    private fun loadFilters() {
        if (!TextUtils.isEmpty(feedId)) {
            configSubscription = db.entryStore
                .observeFeedConfig(account, feedId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result: FeedConfig ->
                    if (result.filterEnabledType == FeedFilter.FilterType.REMOVE.ordinal) {
                        filterRadio.isChecked = true
                    } else {
                        keepRadio.isChecked = true
                    }
                    filterCb.isChecked = result.filterEnabled

                    val type = filterType
                    showChips(result.feedFilter, result.feedFilter?.filter { type == it.filterType })
                }

        } else {
            // Without a feed id the filters apply to all feeds and are kept in the preferences
            val feedConfig = JsonHelper.fromJson(MyApp.getPrefs(this).globalFilter.value, FeedConfig::class.java)
            // With no stored config the REMOVE radio is chosen and the switch keeps its layout
            // state.
            if (feedConfig != null && feedConfig.filterEnabledType == FeedFilter.FilterType.KEEP.ordinal)
                keepRadio.isChecked = true
            else {
                filterRadio.isChecked = true
            }
            if (feedConfig != null) {
                filterCb.isChecked = feedConfig.filterEnabled
            }
            val type = filterType
            showChips(feedConfig?.feedFilter, feedConfig?.feedFilter?.filter { type == it.filterType })
        }

    }

    /**
     * filters always gets the full list of both types, so a save keeps the hidden type; only the
     * second list becomes chips, and null for either counts as empty.
     */
    private fun showChips(allFeedFilter: List<FeedFilter>?, feedFilter: List<FeedFilter>?) {
        filters.clear()
        val feedFilters = ArrayList<FeedFilter>()
        allFeedFilter?.let { filters.addAll(it) }
        feedFilter?.let { feedFilters.addAll(it) }
        filterChips.removeAllViews()
        if (feedFilters.size > 0) {
            for (filter in feedFilters) {
                val chip = AccentChip(this)
                chip.setChecked(false)
                chip.setCloseIconVisible(true)
                chip.setOnCloseIconClickListener {
                    // Only the first entry with the same type and string is removed, so one of two
                    // duplicates survives a single close.
                    val position = filters.indexOfFirst {f ->
                        f.filterType == filter.filterType && f.filterStr == filter.filterStr
                    }
                    if (position >= 0) {
                        filters.removeAt(position)
                    }
                    saveFilter(null)
                }
                chip.text = filter.filterStr
                filterChips.addView(chip)
            }
        }
    }

    /**
     * Inside apply, this is the current type, e.g. KEEP shows only KEEP entries while filters
     * keeps both kinds.
     */
    private fun updateChips() {
        filterType.apply {
            showChips(
                filters.toList(),
                filters.filter { this == it.filterType }
            )
        }
    }

    /**
     * A null newItem saves the current state unchanged, as the chip, radio and switch handlers do.
     */
    private fun saveFilter(newItem: FeedFilter?) {
        // Inserting at 0 puts the newest filter first among the chips.
        newItem?.apply { filters.add(0, this) }
        val ft = filterType
        val feedConfig = FeedConfig(feedId, account.id())
        feedConfig.feedFilter = filters
        feedConfig.filterEnabledType = ft
        feedConfig.filterEnabled = filterCb.isChecked
        // This branch does not redraw the chips; they refresh when observeFeedConfig emits the
        // saved config.
        if (!TextUtils.isEmpty(feedId)) {
            db.entryStore.saveFeedConfig(account, feedId, feedConfig)
        } else {
            updateChips()
            MyApp.getPrefs(this).globalFilter.value = JsonHelper.toJson(feedConfig)
        }

    }

    /**
     * Called when the activity is first created.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_edit_filter)
        StatusBarHelper.apply(this)
        db = MyApp.getDatabase(this)
        account = MyApp.getDatabase(this).accountStore.getAccountById(MyApp.getPrefs(this).currentAccount.value)
        // Pads the root bottom by the keyboard or navigation bar inset so the input stays above
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout)) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.ime() or WindowInsetsCompat.Type.navigationBars())
            v.setPadding(0, 0, 0, insets.bottom)
            windowInsets
        }
        filterRadio = findViewById(R.id.filter_radio)
        keepRadio = findViewById(R.id.keep_radio)
        filterRadioGroup = findViewById(R.id.filter_radio_group)
        filterChips = findViewById(R.id.filter_chips)
        filterTitleTv = findViewById(R.id.filter_title_tv)
        filterSummaryTv = findViewById(R.id.filter_summary_tv)
        filterCb = findViewById(R.id.filter_cb)
        filterEdit = findViewById(R.id.filter_edit)
        addFilterButton = findViewById(R.id.add_filter_button)
        // When isPurchase returns false nothing is added and the typed text is kept.
        addFilterButton.setOnClickListener {
            if (MyApp.getInstance().isPurchase(this, true)) {
                val filter = FeedFilter()
                filter.filterStr = filterEdit.text.toString().trim()
                filter.filterType = filterType
                if (!filter.filterStr.isNullOrEmpty()) {
                    saveFilter(filter)
                }
                // The field is cleared even when the trimmed text was empty and nothing was saved.
                filterEdit.text.clear()
            }
        }
        feedId = intent.getStringExtra("feed_id")
        if (TextUtils.isEmpty(feedId)) {
            filterSummaryTv.visibility = View.VISIBLE
            filterTitleTv.text = getString(R.string.filter_all)
        }
        // Chips switch to the new type at once, while the save is posted to run after the current
        // event.
        filterRadioGroup.setOnCheckedChangeListener { _, _ ->
            updateChips()
            filterRadioGroup.post {
                saveFilter(null)
            }
        }
        // The new state is read back from filterCb in saveFilter, so b is not used.
        filterCb.setOnCheckedChangeListener { _, b ->
            filterRadioGroup.post {
                saveFilter(null)
            }
        }
        loadFilters()
    }

    override fun onDestroy() {
        // Only set for a per-feed view; the global branch never subscribes.
        configSubscription?.unsubscribe()
        configSubscription = null
        super.onDestroy()
    }

    private var configSubscription: Subscription? = null

    companion object {

        @JvmStatic
        fun start(context: Context, feedId: String? = null) {
            val intent = Intent(context, EditFilterActivity::class.java)
            intent.putExtra("feed_id", feedId)
            context.startActivity(intent)
        }
    }
}
