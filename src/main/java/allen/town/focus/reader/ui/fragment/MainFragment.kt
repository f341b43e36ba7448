/*
 * Shows the home list of reading groups for the current account: smart-view counters, folders,
 * tags and subscriptions, each section switched on by a preference. loadContent combines seven
 * database observables into one stream, buildReadingGroups turns each combined emission into a
 * flat list of ReadingGroup rows, and submitContent hands that list to MainContentAdapter on the
 * main thread. onCreate reads the section flags and subscribes to event-bus events that reload
 * content, drive the refresh indicator or open groups. onViewCreated binds views and creates the
 * adapter, onActivityCreated creates the action handler and mark-read sheet, and the content
 * stream lives only between onResume and onPause. Syncing is scheduled through WorkScheduler, and
 * its results arrive back as bus events.
 */
package allen.town.focus.reader.ui.fragment

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus.reader.api.Gr.FreshRssSync
import allen.town.focus.reader.api.bazqux.BazquxService
import allen.town.focus.reader.api.feedly.FeedlySync
import allen.town.focus.reader.api.inoreader.InoreaderSync
import allen.town.focus.reader.api.ttrss.TTRssSyncManager
import allen.town.focus.reader.data.Account
import allen.town.focus.reader.data.Category
import allen.town.focus.reader.data.Subscription
import allen.town.focus.reader.event.DefaultEvent
import allen.town.focus.reader.event.DownloadEvent
import allen.town.focus.reader.event.GroupChangedEvent
import allen.town.focus.reader.event.HighlightEvent
import allen.town.focus.reader.event.InfoMessageEvent
import allen.town.focus.reader.event.NightModeEvent
import allen.town.focus.reader.event.PageEvent
import allen.town.focus.reader.event.ReadingGroupChangedEvent2
import allen.town.focus.reader.event.ReadingGroupSelectedEvent
import allen.town.focus.reader.event.TextSizeEvent
import allen.town.focus.reader.event.TitleEvent
import allen.town.focus.reader.event.UpdateEvent
import allen.town.focus.reader.event.UrlEvent
import allen.town.focus.reader.livecolor.view.LiveEditText
import allen.town.focus.reader.service.ArticleMarker
import allen.town.focus.reader.service.SyncService
import allen.town.focus.reader.service.WorkScheduler
import allen.town.focus.reader.settings.Preference2
import allen.town.focus.reader.settings.Prefs
import allen.town.focus.reader.ui.action.ReadingGroupActions
import allen.town.focus.reader.ui.activity.AddContentActivity
import allen.town.focus.reader.ui.activity.ReadingGroupActivity
import allen.town.focus.reader.ui.adapter.MainContentAdapter
import allen.town.focus.reader.ui.dialog.ConfirmDialog
import allen.town.focus.reader.ui.reading.CategoryGroup
import allen.town.focus.reader.ui.reading.ReadingGroup
import allen.town.focus.reader.ui.reading.TodayGroup
import allen.town.focus.reader.ui.widget.BottomSheetActions
import allen.town.focus.reader.ui.widget.MultiSwipeRefreshLayout
import allen.town.focus.reader.ui.widget.ReadingGradients
import allen.town.focus.reader.util.FooterAnimator
import allen.town.focus.reader.util.BundleBuilder
import allen.town.focus.reader.util.DateFormatter
import allen.town.focus.reader.util.DeviceUtils
import allen.town.focus.reader.util.ListUtils
import allen.town.focus.reader.util.ThemeUtils
import allen.town.focus.reader.util.UiHelper
import allen.town.focus_common.ad.RewardedAdHelper
import allen.town.focus_common.ads.RewardedAdListener
import allen.town.focus_common.util.AppPreferences
import allen.town.focus_common.util.Logger
import allen.town.focus_common.views.AccentMaterialDialog

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewAnimator

import androidx.appcompat.widget.SearchView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import butterknife.Action
import butterknife.BindView
import butterknife.BindViews
import butterknife.ButterKnife
import butterknife.OnClick
import butterknife.ViewCollections

import com.flipboard.bottomsheet.BottomSheetLayout
import com.readystatesoftware.systembartint.SystemBarTintManager

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import rx.subscriptions.Subscriptions

/**
 * Also acts as the swipe-to-refresh listener, so a pull on the list calls onRefresh, which
 * schedules a sync for the current account.
 */
