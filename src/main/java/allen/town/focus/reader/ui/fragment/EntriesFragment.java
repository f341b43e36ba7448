package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.event.EventBus;
import allen.town.focus.reader.event.NextFeedEvent;
import allen.town.focus.reader.event.PreviousFeedEvent;
import allen.town.focus.reader.event.ReadingGroupChangedEvent;
import allen.town.focus.reader.event.RefreshStartEvent;
import allen.town.focus.reader.event.ScrollToEntryEvent;
import allen.town.focus.reader.event.ScrollToTopEvent;
import allen.town.focus.reader.event.ShowMessageEvent;
import allen.town.focus.reader.event.StandaloneNextFeedEvent;
import allen.town.focus.reader.event.StandalonePreviousFeedEvent;
import allen.town.focus.reader.livecolor.view.LiveEditText;
import allen.town.focus.reader.service.AccountSync;
import allen.town.focus.reader.service.ReadStateTasks;
import allen.town.focus.reader.service.SyncManager;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.ui.activity.ArticleActivity;
import allen.town.focus.reader.ui.adapter.EntryAdapter;
import allen.town.focus.reader.ui.customtabs.CustomTabs;
import allen.town.focus.reader.ui.dialog.ConfirmDialog;
import allen.town.focus.reader.ui.reading.AllGroup;
import allen.town.focus.reader.ui.reading.ReadingGroup;
import allen.town.focus.reader.ui.reading.RecentlyReadGroup;
import allen.town.focus.reader.ui.reading.UnreadGroup;
import allen.town.focus.reader.ui.widget.ActionsBackgroundFactory;
import allen.town.focus.reader.ui.widget.EntryActionsView;
import allen.town.focus.reader.ui.widget.MultiSwipeRefreshLayout;
import allen.town.focus.reader.ui.widget.TopSnapHelper;
import allen.town.focus.reader.util.AnimUtils;
import allen.town.focus.reader.util.ClipboardUtils;
import allen.town.focus.reader.util.DateUtils2;
import allen.town.focus.reader.util.DeviceUtils;
import allen.town.focus.reader.util.DimenUtils;
import allen.town.focus.reader.util.Intents;
import allen.town.focus.reader.util.JsonHelper;
import allen.town.focus.reader.util.ListUtils;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus_common.util.Logger;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.ViewCollections;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.c;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.a;

import java.util.Date;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.b;

public class EntriesFragment extends BaseListFragment implements EntryAdapter.EntryClickListener, SwipeRefreshLayout.OnRefreshListener, EntryAdapter.EntryActionListener {
    @BindViews({R.id.refresh_button, R.id.mark_as_read_button, R.id.previous_feed_button, R.id.next_feed_button, R.id.switch_read_button})
    List<ImageButton> actionsIcons;
    @BindView(R.id.mark_as_read_button)
    ImageButton markAsReadButton;
    @BindView(R.id.next_feed_button)
    ImageButton nextFeedButton;
    @BindView(R.id.previous_feed_button)
    ImageButton previousFeedButton;
    @BindView(R.id.refresh_button)
    ImageButton refreshButton;
    @BindView(R.id.switch_read_button)
    ImageButton switchReadButton;
    @BindView(R.id.actions_container)
    View actionsContainer;
    public EntryAdapter entryAdapter;
    public LinearLayoutManager layoutManager;

    private long includeReadSince;
    private ReadingGroup readingGroup;
    public ScrollAnchor scrollAnchor;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    private SyncManager syncService;
    private RecyclerView.Adapter wrappedAdapter;
    private a touchGuardManager;
    private c swipeableManager;
    private BottomSheetLayout bottomSheet;
    private Account account;
    public RecyclerView entriesList;
    SearchView searchView;
    public ViewAnimator contentAnimator;
    private int pageNumber = 1;
    private Subscription subscription = rx.subscriptions.d.a();
    private EntryActionsView actionsView;
    private ReadingGroup.ReadingOrder readingOrder;

    private com.readystatesoftware.systembartint.b systemBarTint;
    public boolean loading = false;

    private b subscriptions = new b();
    private EntriesHost host;
    public boolean hasMore = true;
    private boolean standalone = false;
    public boolean markReadOnScroll;
    private TopSnapHelper snapHelper;
    private List<String> externalAppDomains;
    private View settingsView = null;

