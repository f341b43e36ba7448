package allen.town.focus.reader.ui.fragment

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus.reader.api.bazqux.BazquxSyncManager
import allen.town.focus.reader.api.feedly.FeedlySyncManager
import allen.town.focus.reader.api.freshRss.FreshRssSyncManager
import allen.town.focus.reader.api.inoreader.InoreaderSyncManager
import allen.town.focus.reader.api.ttrss.TTRssSyncManager
import allen.town.focus.reader.data.Account
import allen.town.focus.reader.data.Category
import allen.town.focus.reader.data.Subscription
import allen.town.focus.reader.event.AccountUpdatedEvent
import allen.town.focus.reader.event.ActionsVisibilityEvent
import allen.town.focus.reader.event.ContentChangedEvent
import allen.town.focus.reader.event.FolderChosenEvent
import allen.town.focus.reader.event.NextFeedEvent
import allen.town.focus.reader.event.OptionsRefreshEvent
import allen.town.focus.reader.event.PreviousFeedEvent
import allen.town.focus.reader.event.RefreshAllEvent
import allen.town.focus.reader.event.RefreshStartEvent
import allen.town.focus.reader.event.ReloadRequestEvent
import allen.town.focus.reader.event.RewardEarnedEvent
import allen.town.focus.reader.event.ScrollToTopEvent
import allen.town.focus.reader.event.ShowMessageEvent
import allen.town.focus.reader.event.SubLimitEvent
import allen.town.focus.reader.livecolor.view.LiveEditText
import allen.town.focus.reader.service.AccountSync
import allen.town.focus.reader.service.ReadStateTasks
import allen.town.focus.reader.service.SyncManager
import allen.town.focus.reader.settings.CurrentAccountPreference
import allen.town.focus.reader.settings.Prefs
import allen.town.focus.reader.ui.action.ReadingGroupActions
import allen.town.focus.reader.ui.activity.AddContentActivity
import allen.town.focus.reader.ui.activity.ReadingGroupActivity
import allen.town.focus.reader.ui.adapter.MainContentAdapter
import allen.town.focus.reader.ui.dialog.ConfirmDialog
import allen.town.focus.reader.ui.reading.CategoryGroup
import allen.town.focus.reader.ui.reading.ReadingGroup
import allen.town.focus.reader.ui.reading.TodayGroup
import allen.town.focus.reader.ui.widget.ActionsBackgroundFactory
import allen.town.focus.reader.ui.widget.BottomSheetActions
import allen.town.focus.reader.ui.widget.MultiSwipeRefreshLayout
import allen.town.focus.reader.util.AnimUtils
import allen.town.focus.reader.util.ClipboardUtils
import allen.town.focus.reader.util.DateUtils2
import allen.town.focus.reader.util.DeviceUtils
import allen.town.focus.reader.util.ListUtils
import allen.town.focus.reader.util.ThemeUtils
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

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class MainFragment : BaseListFragment(), SwipeRefreshLayout.OnRefreshListener {
    private lateinit var currentAccount: CurrentAccountPreference<String>
    private var readingGroupListener: MainContentAdapter.ReadingGroupListener? = null
    private var actionHandler: ReadingGroupActions? = null
    private var markReadSheet: BottomSheetActions<String>? = null
    private var showSmartView = false
    private var showFolders = false
    private var showSubscriptions = false
    private var showTags = false

    private var contentAdapter: MainContentAdapter? = null

    private var contentSubscription: Subscription = rx.subscriptions.d.a()
    private val compositeSubscription = rx.subscriptions.b()
    private var pendingContentLoad = false

    @BindView(R.id.contentListView)
    @JvmField
    var contentListView: RecyclerView? = null

    @BindView(R.id.actionsContainer)
    @JvmField
    var actionsContainer: View? = null

    @BindViews(R.id.action_mark_read, R.id.action_refresh)
    @JvmField
    var actionsIcons: List<ImageButton>? = null

    @BindView(R.id.mainNestedScrollView)
    @JvmField
    var mainNestedScrollView: NestedScrollView? = null

    @BindView(R.id.mainContainer)
    @JvmField
    var mainContainer: ViewAnimator? = null

    @BindView(R.id.swipeRefreshLayout)
    @JvmField
    var swipeRefreshLayout: MultiSwipeRefreshLayout? = null

    @BindView(R.id.account_text)
    @JvmField
    var account_text: TextView? = null

    private var bottomSheetLayout: BottomSheetLayout? = null

    private var searchView: SearchView? = null
    private var searchQuery = ""

    private val accountListener = CurrentAccountPreference.PrefListener { onAccountChanged() }

    companion object {
        @JvmStatic
        fun newInstance(firstLaunch: Boolean): MainFragment {
            val fragment = MainFragment()
            fragment.putArgument("firstLaunch", firstLaunch)
            return fragment
        }
    }

    fun onAccountChanged() {
        // Rebuilds the action handler and adapter because both are bound to the account or
        // listener they were made with. The list jumps to the top for the new account.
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

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The bottom sheet belongs to the activity layout, so it can only be found once the
        // activity exists.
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

        // With translucent bars, the same inset amount is added to the bottom padding of both the
        // list and the actions bar.
        if (DeviceUtils.hasTranslucentBars()) {
            val insets =
                com.readystatesoftware.systembartint.b(requireActivity())
            val topInsets = insets.b()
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        currentAccount = MyApp.getSettings(requireActivity()).currentAccount
        currentAccount.addListener(accountListener)

        loadSections()

        val rxEvents = MyApp.getEventBus(requireActivity())
        // ScrollToTopEvent is treated as the end of a sync, which stops the refresh indicator.
        compositeSubscription.a(rxEvents.toObservable(ScrollToTopEvent::class.java).K { event ->
            onSyncComplete(event)
        })
        compositeSubscription.a(rxEvents.toObservable(RefreshStartEvent::class.java).K { event ->
            onSyncStarted(event)
        })
        compositeSubscription.a(rxEvents.toObservable(ShowMessageEvent::class.java).K { event ->
            onSyncError(event)
        })
        compositeSubscription.a(rxEvents.toObservable(SubLimitEvent::class.java).K { event ->
            onSubLimit(event)
        })
        compositeSubscription.a(rxEvents.toObservable(FolderChosenEvent::class.java).K { event ->
            onFolderChosen(event)
        })
        compositeSubscription.a(rxEvents.toObservable(ReloadRequestEvent::class.java).K { _ -> loadContent() })
        compositeSubscription.a(rxEvents.toObservable(ContentChangedEvent::class.java).K { _ -> loadContent() })
        compositeSubscription.a(rxEvents.toObservable(ActionsVisibilityEvent::class.java).K { _ ->
            updateActionsVisibility()
        })
        // Sections are reread first so the rebuilt list uses the current section choices.
        compositeSubscription.a(rxEvents.toObservable(RefreshAllEvent::class.java).K { _ ->
            loadSections()
            loadContent()
        })
        compositeSubscription.a(rxEvents.toObservable(NextFeedEvent::class.java).K { event ->
            ReadingGroupActivity.openNext(
                event.group,
                event.isForward,
                this@MainFragment,
                getCurrentAccount(),
                contentAdapter
            )
        })
        compositeSubscription.a(rxEvents.toObservable(PreviousFeedEvent::class.java).K { event ->
            ReadingGroupActivity.openPrevious(
                event.group,
                this@MainFragment,
                getCurrentAccount(),
                contentAdapter
            )
        })
        compositeSubscription.a(rxEvents.toObservable(OptionsRefreshEvent::class.java).K { _ ->
            refreshOptionsMenu()
        })
        compositeSubscription.a(rxEvents.toObservable(AccountUpdatedEvent::class.java).K { _ ->
            updateAccountText()
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ButterKnife.bind(this, view)
        swipeRefreshLayout!!.setOnRefreshListener(this)
        swipeRefreshLayout!!.setSwipeableChildren(R.id.account_content_list)
        contentListView!!.layoutManager =
            LinearLayoutManager(activity)

        // Hide the actions bar when scrolling down, show it again when scrolling up
        mainNestedScrollView!!.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                if (actionsContainer!!.visibility == View.VISIBLE && oldScrollY - scrollY < -10) {
                    AnimUtils.animateVisibility(
                        false,
                        actionsContainer!!,
                        requireContext()
                    )
                } else if (actionsContainer!!.visibility == View.GONE && oldScrollY - scrollY > 10 && Prefs.showBottomActions(
                        context
                    )
                ) {
                    AnimUtils.animateVisibility(
                        true,
                        actionsContainer!!,
                        requireContext()
                    )
                }
            }
        )

        readingGroupListener = object : MainContentAdapter.ReadingGroupListener {
            override fun onGroupLongClick(readingGroup: ReadingGroup) {
                actionHandler!!.showActions(readingGroup)
            }


            override fun onGroupClick(readingGroup: ReadingGroup) {
                // Today requires pro. Non-pro taps are dropped here without opening anything.
                if (readingGroup is TodayGroup && !MyApp.getProManager()
                        .isPro(context, true)
                ) {
                    return
                }
                ReadingGroupActivity.open(
                    this@MainFragment,
                    getCurrentAccount(),
                    readingGroup
                )
            }
        }

        contentAdapter =
            MainContentAdapter(activity, readingGroupListener)
        contentListView!!.adapter = contentAdapter

        ViewCollections.run(actionsIcons!!, object : Action<ImageButton> {
            override fun apply(view: ImageButton, index: Int) {
                ArticleFragment.tintActionIcon(
                    ThemeUtils.getIconColor(activity),
                    view
                )
            }
        })

        actionsContainer!!.background =
            ActionsBackgroundFactory.create(requireContext())

        updateActionsVisibility()

        // The firstLaunch argument stays in the bundle, so every view creation from it starts a
        // sync. The flag makes onSyncComplete load content once the sync ends.
        if (arguments != null && requireArguments().getBoolean("firstLaunch")) pendingContentLoad = true
        if (pendingContentLoad) onRefresh()
    }

    private fun updateActionsVisibility() {
        actionsContainer!!.visibility =
            if (Prefs.showBottomActions(context)) View.VISIBLE else View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_main, menu)

        searchView = menu.findItem(R.id.menu_search).actionView as SearchView

        setupSearchView()

        searchView?.findViewById<ImageView>(R.id.search_button)?.setColorFilter(
            ThemeUtils.getAttrColor(
                context,
                R.attr.colorToolbarText
            ), PorterDuff.Mode.SRC_IN
        )

        LiveEditText.setCursorDrawable(searchView!!.findViewById<EditText>(R.id.search_src_text))

        menu.findItem(R.id.menu_gift)?.let { item ->
            val proManager = MyApp.getProManager()
            // The gift item shows only when rewards are enabled and the user is either not pro or
            // pro through a reward.
            item.isVisible = (!proManager.isPro(requireContext(), false) ||
                    proManager.isRewardedPro()) &&
                    AppPreferences.isRewardEnabled()
        }
    }

    private fun setupSearchView() {
        @SuppressLint("DiscouragedApi") val searchEditId = searchView!!.context.resources
            .getIdentifier("android:id/search_src_text", null, null)
        val searchEditText = searchView!!.findViewById<View>(searchEditId)
        if (searchEditText is TextView) {
            searchEditText.textSize = 16f
        }
        // Caps the search field at 70% of screen width, e.g. 756 px on a 1080 px screen.
        searchView!!.maxWidth = (resources.displayMetrics.widthPixels * 0.7).toInt()

        searchView!!.queryHint = getString(R.string.search_feeds)
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(queryText: String): Boolean {
                searchQuery = queryText
                searchView!!.clearFocus()
                loadContent()
                // Returning false leaves SearchView's own submit handling in place.
                return false
            }

            // Typing does not search. Only clearing the field reloads, which restores the full
            // list. A search runs on submit.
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

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_add_content) {
            startActivity(Intent(activity, AddContentActivity::class.java))
        } else if (item.itemId == R.id.menu_gift) {
            if (AppPreferences.isShowRewardTip()) {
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
                // The tip is cleared as soon as it is shown, whatever the user picks, so it
                // appears only once.
                AppPreferences.setShowRewardTip(false)
            } else {
                showRewardedAd()
            }
        }
        // Every item is reported as handled, including ids not matched above.
        return true
    }

    private fun showRewardedAd() {
        RewardedAdHelper.show(
            requireActivity(),
            object : RewardedAdListener {
                override fun onFinished(isEarned: Boolean) {
                    if (isEarned) {
                        ClipboardUtils.showToast(
                            activity,
                            getString(R.string.rewarded_locked,
                                DateUtils2.format(AppPreferences.getRewardTime(),
                                    "yyyy-MM-dd HH:mm")),
                            Toast.LENGTH_LONG
                        )
                    }
                }

                override fun onUserEarnedReward() {
                    // The reward time is stored before the menu refresh so the gift item's
                    // visibility is recomputed against it.
                    AppPreferences.setRewardTime(System.currentTimeMillis())
                    refreshOptionsMenu()
                    MyApp.getEventBus(requireContext())
                        .post(RewardEarnedEvent())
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

    override fun onDestroy() {
        super.onDestroy()
        // Event subscriptions live for the fragment's whole life, not the view's. They end here
        // together with the account listener added in onCreate.
        compositeSubscription.unsubscribe()
        currentAccount.removeListener(accountListener)
    }

    override fun onPause() {
        super.onPause()
        // Stops database updates from reaching the adapter while paused. onResume builds a fresh
        // pipeline.
        contentSubscription.unsubscribe()
    }

    override fun onResume() {
        super.onResume()
        loadContent()
    }

    override fun onRefresh() {
        showRefreshing()
        AccountSync.sync(
            requireActivity(),
            getCurrentAccount()
        )
    }

    override fun hideRefreshing() {
        super.hideRefreshing()
        swipeRefreshLayout!!.isRefreshing = false
    }

    override fun showRefreshing() {
        super.showRefreshing()
        // The swipe spinner shows only when the bottom actions are hidden.
        swipeRefreshLayout!!.isRefreshing = !Prefs.showBottomActions(context)
    }

    override fun reloadContent() {
        loadContent()
    }

    fun onSyncComplete(eventSyncComplete: ScrollToTopEvent) {
        Logger.d("syncComplete-->")
        hideRefreshing()
        // Cleared before loading so later sync completions do not trigger an extra load.
        if (pendingContentLoad) {
            pendingContentLoad = false
            loadContent()
        }
    }

    fun onSyncStarted(eventSyncStarted: RefreshStartEvent) {
        Logger.d("syncStarted-->")
        showRefreshing()
    }

    fun onSyncError(eventSyncError: ShowMessageEvent) {
        Logger.d("syncError-->", eventSyncError.message)
        hideRefreshing()
        ClipboardUtils.showToast(activity, eventSyncError.message, 0)
    }

    fun onSubLimit(eventLocalRssSubLimit: SubLimitEvent) {
        Logger.d("sub limit-->")
        ClipboardUtils.showToast(activity, eventLocalRssSubLimit.message, 0)
    }

    fun onFolderChosen(eventChooseFolderComplete: FolderChosenEvent) {
        showRefreshing()
        onRefresh()
        ClipboardUtils.showToast(activity, eventChooseFolderComplete.message, 0)
    }

    private fun loadContent() {
        // updateAccountText runs even when there is no account, and before the queries start.
        updateAccountText()
        val database = getDatabase()
        val account = getCurrentAccount()
        if (account != null) {
            val unread = database.articleDao()
                .unreadCount(account)
                .M(rx.schedulers.a.c())
            val all = database.articleDao()
                .allCount(account)
                .M(rx.schedulers.a.c())
            val starred = database.articleDao()
                .starredCount(account)
                .M(rx.schedulers.a.c())
            val today = database.articleDao()
                .todayCount(account)
                .M(rx.schedulers.a.c())
            // A non-empty query swaps the subscription list for search results. buildReadingGroups
            // then also hides the smart view, folders, tags and the nothing-new message.
            val subs = if (TextUtils.isEmpty(searchQuery)) database
                .subscriptionDao()
                .getSubscriptions(account, isShowRead())
                .M(rx.schedulers.a.c()) else database
                .subscriptionDao()
                .searchSubscriptions(account, isShowRead(), searchQuery)
                .M(rx.schedulers.a.c())
            val folder = database.categoryDao()
                .getCategories(account, isShowRead())
                .M(rx.schedulers.a.c())
            val tag = database.tagDao()
                .getTags(account)
                .M(rx.schedulers.a.c())

            // combineLatest emits nothing until all seven sources have emitted once. After that,
            // any change in one source rebuilds the whole list from the latest value of each.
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

            // Only one content pipeline may be live, otherwise an old query could still push
            // results into the adapter. The field starts with a non-null subscription so this call
            // is valid on the first load.
            contentSubscription.unsubscribe()
            contentSubscription = tree
                .z(AndroidSchedulers.mainThread())
                .L(
                    { content -> submitContent(content) },
                    { th -> onContentError(th) }
                )
        }
    }

    fun onContentError(th: Throwable) {
        Logger.e(
            th,
            "Cannot fetch content"
        )
    }

    private fun loadSections() {
        // All flags reset first so sections removed from the preference disappear. Values that
        // match none of the string resources are ignored.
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

    private fun updateAccountText() {
        // Local RSS accounts show their label. Other types show the name of their type.
        account_text!!.text =
            if (getCurrentAccount().type() == Account.Type.LOCALRSS)
                getCurrentAccount().label() else getCurrentAccount().type().displayName()
    }

    private fun refreshOptionsMenu() {
        requireActivity().invalidateOptionsMenu()
    }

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

        var subsGroup: ArrayList<ReadingGroup> = ListUtils.emptyList()

        // Smart view rows appear only without a search. The All row depends on its own preference,
        // and Recently read always gets a count of 0.
        if (TextUtils.isEmpty(searchQuery) && showSmartView) {
            subsGroup.add(ReadingGroup.createHeader(getString(R.string.smart_view)))

            if (showAllGroupPref.get()) {
                subsGroup.add(ReadingGroup.createAll(activity, allCount.toLong()))
            }
            subsGroup.add(ReadingGroup.createRecentlyRead(activity, 0L))
            subsGroup.add(ReadingGroup.createStarred(activity, starredCount.toLong()))
            subsGroup.add(ReadingGroup.createUnread(activity, unreadCount.toLong()))
            subsGroup.add(ReadingGroup.createToday(activity, todayCount.toLong()))
        }

        if (categories.isNotEmpty() && TextUtils.isEmpty(searchQuery) && showFolders) {
            subsGroup.add(ReadingGroup.createHeader(getString(R.string.folders)))
            (categories as List<Category>).forEach { subsGroup.add(ReadingGroup.createCategory(it, false)) }
        }

        if (tags.isNotEmpty() && TextUtils.isEmpty(searchQuery) && showTags) {

            val syncManager =
                SyncManager.forAccount(activity, currentAccount.get())
            // Tags are listed only for these sync manager types. Other accounts get no tag section
            // even when tags exist.
            if (syncManager is InoreaderSyncManager || syncManager is FeedlySyncManager || syncManager is FreshRssSyncManager || syncManager is BazquxSyncManager || syncManager is TTRssSyncManager) {
                subsGroup.add(ReadingGroup.createHeader(getString(R.string.tags)))
                (tags as List<Category>).forEach { subsGroup.add(ReadingGroup.createCategory(it, true)) }
            }
        }

        if (subscriptions.isNotEmpty() && showSubscriptions) {
            subsGroup.add(ReadingGroup.createHeader(getString(R.string.subscriptions)))
            (subscriptions as List<Subscription>).forEach { subsGroup.add(ReadingGroup.createSubscription(it)) }
        }

        // Appended after the sections when there are no unread items, read items are hidden and no
        // search is active.
        if (unreadCount == 0 && !isShowRead() && TextUtils.isEmpty(searchQuery)) {
            subsGroup.add(ReadingGroup.createMessage(getString(R.string.nothing_new_to_read)))
        }

        // Insert each subscription right after every folder it belongs to
        if (subscriptions.isNotEmpty()) {
            subscriptions.forEach { item ->
                val feed = item as Subscription
                feed.categories()?.let { categories ->
                    categories.forEach { category ->
                        var index = 0
                        // Each pass walks a snapshot, so inserting into subsGroup does not upset
                        // this loop. The break stops after the first matching folder, so at most
                        // one insert lands per snapshot and index still lines up with the live
                        // list.
                        for (group in subsGroup.toList()) {
                            // index is bumped before the match test, so it ends one past the
                            // folder row and the feed goes directly under it. Example: [header,
                            // folderA, folderB] puts a feed of folderA at 2. Later feeds of
                            // folderA also go in at 2, so they end up in reverse order of the
                            // subscriptions list.
                            index++
                            if (group is CategoryGroup && group.getCategoryId() == category.id()) {
                                feed.let {
                                    val feedItem = ReadingGroup.createSubscription(it)
                                    feedItem.setNested(true)
                                    feedItem.setParentTitle(group.getTitle())
                                    feedItem.setParentId(category.id())
                                    subsGroup.add(
                                        index,
                                        feedItem
                                    )
                                }
                                break
                            }
                        }
                    }
                }
            }
        }
        return subsGroup
    }

    fun showMarkAllReadDialog(syncManager: SyncManager) {
        ConfirmDialog.ConfirmDialogBuilder(0, getString(R.string.confirm_mark_all_read))
            .positiveText(getString(R.string.mark_as_read))
            .negativeText(getString(R.string.cancel))
            .onConfirm { _, _ ->
                markAllRead(syncManager)
            }
            .build()
            .show(requireFragmentManager(), null)
    }

    /**
     * Looks the account up by the id in the preference on every call. Nothing is cached, so each
     * caller sees the current account.
     */
    fun getCurrentAccount(): Account {
        val account = getDatabase()
            .accountDao()
            .getAccount(currentAccount.get())

        return account
    }

    fun markAllReadOrConfirm(syncManager: SyncManager) {
        if (Prefs.confirmMarkAllRead(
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

    fun markAllRead(syncManager: SyncManager) {
        ReadStateTasks
            .markAllRead(getCurrentAccount(), MyApp.getDataManager(requireContext()), syncManager)
            .M(rx.schedulers.a.c())
            .H()
    }

    fun onMarkReadMenuItem(bottomSheetLayout: BottomSheetLayout?, menuItemId: Int) {
        val syncManager =
            SyncManager.forAccount(activity, currentAccount.get())
        // Month options count days, from 30 for one month to 365 for a year. The cutoff is that
        // many days before now.
        when (menuItemId) {
            R.id.action_mark_all_1day_read -> {
                ReadStateTasks
                    .markReadBefore(
                        getCurrentAccount(),
                        MyApp.getDataManager(requireContext()),
                        DateUtils2.daysAgo(1, "mark read before "),
                        syncManager
                    )
                    .M(rx.schedulers.a.c())
                    .H()
            }
            R.id.action_mark_all_2day_read -> {
                ReadStateTasks
                    .markReadBefore(
                        getCurrentAccount(),
                        MyApp.getDataManager(requireContext()),
                        DateUtils2.daysAgo(2, "mark read before "),
                        syncManager
                    )
                    .M(rx.schedulers.a.c())
                    .H()
            }
            R.id.action_mark_all_3day_read -> {
                ReadStateTasks
                    .markReadBefore(
                        getCurrentAccount(),
                        MyApp.getDataManager(requireContext()),
                        DateUtils2.daysAgo(3, "mark read before "),
                        syncManager
                    )
                    .M(rx.schedulers.a.c())
                    .H()
            }
            R.id.action_mark_all_7day_read -> {
                ReadStateTasks
                    .markReadBefore(
                        getCurrentAccount(),
                        MyApp.getDataManager(requireContext()),
                        DateUtils2.daysAgo(7, "mark read before "),
                        syncManager
                    )
                    .M(rx.schedulers.a.c())
                    .H()
            }
            R.id.action_mark_all_1month_read -> {
                ReadStateTasks
                    .markReadBefore(
                        getCurrentAccount(),
                        MyApp.getDataManager(requireContext()),
                        DateUtils2.daysAgo(30, "mark read before "),
                        syncManager
                    )
                    .M(rx.schedulers.a.c())
                    .H()
            }
            R.id.action_mark_all_3month_read -> {
                ReadStateTasks
                    .markReadBefore(
                        getCurrentAccount(),
                        MyApp.getDataManager(requireContext()),
                        DateUtils2.daysAgo(90, "mark read before "),
                        syncManager
                    )
                    .M(rx.schedulers.a.c())
                    .H()
            }
            R.id.action_mark_all_6month_read -> {
                ReadStateTasks
                    .markReadBefore(
                        getCurrentAccount(),
                        MyApp.getDataManager(requireContext()),
                        DateUtils2.daysAgo(180, "mark read before "),
                        syncManager
                    )
                    .M(rx.schedulers.a.c())
                    .H()
            }
            R.id.action_mark_all_1year_read -> {
                ReadStateTasks
                    .markReadBefore(
                        getCurrentAccount(),
                        MyApp.getDataManager(requireContext()),
                        DateUtils2.daysAgo(365, "mark read before "),
                        syncManager
                    )
                    .M(rx.schedulers.a.c())
                    .H()
            }
            // May open a confirm dialog. The sheet below is dismissed either way.
            R.id.action_mark_all_read -> {
                markAllReadOrConfirm(syncManager)
            }
        }

        // Runs for every id, including unmatched ones, so the sheet always closes after a tap.
        bottomSheetLayout!!.r()
    }

    @OnClick(R.id.action_mark_read)
    fun actionMarkRead() {
        markReadSheet!!.setData("")
        markReadSheet!!.setTitle(getString(R.string.mark_as_read))
        bottomSheetLayout!!.C(markReadSheet)
    }

    @OnClick(R.id.action_refresh)
    fun triggerRefresh() {
        showRefreshing()
        onRefresh()
    }

    @Suppress("UNCHECKED_CAST")
    fun submitContent(content: List<*>) {
        // buildReadingGroups only adds ReadingGroup items, which keeps this cast valid.
        contentAdapter!!.call(content as List<ReadingGroup>)
    }
}