class MainFragment : BaseListFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Preference holding the id of the current account; it is assigned in onCreate, so touching it
     * earlier throws, and its listener reloads the screen when the id changes.
     */
    private lateinit var currentAccount: Preference2<String>
    /**
     * Created in onViewCreated and passed to every adapter built later, including the one
     * onAccountChanged makes, so clicks behave the same after an account switch.
     */
    private var readingGroupListener: MainContentAdapter.ItemListener? = null
    /**
     * Rebuilt on each account change because it is constructed with the account that was current
     * at that moment.
     */
    private var actionHandler: ReadingGroupActions? = null
    /**
     * Built in onActivityCreated; actionMarkRead shows it inside the activity's bottom sheet
     * layout.
     */
    private var markReadSheet: BottomSheetActions<String>? = null
    /**
     * The four section flags are rewritten together by loadSections and read by buildReadingGroups
     * on every emission.
     */
    private var showSmartView = false
    private var showFolders = false
    private var showSubscriptions = false
    private var showTags = false

    /**
     * Replaced with a fresh adapter on account change, so rows from the old account are not shown
     * while the new query runs.
     */
    private var contentAdapter: MainContentAdapter? = null

    /**
     * Holds only the latest content stream; loadContent unsubscribes it before storing a new one,
     * so at most one combined query delivers rows at a time.
     */
    private var contentSubscription: rx.Subscription = Subscriptions.empty()
    /**
     * Collects the bus subscriptions made in onCreate; onDestroy unsubscribes them all at once,
     * and with RxJava 1 anything added to it after that is unsubscribed at once.
     */
    private val compositeSubscription = CompositeSubscription()
    /**
     * True when the first content load should wait for a sync; set from the firstLaunch argument
     * and cleared by the first sync-complete event, which then loads content.
     */
    private var pendingContentLoad = false

    /**
     * Views below are bound by ButterKnife in onViewCreated and stay null before that, which is
     * why each use is unwrapped with !!.
     */
    @BindView(R.id.account_content_list)
    @JvmField
    var contentListView: RecyclerView? = null

    @BindView(R.id.actions_container)
    @JvmField
    var actionsContainer: View? = null

    /**
     * Three action-bar buttons that onViewCreated tints together with the theme's icon color.
     */
    @BindViews(R.id.action_refresh, R.id.action_mark_as_read, R.id.action_switch_read_articles)
    @JvmField
    var actionsIcons: List<ImageButton>? = null

    @BindView(R.id.main_nested_scroll_view)
    @JvmField
    var mainNestedScrollView: NestedScrollView? = null

    @BindView(R.id.account_content_list_container)
    @JvmField
    var mainContainer: ViewAnimator? = null

    @BindView(R.id.swiperefresh)
    @JvmField
    var swipeRefreshLayout: MultiSwipeRefreshLayout? = null

    @BindView(R.id.account_text)
    @JvmField
    var account_text: TextView? = null

    /**
     * Comes from the activity layout rather than this fragment's view, so it is only available
     * from onActivityCreated onward.
     */
    private var bottomSheetLayout: BottomSheetLayout? = null

    private var searchView: SearchView? = null
    /**
     * An empty query means no search; a non-empty one switches the subscription source to a search
     * and hides every section but subscriptions.
     */
    private var searchQuery = ""

    /**
     * Registered in onCreate and removed in onDestroy, so account changes are followed for the
     * whole fragment lifetime.
     */
    private val accountListener = Preference2.PrefListener { onAccountChanged() }

    companion object {
        /**
         * Stores firstLaunch in the arguments; onViewCreated reads it to start a sync right away.
         */
        @JvmStatic
        fun newInstance(firstLaunch: Boolean): MainFragment {
            val fragment = MainFragment()
            fragment.arguments = BundleBuilder.create().addBoolean("firstLaunch", firstLaunch).bundle
            return fragment
        }
    }

    /**
     * Does nothing while the preference is unset; otherwise it scrolls to the top, rebinds the
     * action handler to the new account, swaps in an empty adapter and starts a new content load.
     */
    fun onAccountChanged() {
        if (currentAccount.isSet()) {
            contentListView!!.scrollToPosition(0)
            actionHandler =
                ReadingGroupActions(
                    this@MainFragment,
                    bottomSheetLayout,
                    getCurrentAccount(),
                    getDatabase()
                )
            contentAdapter =
                MainContentAdapter(activity, readingGroupListener)
            contentListView!!.adapter = contentAdapter
            loadContent()
        }
    }

    /**
     * Runs after onViewCreated, so the bound list and actions container already exist when their
     * padding is changed here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The handler needs the sheet layout to show group actions, so it is created only once
        // that layout can be found.
        bottomSheetLayout = requireActivity().findViewById<View>(R.id.action_sheet) as BottomSheetLayout
        actionHandler = ReadingGroupActions(
            this@MainFragment,
            bottomSheetLayout,
            getCurrentAccount(),
            getDatabase()
        )
        markReadSheet =
            BottomSheetActions(
                activity,
                R.menu.bottom_sheet_action_mark_read,
                { id, sectionTitle ->
                    onMarkReadMenuItem(bottomSheetLayout, id)
                },
                null
            )

        // With a translucent navigation bar, the bottom inset from the tint manager's config is
        // added to the bottom padding of the list and the actions bar, so their last rows are not
        // drawn under the bar.
        if (DeviceUtils.hasTranslucentNavigationBar()) {
            val insets =
                SystemBarTintManager(requireActivity())
            val topInsets = insets.config.pixelInsetBottom
            contentListView!!.setPadding(
                contentListView!!.paddingLeft,
                contentListView!!.paddingTop,
                contentListView!!.paddingRight,
                contentListView!!.paddingBottom + topInsets
            )

            actionsContainer!!.setPadding(
                actionsContainer!!.paddingLeft,
                actionsContainer!!.paddingTop,
                actionsContainer!!.paddingRight,
                actionsContainer!!.paddingBottom + topInsets
            )
        }
    }

    /**
     * Reads the section flags and subscribes to the bus before any view exists; the handlers are
     * kept until onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // The account preference is read here, so onAccountChanged and getCurrentAccount can only
        // run after this point.
        currentAccount = MyApp.getPrefs(requireActivity()).currentAccount
        currentAccount.addListener(accountListener)

        // Flags must be set before the first loadContent, which onResume runs later.
        loadSections()

        val rxEvents = MyApp.getEventBus(requireActivity())
        // NightModeEvent is treated as the end of a sync, which stops the refresh indicator.
        compositeSubscription.add(rxEvents.observe(NightModeEvent::class.java).subscribe { event ->
            onSyncComplete(event)
        })
        // A PageEvent starts the refresh indicator, pairing with the completion handler above.
        compositeSubscription.add(rxEvents.observe(PageEvent::class.java).subscribe { event ->
            onSyncStarted(event)
        })
        // A UrlEvent ends the indicator and shows the event's url text as the error message.
        compositeSubscription.add(rxEvents.observe(UrlEvent::class.java).subscribe { event ->
            onSyncError(event)
        })
        // A TitleEvent only shows its title in a snackbar.
        compositeSubscription.add(rxEvents.observe(TitleEvent::class.java).subscribe { event ->
            onSubLimit(event)
        })
        // An InfoMessageEvent starts a new sync and shows its message.
        compositeSubscription.add(rxEvents.observe(InfoMessageEvent::class.java).subscribe { event ->
            onFolderChosen(event)
        })
        // These two events rebuild the list with unchanged section flags.
        compositeSubscription.add(rxEvents.observe(HighlightEvent::class.java).subscribe { _ -> loadContent() })
        compositeSubscription.add(rxEvents.observe(TextSizeEvent::class.java).subscribe { _ -> loadContent() })
        // Shows or hides the bottom actions bar when the bar preference may have changed.
        compositeSubscription.add(rxEvents.observe(GroupChangedEvent::class.java).subscribe { _ ->
            updateActionsVisibility()
        })
        // Section choices may have changed, so the flags are re-read before the list is rebuilt.
        compositeSubscription.add(rxEvents.observe(UpdateEvent::class.java).subscribe { _ ->
            loadSections()
            loadContent()
        })
        // Navigation to the next or previous group is delegated to ReadingGroupActivity together
        // with the current adapter, which holds the visible group order.
        compositeSubscription.add(rxEvents.observe(ReadingGroupSelectedEvent::class.java).subscribe { event ->
            ReadingGroupActivity.openNextGroup(
                event.group,
                event.enabled,
                this@MainFragment,
                getCurrentAccount(),
                contentAdapter
            )
        })
        compositeSubscription.add(rxEvents.observe(ReadingGroupChangedEvent2::class.java).subscribe { event ->
            ReadingGroupActivity.openPreviousGroup(
                event.readingGroup,
                this@MainFragment,
                getCurrentAccount(),
                contentAdapter
            )
        })
        // Re-evaluates the gift menu item, for example after a reward has been earned.
        compositeSubscription.add(rxEvents.observe(DownloadEvent::class.java).subscribe { _ ->
            refreshOptionsMenu()
        })
        // Refreshes the account label without reloading the list.
        compositeSubscription.add(rxEvents.observe(DefaultEvent::class.java).subscribe { _ ->
            updateAccountText()
        })
    }

    /**
     * Binds views, wires the refresh layout and list, and may start a first sync; the adapter made
     * here is replaced later if the account changes.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ButterKnife.bind(this, view)
        swipeRefreshLayout!!.setOnRefreshListener(this)
        // Hands the list's id to the custom refresh layout as its swipeable child.
        swipeRefreshLayout!!.setSwipeableChildren(R.id.account_content_list)
        contentListView!!.layoutManager =
            LinearLayoutManager(activity)

        // Hide the actions bar when scrolling down, show it again when scrolling up
        mainNestedScrollView!!.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                if (actionsContainer!!.visibility == View.VISIBLE && oldScrollY - scrollY < -10) {
                    // oldScrollY minus scrollY below -10 means a downward scroll of more than 10
                    // px; for example old 100 and new 120 give -20, so the visible bar animates
                    // away.
                    FooterAnimator.animateFooter(
                        false,
                        actionsContainer!!,
                        requireContext()
                    )
                } else if (actionsContainer!!.visibility == View.GONE && oldScrollY - scrollY > 10 && Prefs.isFeedListBottomBar(
                        context
                    )
                ) {
                    // An upward scroll of more than 10 px brings the bar back, but only while the
                    // bottom-bar preference is on, so a disabled bar stays hidden.
                    FooterAnimator.animateFooter(
                        true,
                        actionsContainer!!,
                        requireContext()
                    )
                }
            }
        )

        // A long press opens the action sheet for that group, and a plain click opens the group's
        // article list.
        readingGroupListener = object : MainContentAdapter.ItemListener {
            override fun onItemLongClick(readingGroup: ReadingGroup) {
                actionHandler!!.showGroupActions(readingGroup)
            }


            override fun onItemClick(readingGroup: ReadingGroup) {
                // The Today group opens only when the purchase check returns true; otherwise the
                // click is dropped.
                if (readingGroup is TodayGroup && !MyApp.getInstance()
                        .isPurchase(context, true)
                ) {
                    return
                }
                ReadingGroupActivity.showGroup(
                    this@MainFragment,
                    getCurrentAccount(),
                    readingGroup
                )
            }
        }

        // An adapter exists from view creation onward, so content delivered before any account
        // change has somewhere to go.
        contentAdapter =
            MainContentAdapter(activity, readingGroupListener)
        contentListView!!.adapter = contentAdapter

        ViewCollections.run(actionsIcons!!, object : Action<ImageButton> {
            override fun apply(view: ImageButton, index: Int) {
                ArticleFragment.applyIconTint(
                    ThemeUtils.getIconColor(activity),
                    view
                )
            }
        })

        // Gives the actions bar a gradient background built from the current context.
        actionsContainer!!.background =
            ReadingGradients.createBackground(requireContext())

        updateActionsVisibility()

        // On first launch the list waits for a sync: onRefresh starts it, and onSyncComplete loads
        // content once the flag is seen.
        if (arguments != null && requireArguments().getBoolean("firstLaunch")) pendingContentLoad = true
        if (pendingContentLoad) onRefresh()
    }

    /**
     * The bar is visible exactly when the bottom-bar preference is on; the scroll listener may
     * hide it again afterwards.
     */
    private fun updateActionsVisibility() {
        actionsContainer!!.visibility =
            if (Prefs.isFeedListBottomBar(context)) View.VISIBLE else View.GONE
    }

    /**
     * Inflates the main menu, styles the search field and decides whether the gift item is shown.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_main, menu)

        searchView = menu.findItem(R.id.menu_search).actionView as SearchView

        setupSearchView()

        // Tints the search icon with the toolbar text color so it matches the toolbar.
        searchView?.findViewById<ImageView>(R.id.search_button)?.setColorFilter(
            ThemeUtils.getAttrColor(
                context,
                R.attr.colorToolbarText
            ), PorterDuff.Mode.SRC_IN
        )

        LiveEditText.setCursorDrawable(searchView!!.findViewById<EditText>(R.id.search_src_text))

        // The gift item shows when rewards are enabled and the user either has not purchased or
        // already holds rewarded pro; a buyer without rewarded pro never sees it.
        menu.findItem(R.id.menu_gift)?.let { item ->
            item.isVisible = (!MyApp.getInstance().isPurchase(requireContext(), false) ||
                    MyApp.getInstance().isRewardedPro()) &&
                    AppPreferences.isRewardEnabled()
        }
    }

    /**
     * Finds the search text field by its id name at runtime and enlarges its text, then caps the
     * search view at 70 percent of the screen width, so a 1080 px wide screen allows 756 px.
     */
    private fun setupSearchView() {
        @SuppressLint("DiscouragedApi") val searchEditId = searchView!!.context.resources
            .getIdentifier("search_src_text", "id", searchView!!.context.packageName)
        val searchEditText = searchView!!.findViewById<View>(searchEditId)
        if (searchEditText is TextView) {
            searchEditText.textSize = 16f
        }
        searchView!!.maxWidth = (resources.displayMetrics.widthPixels * 0.7).toInt()

        searchView!!.queryHint = getString(R.string.search_feeds)
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting stores the query and reloads, so the subscription list is searched and
            // every other section is left out.
            override fun onQueryTextSubmit(queryText: String): Boolean {
                searchQuery = queryText
                searchView!!.clearFocus()
                loadContent()
                return false
            }

            // Typing alone does not filter; only clearing the field to empty resets the query and
            // reloads the full list.
            override fun onQueryTextChange(newText: String): Boolean {
                if (TextUtils.isEmpty(newText)) {
                    searchQuery = newText
                    searchView!!.clearFocus()
                    loadContent()
                }
                return false
            }
        })
    }

    /**
     * Opens the add-content screen or the reward flow; every item, handled or not, reports as
     * consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_add_content) {
            startActivity(Intent(activity, AddContentActivity::class.java))
        } else if (item.itemId == R.id.menu_gift) {
            if (AppPreferences.isShowRewardTip()) {
                // The explanatory dialog appears only once, because the tip flag is cleared right
                // after it is shown whatever the user picks; the ad starts only from the neutral
                // button.
                AccentMaterialDialog(
                    requireContext(),
                    2132017595
                )
                    .setTitle(R.string.rewarded_title)
                    .setMessage(R.string.rewarded_ad_one_hour_tip)
                    .setPositiveButton(android.R.string.cancel, null)
                    .setNeutralButton(android.R.string.ok) { _, _ ->
                        showRewardedAd()
                    }
                    .show()
                AppPreferences.setShowRewardTip(false)
            } else {
                showRewardedAd()
            }
        }
        return true
    }

    /**
     * Shows a rewarded ad; earning the reward records the current time, refreshes the menu and
     * posts a DownloadEvent, and a finished ad that was earned shows a snackbar with the stored
     * reward time.
     */
    private fun showRewardedAd() {
        RewardedAdHelper.show(
            requireActivity(),
            object : RewardedAdListener {
                override fun onFinished(isEarned: Boolean) {
                    if (isEarned) {
                        UiHelper.showSnack(
                            activity,
                            getString(R.string.rewarded_locked,
                                DateFormatter.format(AppPreferences.getRewardTime(),
                                    "yyyy-MM-dd HH:mm")),
                            Toast.LENGTH_LONG
                        )
                    }
                }

                override fun onUserEarnedReward() {
                    // The stored time is what the snackbar in onFinished later formats as
                    // yyyy-MM-dd HH:mm.
                    AppPreferences.setRewardTime(System.currentTimeMillis())
                    refreshOptionsMenu()
                    MyApp.getEventBus(requireContext())
                        .post(DownloadEvent())
                }
            }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    /**
     * Releases the bus subscriptions and the account listener made in onCreate, in the same
     * lifetime.
     */
    override fun onDestroy() {
        super.onDestroy()
        compositeSubscription.unsubscribe()
        currentAccount.removeListener(accountListener)
    }

    /**
     * Stops database updates while the fragment is paused; onResume starts a new load, so the list
     * is current when it is shown again.
     */
    override fun onPause() {
        super.onPause()
        contentSubscription.unsubscribe()
    }

    override fun onResume() {
        super.onResume()
        loadContent()
    }

    /**
     * Only schedules the sync; the indicator is stopped by the completion or error events coming
     * back through the bus.
     */
    override fun onRefresh() {
        startRefreshAnimation()
        WorkScheduler.startSyncForAccount(
            requireActivity(),
            getCurrentAccount()
        )
    }

    override fun stopRefreshAnimation() {
        super.stopRefreshAnimation()
        swipeRefreshLayout!!.isRefreshing = false
    }

    /**
     * The swipe spinner is used only when the bottom bar is off; with the bar on, the spinner is
     * kept off.
     */
    override fun startRefreshAnimation() {
        super.startRefreshAnimation()
        swipeRefreshLayout!!.isRefreshing = !Prefs.isFeedListBottomBar(context)
    }

    override fun onShowReadItemsChanged() {
        loadContent()
    }

    /**
     * Ends the indicator, and on the first sync after a first launch it loads content once and
     * then clears the flag.
     */
    fun onSyncComplete(eventSyncComplete: NightModeEvent) {
        Logger.debug("syncComplete-->")
        stopRefreshAnimation()
        if (pendingContentLoad) {
            pendingContentLoad = false
            loadContent()
        }
    }

    fun onSyncStarted(eventSyncStarted: PageEvent) {
        Logger.debug("syncStarted-->")
        startRefreshAnimation()
    }

    fun onSyncError(eventSyncError: UrlEvent) {
        Logger.debug("syncError-->", eventSyncError.url)
        stopRefreshAnimation()
        UiHelper.showSnack(activity, eventSyncError.url, 0)
    }

    fun onSubLimit(eventLocalRssSubLimit: TitleEvent) {
        Logger.debug("sub limit-->")
        UiHelper.showSnack(activity, eventLocalRssSubLimit.title, 0)
    }

    /**
     * After a folder choice a full sync is started and the event's message is shown.
     */
    fun onFolderChosen(eventChooseFolderComplete: InfoMessageEvent) {
        startRefreshAnimation()
        onRefresh()
        UiHelper.showSnack(activity, eventChooseFolderComplete.message, 0)
    }

    /**
     * Builds the combined content stream for the current account and does nothing when there is
     * none, keeping any earlier stream.
     */
    private fun loadContent() {
        updateAccountText()
        val database = getDatabase()
        val account = getCurrentAccount()
        if (account != null) {
            // Each source runs on the io scheduler; combineLatest emits only after all seven have
            // emitted once, then again whenever any of them emits.
            val unread = database.itemStore
                .countUnread(account)
                .subscribeOn(Schedulers.io())
            val all = database.itemStore
                .countAllEntries(account)
                .subscribeOn(Schedulers.io())
            val starred = database.itemStore
                .countStarredEntries(account)
                .subscribeOn(Schedulers.io())
            val today = database.itemStore
                .countTodayUnread(account)
                .subscribeOn(Schedulers.io())
            // With a search query, subscriptions come from a search instead of the full observed
            // list; both honor the show-read-items setting.
            val subs = if (TextUtils.isEmpty(searchQuery)) database
                .entryStore
                .observeAllSubscriptions(account, isShowReadItems())
                .subscribeOn(Schedulers.io()) else database
                .entryStore
                .searchSubscriptions(account, isShowReadItems(), searchQuery)
                .subscribeOn(Schedulers.io())
            val folder = database.categoryStore
                .observeCategories(account, isShowReadItems())
                .subscribeOn(Schedulers.io())
            val tag = database.tagStore
                .observeTags(account)
                .subscribeOn(Schedulers.io())

            // Each emission is turned into a fresh flat row list, so the list is rebuilt as a
            // whole on every database change.
            val tree = Observable
                .combineLatest(subs, folder, unread, all, starred, today, tag) { subscriptions, folders, numOfUnread, numOfAll, numOfStarred, numOfToday, tags ->
                    buildReadingGroups(
                        subscriptions,
                        folders,
                        numOfUnread,
                        numOfAll,
                        numOfStarred,
                        numOfToday,
                        tags
                    )
                }

            // Dropping the old stream first keeps two combined queries from both pushing rows into
            // the adapter.
            contentSubscription.unsubscribe()
            contentSubscription = tree
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { content -> submitContent(content) },
                    { th -> onContentError(th) }
                )
        }
    }

    /**
     * Only logs; after an error the stream is finished and the list keeps its last rows until the
     * next loadContent.
     */
    fun onContentError(th: Throwable) {
        Logger.error(
            th,
            "Cannot fetch content"
        )
    }

    /**
     * Resets all four flags and sets one for each known value in the home-page section preference;
     * unknown values are ignored, so an empty preference hides every section.
     */
    private fun loadSections() {
        Prefs.getHomePageSections(context).let { homePageList ->
            showSmartView = false
            showFolders = false
            showSubscriptions = false
            showTags = false
            for (home in homePageList) {
                when (home) {
                    getString(R.string.custom_home_page_sections_values_smart_view) -> {
                        showSmartView = true
                    }
                    getString(R.string.custom_home_page_sections_values_folders) -> {
                        showFolders = true
                    }
                    getString(R.string.custom_home_page_sections_values_subs) -> {
                        showSubscriptions = true
                    }
                    getString(R.string.custom_home_page_sections_values_tags) -> {
                        showTags = true
                    }
                }
            }
        }
    }

    /**
     * Local RSS accounts show their own label, while every other account type shows the label of
     * its type.
     */
    private fun updateAccountText() {
        val account: Account? = getCurrentAccount()
        if (account == null) return
        account_text!!.text =
            if (account.type() == Account.Type.LOCALRSS)
                account.label() else account.type().label
    }

    private fun refreshOptionsMenu() {
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * Emits rows in this order: smart view, folders, tags, subscriptions, then an empty-state row,
     * and finally hidden copies of subscriptions under their folders. During a search only the
     * subscriptions section is built, from the search results.
     */
    @Suppress("UNCHECKED_CAST")
    fun buildReadingGroups(
        subscriptions: List<*>,
        categories: List<*>,
        unreadCount: Int,
        allCount: Int,
        starredCount: Int,
        todayCount: Int,
        tags: List<*>
    ): List<*> {

        var subsGroup: ArrayList<ReadingGroup> = ListUtils.newArrayList()

        // The recently read row always carries a count of 0, while the other counters come from
        // the combined stream; the All row depends on its own preference.
        if (TextUtils.isEmpty(searchQuery) && showSmartView) {
            subsGroup.add(ReadingGroup.newHeader(getString(R.string.smart_view)))

            if (MyApp.getPrefs(requireContext()).showAllGroup.value) {
                subsGroup.add(ReadingGroup.newAll(activity, allCount.toLong()))
            }
            subsGroup.add(ReadingGroup.newRecentlyRead(activity, 0L))
            subsGroup.add(ReadingGroup.newStarred(activity, starredCount.toLong()))
            subsGroup.add(ReadingGroup.newUnread(activity, unreadCount.toLong()))
            subsGroup.add(ReadingGroup.newToday(activity, todayCount.toLong()))
        }

        // The raw lists come untyped from combineLatest and are cast here, so each source must
        // really emit lists of these types.
        if (categories.isNotEmpty() && TextUtils.isEmpty(searchQuery) && showFolders) {
            subsGroup.add(ReadingGroup.newHeader(getString(R.string.folders)))
            (categories as List<Category>).forEach { subsGroup.add(ReadingGroup.newCategory(it, false)) }
        }

        if (tags.isNotEmpty() && TextUtils.isEmpty(searchQuery) && showTags) {

            // Tag rows are added only when the account's sync manager is one of the five types
            // checked below; otherwise the tags header is left out even if tags exist.
            val syncManager =
                SyncService.forAccount(activity, currentAccount.value)
            if (syncManager is InoreaderSync || syncManager is FeedlySync || syncManager is FreshRssSync || syncManager is BazquxService || syncManager is TTRssSyncManager) {
                subsGroup.add(ReadingGroup.newHeader(getString(R.string.tags)))
                (tags as List<Category>).forEach { subsGroup.add(ReadingGroup.newCategory(it, true)) }
            }
        }

        if (subscriptions.isNotEmpty() && showSubscriptions) {
            subsGroup.add(ReadingGroup.newHeader(getString(R.string.subscriptions)))
            (subscriptions as List<Subscription>).forEach { subsGroup.add(ReadingGroup.newSubscription(it)) }
        }

        // The empty-state row is appended after all sections when nothing is unread, read items
        // are hidden and no search is active.
        if (unreadCount == 0 && !isShowReadItems() && TextUtils.isEmpty(searchQuery)) {
            subsGroup.add(ReadingGroup.newEmpty(getString(R.string.nothing_new_to_read)))
        }

        // Insert each subscription right after every folder it belongs to
        if (subscriptions.isNotEmpty()) {
            // For each category of each subscription, a hidden copy of the subscription goes right
            // after the first CategoryGroup whose key equals that category id, taking the group's
            // title as subtitle and its expanded state. During a search there are no category
            // groups, so nothing is inserted.
            subscriptions.forEach { item ->
                val feed = item as Subscription
                feed.categories()?.let { categories ->
                    categories.forEach { category ->
                        var index = 0
                        // Iterates a snapshot so the insertions do not disturb the loop; index is
                        // raised before the check, so it ends one past the match. With [header, A,
                        // B], a feed in A gives [header, A, feed, B].
                        for (group in subsGroup.toList()) {
                            index++
                            if (group is CategoryGroup && group.getKey() == category.id()) {
                                feed.let {
                                    val feedItem = ReadingGroup.newSubscription(it)
                                    feedItem.setHidden(true)
                                    feedItem.setSubtitle(group.getTitle())
                                    feedItem.setExpanded(group.isExpanded())
                                    // Later feeds go directly under the folder, in front of
                                    // earlier ones: F1 then F2 in folder A give [A, F2, F1].
                                    subsGroup.add(
                                        index,
                                        feedItem
                                    )
                                }
                                // Only the first matching group gets a copy for each category, but
                                // a feed in two folders gets one copy under each.
                                break
                            }
                        }
                    }
                }
            }
        }
        return subsGroup
    }

    /**
     * Asks for confirmation and marks everything read only when the user confirms.
     */
    fun showMarkAllReadDialog(syncManager: SyncService) {
        ConfirmDialog.Builder(0, getString(R.string.confirm_mark_all_read))
            .setConfirmText(getString(R.string.mark_as_read))
            .setCancelText(getString(R.string.cancel))
            .setListener { _, _ ->
                markAllRead(syncManager)
            }
            .build()
            .show(requireFragmentManager(), null)
    }

    /**
     * Looks the account up by the id in the preference on every call. Nothing is cached, so each
     * caller sees the current account, or null when no stored account has that id.
     */
    fun getCurrentAccount(): Account? {
        val account = getDatabase()
            .accountStore
            .getAccountById(currentAccount.value)

        return account
    }

    /**
     * Marks all as read at once, or asks first when the confirm-mark-all-read preference is on.
     */
    fun markAllReadOrConfirm(syncManager: SyncService) {
        if (Prefs.isConfirmMarkAllRead(
                activity
            )
        ) {
            showMarkAllReadDialog(syncManager)
        } else {
            markAllRead(syncManager)
        }
    }

    fun getActionHandler(): ReadingGroupActions? {
        return actionHandler
    }

    fun getSearchView(): SearchView? {
        return searchView
    }

    /**
     * Runs the marking on the io scheduler without waiting; the list picks up the change through
     * its database observables.
     */
    fun markAllRead(syncManager: SyncService) {
        ArticleMarker
            .markAllAsRead(getCurrentAccount(), MyApp.getDatabase(requireContext()), syncManager)
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    /**
     * Maps each sheet item to an age cutoff in days (1, 2, 3, 7, 30, 90, 180 or 365) and marks
     * older articles read through the account's sync manager; the whole-account item goes through
     * the optional confirmation.
     */
    fun onMarkReadMenuItem(bottomSheetLayout: BottomSheetLayout?, menuItemId: Int) {
        val syncManager =
            SyncService.forAccount(activity, currentAccount.value)
        when (menuItemId) {
            R.id.action_mark_all_1day_read -> {
                ArticleMarker
                    .markReadBefore(
                        getCurrentAccount(),
                        MyApp.getDatabase(requireContext()),
                        DateFormatter.cutoffTimestamp(1, "mark read before "),
                        syncManager
                    )
                    .subscribeOn(Schedulers.io())
                    .subscribe()
            }
            R.id.action_mark_all_2day_read -> {
                ArticleMarker
                    .markReadBefore(
                        getCurrentAccount(),
                        MyApp.getDatabase(requireContext()),
                        DateFormatter.cutoffTimestamp(2, "mark read before "),
                        syncManager
                    )
                    .subscribeOn(Schedulers.io())
                    .subscribe()
            }
            R.id.action_mark_all_3day_read -> {
                ArticleMarker
                    .markReadBefore(
                        getCurrentAccount(),
                        MyApp.getDatabase(requireContext()),
                        DateFormatter.cutoffTimestamp(3, "mark read before "),
                        syncManager
                    )
                    .subscribeOn(Schedulers.io())
                    .subscribe()
            }
            R.id.action_mark_all_7day_read -> {
                ArticleMarker
                    .markReadBefore(
                        getCurrentAccount(),
                        MyApp.getDatabase(requireContext()),
                        DateFormatter.cutoffTimestamp(7, "mark read before "),
                        syncManager
                    )
                    .subscribeOn(Schedulers.io())
                    .subscribe()
            }
            R.id.action_mark_all_1month_read -> {
                ArticleMarker
                    .markReadBefore(
                        getCurrentAccount(),
                        MyApp.getDatabase(requireContext()),
                        DateFormatter.cutoffTimestamp(30, "mark read before "),
                        syncManager
                    )
                    .subscribeOn(Schedulers.io())
                    .subscribe()
            }
            R.id.action_mark_all_3month_read -> {
                ArticleMarker
                    .markReadBefore(
                        getCurrentAccount(),
                        MyApp.getDatabase(requireContext()),
                        DateFormatter.cutoffTimestamp(90, "mark read before "),
                        syncManager
                    )
                    .subscribeOn(Schedulers.io())
                    .subscribe()
            }
            R.id.action_mark_all_6month_read -> {
                ArticleMarker
                    .markReadBefore(
                        getCurrentAccount(),
                        MyApp.getDatabase(requireContext()),
                        DateFormatter.cutoffTimestamp(180, "mark read before "),
                        syncManager
                    )
                    .subscribeOn(Schedulers.io())
                    .subscribe()
            }
            R.id.action_mark_all_1year_read -> {
                ArticleMarker
                    .markReadBefore(
                        getCurrentAccount(),
                        MyApp.getDatabase(requireContext()),
                        DateFormatter.cutoffTimestamp(365, "mark read before "),
                        syncManager
                    )
                    .subscribeOn(Schedulers.io())
                    .subscribe()
            }
            R.id.action_mark_all_read -> {
                markAllReadOrConfirm(syncManager)
            }
        }

        // The sheet is dismissed after every item, including ids that match no branch.
        bottomSheetLayout!!.dismissSheet()
    }

    /**
     * Reuses the sheet built in onActivityCreated, with empty data and the mark-as-read title,
     * inside the activity's sheet layout.
     */
    @OnClick(R.id.action_mark_as_read)
    fun actionMarkRead() {
        markReadSheet!!.setData("")
        markReadSheet!!.setTitle(getString(R.string.mark_as_read))
        bottomSheetLayout!!.showWithSheetView(markReadSheet)
    }

    /**
     * Same path as a pull to refresh, started from the bottom bar button.
     */
    @OnClick(R.id.action_refresh)
    fun triggerRefresh() {
        startRefreshAnimation()
        onRefresh()
    }

    /**
     * The list from buildReadingGroups is cast back to ReadingGroup and passed whole to the
     * adapter on the main thread.
     */
    @Suppress("UNCHECKED_CAST")
    fun submitContent(content: List<*>) {
        contentAdapter!!.call(content as List<ReadingGroup>)
    }
}