    @OnClick
    public void OnShowNextFeedClick() {
        postNextFeedEvent(true);
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
    }

    @OnClick
    public void OnShowPreviousFeedClick() {
        postPreviousFeedEvent();
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom);
    }

    public void postNextFeedEvent(boolean flingEvent) {
        MyApp.getEventBus(getContext()).post(standalone
                ? new StandaloneNextFeedEvent(readingGroup, flingEvent)
                : new NextFeedEvent(readingGroup, flingEvent));
    }

    public void postPreviousFeedEvent() {
        MyApp.getEventBus(getContext()).post(standalone
                ? new StandalonePreviousFeedEvent(readingGroup)
                : new PreviousFeedEvent(readingGroup));
    }

    public interface EntriesHost {
        void onAllMarkedRead();
    }

    public static class ScrollAnchor {
        String entryId;
        int topOffset;

        private ScrollAnchor() {}
    }

    @Override
    public void showEntryActions(FeedEntry entry) {
        actionsView.bind(entry);
        bottomSheet.showWithSheetView(actionsView);
    }

    @OnClick
    public void doMarkRead() {
        if (Prefs.isConfirmMarkRead(getActivity())) {
            confirmMarkAllRead();
        } else {
            markAllAsRead();
        }
    }

    @Override
    public void onEntryClick(FeedEntry entry, int position) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (entry.openInBrowser()) {
                if (entry.unread()) {
                    ReadStateTasks.markRead(entry, getDatabase(), syncService, false)
                            .M(Schedulers.c())
                            .H();
                }
                CustomTabs.open(activity, entry.url());
            } else if (shouldOpenExternalApp(entry.url())) {
                if (entry.unread()) {
                    ReadStateTasks.markRead(entry, getDatabase(), syncService, false)
                            .M(Schedulers.c())
                            .H();
                }
                Intents.openInExternalApp(getContext(), entry.url());
            } else {
                ArticleActivity.start(activity, readingGroup, includeReadSince, entry.id(), position, account);
            }
        }
    }

    @Override
    public void onToggleReadClick(FeedEntry entry) {
        toggleRead(entry);
    }

    @Override
    public void onToggleStarClick(FeedEntry entry) {
        toggleStarred(entry);
    }

    public void markReadAfterScroll(final FeedEntry entry) {
        Logger.debug("mark read after scroll %s", entry.title());
        ReadStateTasks.markScrolledRead(readingGroup, entryAdapter.getEntries(), entry, getDatabase(), account, syncService)
                .M(Schedulers.c())
                .H();
    }

    public void onEntryMenuAction(int action, final FeedEntry entry) {
        bottomSheet.r();
        switch (action) {
            case R.id.add_star: {
                toggleStarred(entry);
                break;
            }
            case R.id.copy_link: {
                copyLink(entry);
                break;
            }
            case R.id.mark_as_read: {
                toggleRead(entry);
                break;
            }
            case R.id.mark_newer_as_read: {
                if (Prefs.isConfirmMarkRead(getActivity())) {
                    confirmMarkNewerRead(entry);
                } else {
                    markNewerAsRead(entry);
                }
                break;
            }
            case R.id.mark_older_as_read: {
                if (Prefs.isConfirmMarkRead(getActivity())) {
                    confirmMarkOlderRead(entry);
                } else {
                    markOlderAsRead(entry);
                }
                break;
            }
            case R.id.share: {
                shareEntry(entry);
                break;
            }
        }
    }

    public rx.c buildEntryItems(List<FeedEntry> entries) {
        Date currentDate = null;
        int itemNumber = 0;
        int overallPosition = 0;

        Logger.debug("loaded %d articles (include read since = %d)", entries.size(), includeReadSince);

        // The query always starts at offset 0 with a limit of pageNumber * 100, so each page
        // reloads the whole list. A full result means more may exist: on page 2, 200 rows sets
        // hasMore, while 150 clears it. If exactly 100 exist, page 1 sets hasMore, and page 2
        // returns 100 of 200 and clears it.
        hasMore = entries.size() == (pageNumber * 100);
        List<EntryAdapter.Item> items = ListUtils.newArrayList();

        String headerTitle = null;

        for (FeedEntry entry : entries) {
            // itemNumber counts entries in blocks of ten. Without a premium licence a placeholder
            // follows the 9th entry of each block, so 25 entries get placeholders after the 9th
            // and 19th.
            if (itemNumber == 10) {
                itemNumber = 0;
            }

            // A header is added only when the label or day differs from the previous entry's. This
            // relies on the query returning each subscription or day as one contiguous run;
            // otherwise the same header appears more than once.
            if (readingGroup.isGroupedBySubscription(getContext())) {
                String subscriptionLabel = entry.subscriptionLabel();
                if (headerTitle == null || !headerTitle.equals(subscriptionLabel)) {
                    items.add(EntryAdapter.Item.header(subscriptionLabel));
                    headerTitle = subscriptionLabel;
                }
            } else {
                // The recently-read group is bucketed by the day an entry was read; every other
                // group uses the publish date.
                Date entryDate = readingGroup instanceof RecentlyReadGroup
                        ? entry.readTimestamp() : entry.published();
                if (currentDate == null || !DateUtils2.isSameDay(entryDate, currentDate)) {
                    items.add(EntryAdapter.Item.header(DateUtils2.formatDay(entryDate, getContext())));
                    currentDate = entryDate;
                }
            }

            itemNumber++;
            // overallPosition counts entries only, so headers and placeholders do not shift the
            // entry's position.
            items.add(EntryAdapter.Item.entry(entry, overallPosition));

            if (!MyApp.getLicense().isPremium() && (itemNumber == 9)) {
                items.add(EntryAdapter.Item.placeholder());
            }

            overallPosition++;
        }

        // Cleared here rather than when the adapter updates, so onScrolled can request the next
        // page once this batch is built.
        loading = false;

        // Captured before the new items reach the adapter, while the old rows are still laid out.
        // The adapter observer restores it on the next change.
        saveScrollAnchor();

        return rx.c.u(items);
    }

    public void loadEntries() {
        loading = true;

        Logger.debug("refresh content, page %d", pageNumber);

        // Drops the previous query so results for an older page or search cannot arrive after the
        // newer one.
        subscription.unsubscribe();
        Logger.debug("unsubscribe from previous query");

        // includeReadSince keeps entries read after that moment in the list, so rows marked read
        // during this session do not vanish under the read filter.
        subscription = readingGroup.queryEntries(
                getDatabase(),
                account,
                (pageNumber * 100),
                0,
                getReadFilter(),
                includeReadSince,
                readingOrder,
                Prefs.getQueryMode(getContext()))
                .q(this::onEntriesLoaded)
                .z(AndroidSchedulers.mainThread())
                .M(Schedulers.c())
                .K(entryAdapter);
    }

    @OnClick
    public void moreSetting() {
        // The settings view is inflated once and reused. Its bottom padding adds the navigation
        // bar height so the last row is not covered.
        if (settingsView == null) {
            settingsView = View.inflate(getContext(), R.layout.entries_setting_dialog, null);
            int padding = (int) DimenUtils.dpToPx(getContext(), 8);
            settingsView.setPadding(0, 0, 0, DeviceUtils.hasNavigationBar()
                    ? padding + systemBarTint.b() : padding
            );
        }
        // The settings fragment is reconfigured on every open, because the reading group or
        // account may have changed since the last time.
        EntriesSettingsFragment fragment = (EntriesSettingsFragment) getFragmentManager().findFragmentById(R.id.settings_fragment);
        fragment.setGroupKey(readingGroup.getKey());
        fragment.setAggregateGroup(readingGroup instanceof AllGroup || readingGroup instanceof UnreadGroup);
        fragment.setAccountId(account.id());
        fragment.setReadingGroup(readingGroup);
        fragment.initViews();
        fragment.bindSortOrder();
        fragment.bindDisplayMode();
        fragment.bindFilters();
        bottomSheet.showWithSheetView(settingsView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bottom padding is added to both the list and the action bar so their last rows sit above
        // the navigation bar.
        if (DeviceUtils.hasNavigationBar()) {
            int nativeBottomHeight = systemBarTint.b();
            entriesList.setPadding(entriesList.getPaddingLeft(), entriesList.getPaddingTop(), entriesList.getPaddingRight(), entriesList.getPaddingBottom() + nativeBottomHeight);
            actionsContainer.setPadding(actionsContainer.getPaddingLeft(), actionsContainer.getPaddingTop(), actionsContainer.getPaddingRight(), actionsContainer.getPaddingBottom() + nativeBottomHeight);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement EntriesHost, or this cast throws ClassCastException.
        host = (EntriesHost) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is retained across configuration changes, so pageNumber, the event
        // subscriptions and the cutoff survive rotation. Only the views are rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // A restored cutoff keeps the same set of recently read entries visible. A fresh start
        // uses the current time.
        if (savedInstanceState != null && savedInstanceState.containsKey("includeReadSince")) {
            includeReadSince = savedInstanceState.getLong("includeReadSince", new Date().getTime());
        } else {
            includeReadSince = new Date().getTime();
        }

        readingGroup = getArguments().getParcelable("item");
        account = getArguments().getParcelable("account");

        syncService = SyncManager.forAccount(getActivity(), account.id());

        // Mark-on-scroll needs both the preference and a group that allows marking read.
        markReadOnScroll = Prefs.isMarkReadOnScroll(getActivity()) && readingGroup.canMarkRead();

        EventBus eventBus = MyApp.getEventBus(getActivity());

        // These event subscriptions live as long as the retained instance and are released only in
        // onDestroy. The entries query, by contrast, follows onPause and onResume.
        subscriptions.a(eventBus.observe((ReadingGroupChangedEvent.class))
                .K(event -> EntriesFragment.this.onReadingGroupChanged()));

        subscriptions.a(eventBus.observe((ScrollToTopEvent.class))
                .K(event -> EntriesFragment.this.onScrollToTopEvent()));

        subscriptions.a(eventBus.observe((ShowMessageEvent.class))
                .K(event -> EntriesFragment.this.onShowMessageEvent(event)));

        subscriptions.a(eventBus.observe((ScrollToEntryEvent.class))
                .K(event -> EntriesFragment.this.onScrollToEntryEvent(event)));

        subscriptions.a(eventBus.observe((RefreshStartEvent.class))
                .K(event -> EntriesFragment.this.onRefreshStartEvent(event)));

        loadExternalAppDomains();

        systemBarTint = new com.readystatesoftware.systembartint.b(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.entries_menu, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        setupSearchView();

        ImageView searchIcon = (ImageView) searchView.findViewById(com.applovin.sdk.R.id.search_button);
        searchIcon.setColorFilter(ThemeUtils.getAttrColor(getContext(), R.attr.colorToolbarText),
                PorterDuff.Mode.SRC_IN);

        EditText et = (EditText) searchView.findViewById(com.applovin.sdk.R.id.search_src_text);
        LiveEditText.setCursorDrawable(et);

        // Toolbar and bottom-bar buttons are hidden when the reading group cannot support their
        // action.
        if (!readingGroup.isRefreshable()) {
            markAsReadButton.setVisibility(View.GONE);
        }

        if (!readingGroup.hasAdjacentFeeds()) {
            nextFeedButton.setVisibility(View.GONE);
            previousFeedButton.setVisibility(View.GONE);
        }

        if (!readingGroup.canToggleRead()) {
            switchReadButton.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_entries, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        subscriptions.unsubscribe();
    }

    @Override
    public void onDestroyView() {
        // Adapters are released before the list is detached, so the retained fragment keeps no
        // reference to the destroyed view hierarchy.
        releaseAdapters();

        if (entriesList != null) {
            entriesList.setItemAnimator(null);
            entriesList.setAdapter(null);
            entriesList = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The query is stopped while paused. onResume reloads it, keeping the current pageNumber.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onRefresh() {
        startRefreshIndicator();
        AccountSync.requestSync(getActivity(), account);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadEntries();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("includeReadSince", includeReadSince);
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        super.onViewCreated(fragmentView, savedInstanceState);

        ButterKnife.bind(this, fragmentView);

        // The fragment's root view must be the MultiSwipeRefreshLayout, or this cast fails.
        swipeRefreshLayout = (MultiSwipeRefreshLayout) fragmentView;
        contentAnimator = (ViewAnimator) fragmentView.findViewById(R.id.content_animator);
        entriesList = (RecyclerView) fragmentView.findViewById(R.id.entries_list);
        bottomSheet = (BottomSheetLayout) getActivity().findViewById(R.id.action_sheet);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setSwipeableChildren(R.id.entries_list, android.R.id.empty);

        // Child 0 shows until the first adapter change switches to child 1 (empty) or child 2
        // (list).
        contentAnimator.setDisplayedChild(0);
        layoutManager = new LinearLayoutManager(getActivity());
        entriesList.setLayoutManager(layoutManager);
        snapHelper = new TopSnapHelper();
        setupAdapters();

        entriesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                // Marking runs only when scrolling settles, not for every frame.
                if (markReadOnScroll && scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    final EntryAdapter entryAdapter = EntriesFragment.this.entryAdapter;
                    final int firstVisible = layoutManager.findFirstVisibleItemPosition();
                    EntryAdapter.Item item = entryAdapter.getItem(firstVisible);

                    if (item != null) {
                        if (item.isHeader()) {
                            // the first item is a header: mark the second item as read
                            item = entryAdapter.getItem(firstVisible + 1);
                        }

                        // Placeholders and headers carry no entry, so nothing is marked when the
                        // second item is not an entry either.
                        if (item != null && item.getEntry() != null) {
                            markReadAfterScroll(item.getEntry());
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The loading flag stops a single load from bumping pageNumber several times while
                // scroll events keep arriving.
                if (!loading && hasMore) {
                    int visibleItemCount = entriesList.getChildCount();
                    int totalItemCount = entryAdapter.getItemCount();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    // A new page loads when six or fewer items lie past the visible ones. With 100
                    // items, 8 visible and the first visible at 86, 100 - 8 <= 92 triggers it. The
                    // counts include headers and placeholders.
                    if (totalItemCount - visibleItemCount <= (firstVisibleItem + 6)) {
                        pageNumber++;
                        loadEntries();
                    }
                }

                // only toggle the actions bar if scrolled more than 10 pixels
                if (actionsContainer.getVisibility() == View.VISIBLE && dy > 10) {
                    AnimUtils.animateVisibility(false, actionsContainer, getContext());
                } else if (actionsContainer.getVisibility() == View.GONE && dy < -10
                        && Prefs.isBottomBarVisible(getContext())) {
                    AnimUtils.animateVisibility(true, actionsContainer, getContext());
                }
            }
        });

        ViewCollections.run(actionsIcons, (button, index) -> tintActionButton(button, index));
        actionsContainer.setBackground(ActionsBackgroundFactory.create(getContext()));
        // The bottom bar's starting visibility follows the preference. The scroll listener then
        // shows it again only when that preference is on.
        actionsContainer.setVisibility(!Prefs.isBottomBarVisible(getContext()) ? View.GONE : View.VISIBLE);

        applyBottomBarPrefs();
    }

    private void applyBottomBarPrefs() {
        // This only makes listed buttons visible. Buttons whose key is absent keep whatever
        // visibility they already had.
        List<String> items = Prefs.getBottomBarItems(getContext());
        for (String item : items) {
            if (item.equals(getString(R.string.pref_feed_list_custom_bottom_bar_sync_key))) {
                refreshButton.setVisibility(View.VISIBLE);
            } else if (item.equals(getString(R.string.pref_feed_list_custom_bottom_bar_mark_as_read_key))) {
                markAsReadButton.setVisibility(View.VISIBLE);
            } else if (item.equals(getString(R.string.pref_feed_list_custom_bottom_bar_previous_key))) {
                previousFeedButton.setVisibility(View.VISIBLE);
            } else if (item.equals(getString(R.string.pref_feed_list_custom_bottom_bar_next_key))) {
                nextFeedButton.setVisibility(View.VISIBLE);
            } else if (item.equals(getString(R.string.pref_feed_list_custom_bottom_bar_show_unread_key))) {
                switchReadButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void resetPaging() {
        // Moving the cutoff to now lets entries read before this moment drop out under the read
        // filter. pageNumber is left as it is.
        includeReadSince = new Date().getTime();
        loadEntries();
    }

    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
    }

    @OnClick
    public void triggerRefresh() {
        startRefreshIndicator();
        onRefresh();
    }

    @Override
    public void startRefreshIndicator() {
        super.startRefreshIndicator();
        // The swipe spinner appears only when the bottom bar is hidden.
        swipeRefreshLayout.setRefreshing(!Prefs.isBottomBarVisible(getContext()));
    }

    @Override
    public void stopRefreshIndicator() {
        super.stopRefreshIndicator();
        swipeRefreshLayout.setRefreshing(false);
    }

    private boolean shouldOpenExternalApp(String url) {
        boolean isInExternalAppDomain = false;
        // The result is false for an empty URL, an empty domain list, a missing licence or the
        // open-in-apps setting being off.
        if (!TextUtils.isEmpty(url)) {
            if (externalAppDomains != null && externalAppDomains.size() > 0) {
                if (MyApp.getLicenseChecker(getContext()).isLicensed(null, false)) {
                    if (MyApp.getSettings(getContext()).openLinksInApps.get()) {
                        String urlDomain = null;
                        Uri uri = Uri.parse(url);
                        if (uri != null) {
                            urlDomain = uri.getAuthority();
                            if (!TextUtils.isEmpty(urlDomain)) {
                                Logger.debug("isOpenExternalApp domain ->%s", urlDomain);
                                for (String domain : externalAppDomains) {
                                    // The authority matches when it equals a listed domain or
                                    // contains it after a dot. For example, "m.example.com"
                                    // matches "example.com".
                                    if (!TextUtils.isEmpty(domain) && (urlDomain.contains("." + domain) || urlDomain.equals(domain))) {
                                        Logger.debug("isOpenExternalApp domain true");
                                        isInExternalAppDomain = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return isInExternalAppDomain;
    }

    private void confirmMarkAllRead() {
        // The first Builder argument is 0 here and 1 for the newer and older confirmations.
        new ConfirmDialog.Builder(0, getString(R.string.confirm_mark_all_read))
                .setPositiveButton(getString(R.string.mark_as_read))
                .setNegativeButton(getString(R.string.cancel))
                .setListener(this::onMarkAllReadConfirmed)
                .build()
                .show(getFragmentManager(), null);
    }

    private void confirmMarkNewerRead(final FeedEntry entry) {
        new ConfirmDialog.Builder(1, getString(R.string.confirm_mark_newer_read))
                .setPositiveButton(getString(R.string.mark_as_read))
                .setNegativeButton(getString(R.string.cancel))
                .setListener((option, args) -> onMarkNewerReadConfirmed(entry, option, args))
                .build()
                .show(getFragmentManager(), null);
    }

    private void confirmMarkOlderRead(final FeedEntry entry) {
        new ConfirmDialog.Builder(1, getString(R.string.confirm_mark_older_read))
                .setPositiveButton(getString(R.string.mark_as_read))
                .setNegativeButton(getString(R.string.cancel))
                .setListener((option, args) -> onMarkOlderReadConfirmed(entry, option, args))
                .build()
                .show(getFragmentManager(), null);
    }

    // Methods for performing actions on articles

    private void copyLink(final FeedEntry entry) {
        ClipboardUtils.copy(getActivity(), entry.url());
    }

    // Helpers

    private void onMarkAllReadConfirmed(int option, Bundle args) {
        markAllAsRead();
    }

    private void onMarkNewerReadConfirmed(FeedEntry entry, int option, Bundle args) {
        markNewerAsRead(entry);
    }

    private void onMarkOlderReadConfirmed(FeedEntry entry, int option, Bundle args) {
        markOlderAsRead(entry);
    }

    private void onReadingGroupChanged() {
        setupAdapters();
        loadEntries();
    }

    private void onScrollToTopEvent() {
        // reset the paging we're using locally and reload
        includeReadSince = new Date().getTime();

        // A failed scroll is logged rather than thrown, so the reload below still runs.
        try {
            ((LinearLayoutManager) entriesList.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        } catch (Exception ex) {
            Logger.error(ex, "scrollToPosition to 0 failed");
        }

        stopRefreshIndicator();
        loadEntries();
    }

    private void onShowMessageEvent(ShowMessageEvent event) {
        stopRefreshIndicator();
        ClipboardUtils.showMessage(getActivity(), event.message, Toast.LENGTH_SHORT);
    }

    private void onScrollToEntryEvent(ScrollToEntryEvent event) {
        scrollToEntryIfEnabled(event.getEntryId());
    }

    private void onRefreshStartEvent(RefreshStartEvent event) {
        startRefreshIndicator();
    }

    private void shareEntry(FeedEntry entry) {
        Intents.share(getActivity(), entry);
    }

    private rx.c onEntriesLoaded(List<FeedEntry> entries) {
        return buildEntryItems(entries);
    }

    /**
     * The unread state decides the direction, so a single action serves both mark read and mark
     * unread.
     */
    private void toggleRead(FeedEntry entry) {
        (entry.unread()
                ? ReadStateTasks.markRead(entry, getDatabase(), syncService, true)
                : ReadStateTasks.markUnread(entry, getDatabase(), syncService))
                .M(Schedulers.c())
                .H();
    }

    private void toggleStarred(FeedEntry entry) {
        (!entry.starred()
                ? ReadStateTasks.star(entry, getDatabase(), syncService)
                : ReadStateTasks.unstar(entry, getDatabase(), syncService))
                .M(Schedulers.c())
                .H();
    }

    private void scrollToEntry(String entryId) {
        try {
            // Any failure, such as an entry no longer in the list, is logged and leaves the scroll
            // position unchanged.
            int position = entryAdapter.getPosition(entryId);

            Logger.info("scrollToPosition %d", position);
            ((LinearLayoutManager) entriesList.getLayoutManager())
                    .scrollToPositionWithOffset(position, 0);
        } catch (Exception ex) {
            Logger.error(ex, "scrollToPosition failed");
        }
    }

    private void markNewerAsRead(FeedEntry fromEntry) {
        // In newest-to-oldest order, newer entries come before this one. In the other order they
        // come after, so preceding and following swap.
        if (readingOrder == ReadingGroup.ReadingOrder.NEWEST_TO_OLDEST) {
            ReadStateTasks.markPrecedingRead(readingGroup, fromEntry, getDatabase(), account, syncService).M(Schedulers.c()).H();
        } else {
            ReadStateTasks.markFollowingRead(readingGroup, fromEntry, getDatabase(), account, syncService).M(Schedulers.c()).H();
        }
    }

    private void markOlderAsRead(FeedEntry fromEntry) {
        // This mirrors markNewerAsRead, with the two directions swapped for the same order.
        if (readingOrder == ReadingGroup.ReadingOrder.NEWEST_TO_OLDEST) {
            ReadStateTasks.markFollowingRead(readingGroup, fromEntry, getDatabase(), account, syncService).M(Schedulers.c()).H();
        } else {
            ReadStateTasks.markPrecedingRead(readingGroup, fromEntry, getDatabase(), account, syncService).M(Schedulers.c()).H();
        }
    }

    private void markAllAsRead() {
        // The next feed is requested as a non-fling move before marking starts, and the host is
        // told after the task is set up.
        postNextFeedEvent(false);
        ReadStateTasks.markAllRead(readingGroup, getDatabase(), account, syncService)
                .M(Schedulers.c()).H();
        host.onAllMarkedRead();
    }

    private void setupAdapters() {
        // The reading order is read again on each rebuild. The newer and older mark actions depend
        // on it matching the list as shown.
        readingOrder = Prefs.getReadingOrder(getActivity());
        actionsView = new EntryActionsView(getActivity(), readingOrder, this::onEntryMenuAction);
        actionsView.setBackgroundColor(ThemeUtils.getBackgroundColor(getActivity()));
        // Newer and older marking is hidden when the list is grouped by subscription, because the
        // rows are then not in date order.
        actionsView.setNewerOlderVisible(readingGroup.canMarkRead()
                && !readingGroup.isGroupedBySubscription(getContext())
        );

        // The previous touch-guard manager and wrapped adapter are released before new ones
        // replace them.
        releaseAdapters();

        entryAdapter = new EntryAdapter(
                getActivity(),
                readingGroup,
                this,
                this::doMarkRead,
                this,
                account
        );

        touchGuardManager = new a();
        touchGuardManager.j(true);
        touchGuardManager.i(true);

        swipeableManager = new c();
        // The list receives the wrapped adapter. entryAdapter stays the source of items and
        // positions.
        wrappedAdapter = swipeableManager.h(entryAdapter);

        // The adapter is set on the list before the managers attach to it.
        entriesList.setAdapter(wrappedAdapter);

        touchGuardManager.a(entriesList);
        swipeableManager.c(entriesList);

        // The snap helper is reset and reattached on every rebuild, but only while snap-to-top is
        // enabled.
        if (Prefs.isSnapToTopEnabled(getContext())) {
            snapHelper.reset();
            snapHelper.attachToRecyclerView(entriesList);
        }

        entryAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                contentAnimator.setDisplayedChild(entryAdapter.getItemCount() == 0 ? 1 : 2);
                if (scrollAnchor != null && entryAdapter.getItemCount() > 0) {
                    final int anchorPosition = entryAdapter.getPosition(scrollAnchor.entryId);
                    final RecyclerView.ViewHolder vh = entriesList.findViewHolderForAdapterPosition(anchorPosition);
                    // The anchor is restored only once its row has a view holder. Otherwise it
                    // stays set and is tried again on the next change.
                    if (vh != null) {
                        int position = entriesList.getChildLayoutPosition(vh.itemView);
                        Logger.debug("Scrolling to %d, %d", position, scrollAnchor.topOffset);
                        layoutManager.scrollToPositionWithOffset(position, scrollAnchor.topOffset);
                        scrollAnchor = null;
                    }
                }
            }
        });
    }

    private void releaseAdapters() {
        if (touchGuardManager != null) {
            touchGuardManager.h();
            touchGuardManager = null;
        }

        if (wrappedAdapter != null) {
            com.h6ah4i.android.widget.advrecyclerview.utils.c.b(wrappedAdapter);
            wrappedAdapter = null;
        }

        // entryAdapter stays null until setupAdapters runs again.
        entryAdapter = null;
    }

    private void setupSearchView() {
        int queryId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);

        View queryTextView = searchView.findViewById(queryId);

        if (queryTextView instanceof TextView) {
            ((TextView) queryTextView).setTextSize(16);
        }

        searchView.setQueryHint(getString(R.string.search_articles));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                readingGroup.setSearchQuery(query);
                loadEntries();
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the field reloads without a query, so the user does not need to submit
                // an empty search.
                if (TextUtils.isEmpty(newText)) {
                    // trigger the onSubmit when field is cleared
                    readingGroup.setSearchQuery(newText);
                    loadEntries();
                }
                return false;
            }
        });
    }

    private void tintActionButton(ImageButton button, int index) {
        @ColorInt int tintColor = ThemeUtils.getIconColor(getActivity());
        ArticleFragment.applyIconTint(tintColor, button);
    }

    private void saveScrollAnchor() {
        // save top position so we can restore the scroll when the content is displayed
        final EntryAdapter.ItemViewHolder vh = (EntryAdapter.ItemViewHolder)
                entriesList.findViewHolderForLayoutPosition(layoutManager.findFirstVisibleItemPosition());

        if (vh != null) {
            scrollAnchor = new ScrollAnchor();
            scrollAnchor.entryId = vh.getEntryId();
            // The offset is measured from the list's top padding, so restoring with
            // scrollToPositionWithOffset puts the row back where it was. A row whose top is 40 px
            // above the padding is stored as -40.
            scrollAnchor.topOffset = layoutManager.getDecoratedTop(vh.itemView) - layoutManager.getPaddingTop();
        }
    }

    private void scrollToEntryIfEnabled(final String entryId) {
        if (Prefs.isScrollToEntryEnabled(getContext())) {
            // Posting defers the scroll to a later main-thread message instead of running it
            // inside the event callback.
            entriesList.postDelayed(() -> scrollToEntry(entryId), 0);
        }
    }

    private void loadExternalAppDomains() {
        externalAppDomains = JsonHelper.toStringList(MyApp.getSettings(getContext()).externalAppDomainsJson.get());
    }

    public static EntriesFragment newInstance(Account account, ReadingGroup readingGroup, boolean standalone) {
        final Bundle args = new Bundle();
        // These keys must match the ones read in onCreate. The standalone flag is set on the
        // instance, not stored in the arguments.
        args.putParcelable("item", readingGroup);
        args.putParcelable("account", account);

        final EntriesFragment f = new EntriesFragment();
        f.setArguments(args);
        f.setStandalone(standalone);

        return f;
    }
}
