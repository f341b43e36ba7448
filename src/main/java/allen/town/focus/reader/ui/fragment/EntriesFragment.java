/*
 * Shows a paged list of one account's feed entries for one reading group, and handles taps,
 * swipes, long-press menu actions, bulk mark-as-read, search and an optional bottom action bar.
 * Each load starts in onResume or after an event. loadEntries asks the reading group for
 * pageNumber×100 entries on the io scheduler. buildEntryItems then runs on the main thread, adding
 * day or subscription headers and, for non-purchasers, ad rows, and the resulting list is
 * delivered to entryAdapter, which subscribes as the observer. Scrolling near the end bumps
 * pageNumber and reloads, and a scroll anchor saved before each delivery is restored by the
 * adapter's data observer. Event-bus subscriptions are made in onCreate and dropped in onDestroy,
 * while setupAdapters needs entriesList, layoutManager and snapHelper to exist, so it first runs
 * in onViewCreated.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.event.ArticleEvent;
import allen.town.focus.reader.event.ChapterPositionEvent;
import allen.town.focus.reader.event.EventBus;
import allen.town.focus.reader.event.NightModeEvent;
import allen.town.focus.reader.event.PageEvent;
import allen.town.focus.reader.event.ReadingGroupChangedEvent;
import allen.town.focus.reader.event.ReadingGroupChangedEvent2;
import allen.town.focus.reader.event.ReadingGroupLoadedEvent;
import allen.town.focus.reader.event.ReadingGroupSelectedEvent;
import allen.town.focus.reader.event.UrlEvent;
import allen.town.focus.reader.livecolor.view.LiveEditText;
import allen.town.focus.reader.service.ArticleMarker;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.service.WorkScheduler;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.ui.activity.ArticleActivity;
import allen.town.focus.reader.ui.adapter.EntryAdapter;
import allen.town.focus.reader.ui.customtabs.CustomTabHelper;
import allen.town.focus.reader.ui.dialog.ConfirmDialog;
import allen.town.focus.reader.ui.reading.AllGroup;
import allen.town.focus.reader.ui.reading.ReadingGroup;
import allen.town.focus.reader.ui.reading.RecentlyReadGroup;
import allen.town.focus.reader.ui.reading.UnreadGroup;
import allen.town.focus.reader.ui.widget.EntryActionsView;
import allen.town.focus.reader.ui.widget.MultiSwipeRefreshLayout;
import allen.town.focus.reader.ui.widget.ReadingGradients;
import allen.town.focus.reader.ui.widget.TopSnapHelper;
import allen.town.focus.reader.util.FooterAnimator;
import allen.town.focus.reader.util.DateFormatter;
import allen.town.focus.reader.util.DeviceUtils;
import allen.town.focus.reader.util.Intents;
import allen.town.focus.reader.util.JsonHelper;
import allen.town.focus.reader.util.ListUtils;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus.reader.util.UiHelper;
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
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.Date;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Acts as its own entry click, pull-to-refresh and swipe listener, so the adapter and swipe layout
 * call straight back into the methods below.
 */
public class EntriesFragment extends BaseListFragment implements EntryAdapter.EntryClickListener, SwipeRefreshLayout.OnRefreshListener, EntryAdapter.SwipeListener {
    /**
     * All six bottom-bar buttons, tinted together in onViewCreated; the single bindings below
     * point at the same views for visibility changes.
     */
    @BindViews({R.id.action_refresh, R.id.action_mark_as_read, R.id.action_more, R.id.action_switch_read_articles, R.id.action_next_feed, R.id.action_previous_feed})
    List<ImageButton> actionsIcons;
    @BindView(R.id.action_mark_as_read)
    ImageButton markAsReadButton;
    @BindView(R.id.action_next_feed)
    ImageButton nextFeedButton;
    @BindView(R.id.action_previous_feed)
    ImageButton previousFeedButton;
    @BindView(R.id.action_refresh)
    ImageButton refreshButton;
    @BindView(R.id.action_switch_read_articles)
    ImageButton switchReadButton;
    @BindView(R.id.actions_container)
    View actionsContainer;
    /**
     * Replaced on each setupAdapters call and set to null by releaseAdapters, so it is null
     * between onDestroyView and the next onViewCreated.
     */
    public EntryAdapter entryAdapter;
    public LinearLayoutManager layoutManager;

    /**
     * Epoch milliseconds passed to every query and to ArticleActivity; reset to the current time
     * when show-read changes or on the scroll-to-top event, and carried across recreation under
     * the "includeReadSince" key.
     */
    private long includeReadSince;
    private ReadingGroup readingGroup;
    /**
     * Written by saveScrollAnchor just before new items are delivered, and consumed and cleared by
     * the adapter observer once the anchored row has a view holder.
     */
    public ScrollAnchor scrollAnchor;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    private SyncService syncService;
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewTouchActionGuardManager touchGuardManager;
    private RecyclerViewSwipeManager swipeableManager;
    private BottomSheetLayout bottomSheet;
    private Account account;
    public RecyclerView entriesList;
    SearchView searchView;
    public ViewAnimator contentAnimator;
    /**
     * Pages are cumulative: each query fetches pageNumber×100 entries from offset 0, so page 3
     * asks for the first 300. It only grows, by one per scroll-triggered load.
     */
    private int pageNumber = 1;
    /**
     * The in-flight entry query; it is unsubscribed before a new one starts and in onPause, so a
     * stale result never reaches the adapter.
     */
    private Subscription subscription = Subscriptions.empty();
    private EntryActionsView actionsView;
    private ReadingGroup.ReadingOrder readingOrder;

    private SystemBarTintManager systemBarTint;
    /**
     * Set in loadEntries and cleared in buildEntryItems, so onScrolled cannot request a further
     * page while one is pending.
     */
    public boolean loading = false;

    /**
     * Holds the event-bus subscriptions from onCreate. Because the instance is retained, they live
     * until onDestroy rather than across each view rebuild.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private EntriesHost host;
    /**
     * True only when the last load returned exactly the requested count, meaning more entries may
     * exist beyond it.
     */
    public boolean hasMore = true;
    /**
     * Chooses which pair of event types the next and previous actions post.
     */
    private boolean standalone = false;
    public boolean markReadOnScroll;
    private TopSnapHelper snapHelper;
    private List<String> externalAppDomains;
    /**
     * Inflated once on first use of the settings sheet and reused afterwards, keeping its first
     * computed padding.
     */
    private View settingsView = null;

    /**
     * Posts the next-group event as a fling, then closes the hosting activity with a slide-up
     * transition.
     */
    @OnClick(R.id.action_next_feed)
    public void OnShowNextFeedClick() {
        postNextFeedEvent(true);
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
    }

    /**
     * Mirror of the next action, with the slide running downward.
     */
    @OnClick(R.id.action_previous_feed)
    public void OnShowPreviousFeedClick() {
        postPreviousFeedEvent();
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom);
    }

    /**
     * A standalone fragment posts ReadingGroupChangedEvent, an embedded one
     * ReadingGroupSelectedEvent; the flag is true from the next button and false from
     * markAllAsRead.
     */
    public void postNextFeedEvent(boolean flingEvent) {
        MyApp.getEventBus(getContext()).post(standalone
                ? new ReadingGroupChangedEvent(readingGroup, flingEvent)
                : new ReadingGroupSelectedEvent(readingGroup, flingEvent));
    }

    /**
     * A standalone fragment posts ReadingGroupLoadedEvent, an embedded one
     * ReadingGroupChangedEvent2, both carrying the current group.
     */
    public void postPreviousFeedEvent() {
        MyApp.getEventBus(getContext()).post(standalone
                ? new ReadingGroupLoadedEvent(readingGroup)
                : new ReadingGroupChangedEvent2(readingGroup));
    }

    /**
     * The attaching activity must implement this; onAttach casts to it, so any other activity
     * fails with a ClassCastException.
     */
    public interface EntriesHost {
        void onAllMarkedRead();
    }

    /**
     * Records the entry id of the first visible row and its pixel offset from the list's top
     * padding, so the same row can be put back in place after the data changes.
     */
    public static class ScrollAnchor {
        String entryId;
        int topOffset;

        /**
         * Only saveScrollAnchor creates instances.
         */
        private ScrollAnchor() {}
    }

    /**
     * The chosen menu action comes back through onEntryMenuAction, which is the callback given to
     * actionsView in setupAdapters.
     */
    @Override
    public void onEntryLongClick(FeedEntry entry) {
        actionsView.bind(entry);
        bottomSheet.showWithSheetView(actionsView);
    }

    /**
     * Also handed to EntryAdapter as a callback, so the adapter triggers the same confirm-or-mark
     * path as the button.
     */
    @OnClick(R.id.action_mark_as_read)
    public void doMarkRead() {
        if (Prefs.isConfirmMarkAllRead(getActivity())) {
            confirmMarkAllRead();
        } else {
            markAllAsRead();
        }
    }

    /**
     * Takes one of three routes. Entries flagged to open in a browser, and URLs matching a
     * configured external domain, are marked read in the background when unread and then opened
     * outside the app. Everything else opens ArticleActivity with the group, includeReadSince,
     * entry id and list position. Nothing happens when the fragment is detached.
     */
    @Override
    public void onEntryClick(FeedEntry entry, int position) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (entry.openInBrowser()) {
                if (entry.unread()) {
                    // Marking runs on the io scheduler without being awaited, so the URL opens at
                    // once.
                    ArticleMarker.markAsRead(entry, getDatabase(), syncService, false)
                            .subscribeOn(Schedulers.io())
                            .subscribe();
                }
                CustomTabHelper.openUrl(activity, entry.url());
            } else if (shouldOpenExternalApp(entry.url())) {
                if (entry.unread()) {
                    ArticleMarker.markAsRead(entry, getDatabase(), syncService, false)
                            .subscribeOn(Schedulers.io())
                            .subscribe();
                }
                Intents.openUrlWithChooser(getContext(), entry.url());
            } else {
                ArticleActivity.start(activity, readingGroup, includeReadSince, entry.id(), position, account);
            }
        }
    }

    /**
     * Toggles rather than forcing read, so swiping an already read entry marks it unread.
     */
    @Override
    public void onSwipeRead(FeedEntry entry) {
        toggleRead(entry);
    }

    @Override
    public void onSwipeStar(FeedEntry entry) {
        toggleStarred(entry);
    }

    /**
     * Hands the adapter's current item list and the reached entry to ArticleMarker, which decides
     * which earlier entries in that list get marked.
     */
    public void markReadAfterScroll(final FeedEntry entry) {
        Logger.debug("mark read after scroll %s", entry.title());
        ArticleMarker.markBeforeAsRead(readingGroup, entryAdapter.getItems(), entry, getDatabase(), account, syncService)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * The sheet is dismissed first for every action. Newer and older marking honour the same
     * confirmation preference as mark-all, and an unknown id only closes the sheet.
     */
    public void onEntryMenuAction(int action, final FeedEntry entry) {
        bottomSheet.dismissSheet();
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
                if (Prefs.isConfirmMarkAllRead(getActivity())) {
                    confirmMarkNewerRead(entry);
                } else {
                    markNewerAsRead(entry);
                }
                break;
            }
            case R.id.mark_older_as_read: {
                if (Prefs.isConfirmMarkAllRead(getActivity())) {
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

    /**
     * Turns query rows into adapter items. When group-by is on, a header is added whenever the
     * subscription label differs from the previous entry's, so a label that reappears later gets a
     * second header. Otherwise a day header is added when the date falls on a new day; that date
     * is the read time for the recently-read group and the publish time for others.
     * overallPosition counts entries only, from 0, ignoring headers and ads.
     */
    public Observable<List<EntryAdapter.Item>> buildEntryItems(List<FeedEntry> entries) {
        Date currentDate = null;
        int itemNumber = 0;
        int overallPosition = 0;

        Logger.debug("loaded %d articles (include read since = %d)", entries.size(), includeReadSince);

        // Example: on page 2 the query asked for 200, so 200 rows gives true and 150 gives false.
        hasMore = entries.size() == (pageNumber * 100);
        List<EntryAdapter.Item> items = ListUtils.newArrayList();

        String headerTitle = null;

        for (FeedEntry entry : entries) {
            // itemNumber cycles 1 to 10 across entries; together with the check below, an ad
            // follows entries 9, 19, 29 and so on.
            if (itemNumber == 10) {
                itemNumber = 0;
            }

            if (Prefs.isShowArticleGroupBy(getContext())) {
                String subscriptionLabel = entry.subscriptionLabel();
                if (headerTitle == null || !headerTitle.equals(subscriptionLabel)) {
                    items.add(EntryAdapter.Item.createHeader(subscriptionLabel));
                    headerTitle = subscriptionLabel;
                }
            } else {
                Date entryDate = readingGroup instanceof RecentlyReadGroup
                        ? entry.readTimestamp() : entry.published();
                if (currentDate == null || !DateFormatter.isSameDay(entryDate, currentDate)) {
                    items.add(EntryAdapter.Item.createHeader(DateFormatter.formatDay(entryDate, getContext())));
                    currentDate = entryDate;
                }
            }

            itemNumber++;
            items.add(EntryAdapter.Item.createEntry(entry, overallPosition));

            if (!MyApp.getInstance().isPurchase(null, false) && (itemNumber == 9)) {
                items.add(EntryAdapter.Item.createAd());
            }

            overallPosition++;
        }

        // Clears the paging guard and saves the current scroll position before the adapter
        // receives the new list.
        loading = false;

        saveScrollAnchor();

        return Observable.just(items);
    }

    /**
     * Cancels any previous query, then starts a new one with the current page size, show-read
     * flag, includeReadSince, reading order and group-by setting.
     */
    public void loadEntries() {
        loading = true;

        Logger.debug("refresh content, page %d", pageNumber);

        subscription.unsubscribe();
        Logger.debug("unsubscribe from previous query");

        // subscribeOn puts the database query on the io scheduler, while observeOn makes
        // buildEntryItems and the adapter's handling run on the main thread.
        subscription = readingGroup.queryEntries(
                getDatabase(),
                account,
                (pageNumber * 100),
                0,
                isShowReadItems(),
                includeReadSince,
                readingOrder,
                Prefs.isShowArticleGroupBy(getContext()))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(this::onEntriesLoaded)
                .subscribeOn(Schedulers.io())
                .subscribe(entryAdapter);
    }

    /**
     * The sheet gets 8dp of bottom padding plus the navigation bar inset when there is one. The
     * embedded settings fragment is refreshed for the current group and account every time the
     * sheet opens, and the filter-all option shows only for the all and unread groups.
     */
    @OnClick(R.id.action_more)
    public void moreSetting() {
        if (settingsView == null) {
            settingsView = View.inflate(getContext(), R.layout.entries_setting_dialog, null);
            int padding = (int) UiHelper.dpToPx(getContext(), 8);
            settingsView.setPadding(0, 0, 0, DeviceUtils.hasNavigationBar()
                    ? padding + systemBarTint.getConfig().getPixelInsetBottom() : padding
            );
        }
        EntriesSettingsFragment fragment = (EntriesSettingsFragment) getFragmentManager().findFragmentById(R.id.settings_fragment);
        fragment.setFilterAllVisible(readingGroup instanceof AllGroup || readingGroup instanceof UnreadGroup);
        fragment.setSourceId(account.id());
        fragment.setReadingGroup(readingGroup);
        fragment.refreshAsHome();
        fragment.refreshThumbnails();
        fragment.refreshShowSummary();
        fragment.refreshSummaryLines();
        bottomSheet.showWithSheetView(settingsView);
    }

    /**
     * Adds the navigation bar height to the bottom padding of the list and the action bar so their
     * last content is not drawn under the system bar.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (DeviceUtils.hasNavigationBar()) {
            int nativeBottomHeight = systemBarTint.getConfig().getPixelInsetBottom();
            entriesList.setPadding(entriesList.getPaddingLeft(), entriesList.getPaddingTop(), entriesList.getPaddingRight(), entriesList.getPaddingBottom() + nativeBottomHeight);
            actionsContainer.setPadding(actionsContainer.getPaddingLeft(), actionsContainer.getPaddingTop(), actionsContainer.getPaddingRight(), actionsContainer.getPaddingBottom() + nativeBottomHeight);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (EntriesHost) activity;
    }

    /**
     * With retain-instance set, onCreate runs once per fragment, so includeReadSince, pageNumber
     * and the bus subscriptions survive configuration changes. The group and account come from the
     * "item" and "account" arguments set by newInstance. Mark-on-scroll needs both the preference
     * and a readable group.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        setHasOptionsMenu(true);

        if (savedInstanceState != null && savedInstanceState.containsKey("includeReadSince")) {
            includeReadSince = savedInstanceState.getLong("includeReadSince", new Date().getTime());
        } else {
            includeReadSince = new Date().getTime();
        }

        readingGroup = getArguments().getParcelable("item");
        account = getArguments().getParcelable("account");

        syncService = SyncService.forAccount(getActivity(), account.id());

        markReadOnScroll = Prefs.isMarkReadOnScroll(getActivity()) && readingGroup.isReadable();

        EventBus eventBus = MyApp.getEventBus(getActivity());

        // ArticleEvent rebuilds the adapters and reloads; NightModeEvent scrolls to the top and
        // reloads; UrlEvent shows its url field as a snackbar; ChapterPositionEvent scrolls to an
        // entry; PageEvent starts the refresh animation.
        subscriptions.add(eventBus.observe((ArticleEvent.class))
                .subscribe(event -> EntriesFragment.this.onReadingGroupChanged()));

        subscriptions.add(eventBus.observe((NightModeEvent.class))
                .subscribe(event -> EntriesFragment.this.onScrollToTopEvent()));

        subscriptions.add(eventBus.observe((UrlEvent.class))
                .subscribe(event -> EntriesFragment.this.onShowMessageEvent(event)));

        subscriptions.add(eventBus.observe((ChapterPositionEvent.class))
                .subscribe(event -> EntriesFragment.this.onScrollToEntryEvent(event)));

        subscriptions.add(eventBus.observe((PageEvent.class))
                .subscribe(event -> EntriesFragment.this.onRefreshStartEvent(event)));

        // Read only here, so edits to the domain list take effect the next time a fragment is
        // created.
        loadExternalAppDomains();

        systemBarTint = new SystemBarTintManager(getActivity());
    }

    /**
     * After wiring the search view, hides the buttons the group cannot support: mark-all when it
     * is not refreshable, next and previous when it is not draggable, and the read toggle when it
     * is not readable.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.entries_menu, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        setupSearchView();

        // Tints the search icon with the toolbar text colour so it matches the theme.
        ImageView searchIcon = (ImageView) searchView.findViewById(androidx.appcompat.R.id.search_button);
        searchIcon.setColorFilter(ThemeUtils.getAttrColor(getContext(), R.attr.colorToolbarText),
                PorterDuff.Mode.SRC_IN);

        EditText et = (EditText) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        LiveEditText.setCursorDrawable(et);

        if (!readingGroup.isRefreshable()) {
            markAsReadButton.setVisibility(View.GONE);
        }

        if (!readingGroup.isDraggable()) {
            nextFeedButton.setVisibility(View.GONE);
            previousFeedButton.setVisibility(View.GONE);
        }

        if (!readingGroup.isReadable()) {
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
        // Ends the bus subscriptions only here, since the retained instance outlives each view.
        subscriptions.unsubscribe();
    }

    /**
     * Releases the swipe and touch managers and the wrapped adapter, then detaches and drops the
     * list, so the retained fragment keeps no reference to a destroyed view.
     */
    @Override
    public void onDestroyView() {
        releaseAdapters();

        if (entriesList != null) {
            entriesList.setItemAnimator(null);
            entriesList.setAdapter(null);
            entriesList = null;
        }

        super.onDestroyView();
    }

    /**
     * Cancels any pending query; onResume starts a fresh one.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    /**
     * Starts the spinner and schedules a sync for the account; the UrlEvent and NightModeEvent
     * handlers stop the spinner again.
     */
    @Override
    public void onRefresh() {
        startRefreshAnimation();
        WorkScheduler.startSyncForAccount(getActivity(), account);
    }

    /**
     * Re-queries every time the fragment resumes, so the list reflects reads or stars changed
     * elsewhere.
     */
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

    /**
     * The root view is the MultiSwipeRefreshLayout and the bottom sheet belongs to the activity.
     * The animator starts on child 0, and the adapter observer later switches it to 1 when empty
     * or 2 when there are items. The layout manager and snap helper are created before
     * setupAdapters because it attaches the helper and its observer scrolls with the manager.
     */
    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        super.onViewCreated(fragmentView, savedInstanceState);

        ButterKnife.bind(this, fragmentView);

        swipeRefreshLayout = (MultiSwipeRefreshLayout) fragmentView;
        contentAnimator = (ViewAnimator) fragmentView.findViewById(R.id.content_animator);
        entriesList = (RecyclerView) fragmentView.findViewById(R.id.entries_list);
        bottomSheet = (BottomSheetLayout) getActivity().findViewById(R.id.action_sheet);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setSwipeableChildren(R.id.entries_list, android.R.id.empty);

        contentAnimator.setDisplayedChild(0);
        layoutManager = new LinearLayoutManager(getActivity());
        entriesList.setLayoutManager(layoutManager);
        snapHelper = new TopSnapHelper();
        setupAdapters();

        // Handles two jobs: marking read once scrolling stops, and loading the next page near the
        // end while showing or hiding the bottom bar.
        entriesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                // Uses the first visible row, or the row after it when that row is a header, as
                // the point up to which entries are marked.
                if (markReadOnScroll && scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    final EntryAdapter entryAdapter = EntriesFragment.this.entryAdapter;
                    final int firstVisible = layoutManager.findFirstVisibleItemPosition();
                    EntryAdapter.Item item = entryAdapter.getItem(firstVisible);

                    if (item != null) {
                        if (item.isHeader()) {
                            // the first item is a header: mark the second item as read
                            item = entryAdapter.getItem(firstVisible + 1);
                        }

                        if (item != null && item.getEntry() != null) {
                            markReadAfterScroll(item.getEntry());
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loads more once few rows remain below the viewport. Example: 110 items, 8
                // visible, first visible at 96 gives 102 ≤ 102, so page N+1 is requested. Counts
                // include headers and ads.
                if (!loading && hasMore) {
                    int visibleItemCount = entriesList.getChildCount();
                    int totalItemCount = entryAdapter.getItemCount();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    if (totalItemCount - visibleItemCount <= (firstVisibleItem + 6)) {
                        pageNumber++;
                        loadEntries();
                    }
                }

                // only toggle the actions bar if scrolled more than 10 pixels
                if (actionsContainer.getVisibility() == View.VISIBLE && dy > 10) {
                    // Scrolling down by more than 10 pixels in one step hides the bar.
                    FooterAnimator.animateFooter(false, actionsContainer, getContext());
                } else if (actionsContainer.getVisibility() == View.GONE && dy < -10
                        && Prefs.isArticleListBottomBar(getContext())) {
                    // Scrolling up by more than 10 pixels shows it again, but only when the
                    // bottom-bar preference is on.
                    FooterAnimator.animateFooter(true, actionsContainer, getContext());
                }
            }
        });

        ViewCollections.run(actionsIcons, (button, index) -> tintActionButton(button, index));
        actionsContainer.setBackground(ReadingGradients.createBackground(getContext()));
        // The bar's starting visibility follows the bottom-bar preference.
        actionsContainer.setVisibility(!Prefs.isArticleListBottomBar(getContext()) ? View.GONE : View.VISIBLE);

        applyBottomBarPrefs();
    }

    /**
     * Sets visible only the buttons whose keys are in the preference set. It never hides anything
     * and ignores unknown keys, so other buttons keep the visibility they already had.
     */
    private void applyBottomBarPrefs() {
        Set<String> items = Prefs.getBottomBarFeedButtons(getContext());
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

    /**
     * Restarts the read cutoff at the current time before reloading with the new show-read
     * setting.
     */
    @Override
    public void onShowReadItemsChanged() {
        includeReadSince = new Date().getTime();
        loadEntries();
    }

    /**
     * Called from newInstance; the flag decides which event types postNextFeedEvent and
     * postPreviousFeedEvent send.
     */
    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
    }

    /**
     * Uses the same path as pull-to-refresh.
     */
    @OnClick(R.id.action_refresh)
    public void triggerRefresh() {
        startRefreshAnimation();
        onRefresh();
    }

    /**
     * The swipe spinner is shown only when the bottom bar is off; with the bar on, it is
     * explicitly set to not refreshing.
     */
    @Override
    public void startRefreshAnimation() {
        super.startRefreshAnimation();
        swipeRefreshLayout.setRefreshing(!Prefs.isArticleListBottomBar(getContext()));
    }

    @Override
    public void stopRefreshAnimation() {
        super.stopRefreshAnimation();
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Returns true only when every gate passes: a non-empty URL, a non-empty domain list, a
     * purchase, and the custom-domain preference. The URL's authority must then equal a listed
     * domain or contain it with a leading dot. Example: authority "m.site.tld" with domain
     * "site.tld" matches through ".site.tld". Empty list entries are skipped.
     */
    private boolean shouldOpenExternalApp(String url) {
        boolean isInExternalAppDomain = false;
        if (!TextUtils.isEmpty(url)) {
            if (externalAppDomains != null && externalAppDomains.size() > 0) {
                if (MyApp.getInstance().isPurchase(null, false)) {
                    if (MyApp.getPrefs(getContext()).customDomainEnabled.getValue()) {
                        String urlDomain = null;
                        Uri uri = Uri.parse(url);
                        if (uri != null) {
                            urlDomain = uri.getAuthority();
                            if (!TextUtils.isEmpty(urlDomain)) {
                                Logger.debug("isOpenExternalApp domain ->%s", urlDomain);
                                for (String domain : externalAppDomains) {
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

    /**
     * The dialog's listener routes to onMarkAllReadConfirmed, which ignores the returned option
     * and bundle.
     */
    private void confirmMarkAllRead() {
        new ConfirmDialog.Builder(0, getString(R.string.confirm_mark_all_read))
                .setConfirmText(getString(R.string.mark_as_read))
                .setCancelText(getString(R.string.cancel))
                .setListener(this::onMarkAllReadConfirmed)
                .build()
                .show(getFragmentManager(), null);
    }

    /**
     * The entry is captured in the listener lambda, so the later mark uses the entry chosen from
     * the menu.
     */
    private void confirmMarkNewerRead(final FeedEntry entry) {
        new ConfirmDialog.Builder(1, getString(R.string.confirm_mark_newer_read))
                .setConfirmText(getString(R.string.mark_as_read))
                .setCancelText(getString(R.string.cancel))
                .setListener((option, args) -> onMarkNewerReadConfirmed(entry, option, args))
                .build()
                .show(getFragmentManager(), null);
    }

    private void confirmMarkOlderRead(final FeedEntry entry) {
        new ConfirmDialog.Builder(1, getString(R.string.confirm_mark_older_read))
                .setConfirmText(getString(R.string.mark_as_read))
                .setCancelText(getString(R.string.cancel))
                .setListener((option, args) -> onMarkOlderReadConfirmed(entry, option, args))
                .build()
                .show(getFragmentManager(), null);
    }

    // Methods for performing actions on articles

    private void copyLink(final FeedEntry entry) {
        // Copies the entry's URL to the clipboard.
        UiHelper.copyToClipboard(getActivity(), entry.url());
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

    /**
     * Rebuilds the adapters before loading so the new query result goes to a fresh adapter and
     * uses the reading order just read from preferences.
     */
    private void onReadingGroupChanged() {
        setupAdapters();
        loadEntries();
    }

    /**
     * Returns to the first row and reloads with a new cutoff. If the list view is gone, the
     * resulting exception is caught and logged, and the reload still runs.
     */
    private void onScrollToTopEvent() {
        // reset the paging we're using locally and reload
        includeReadSince = new Date().getTime();

        try {
            ((LinearLayoutManager) entriesList.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        } catch (Exception ex) {
            Logger.error(ex, "scrollToPosition to 0 failed");
        }

        stopRefreshAnimation();
        loadEntries();
    }

    /**
     * Also stops the refresh animation, since a message ends a refresh started earlier.
     */
    private void onShowMessageEvent(UrlEvent event) {
        stopRefreshAnimation();
        UiHelper.showSnack(getActivity(), event.url, Toast.LENGTH_SHORT);
    }

    /**
     * The event's position value is used as an entry id for the lookup.
     */
    private void onScrollToEntryEvent(ChapterPositionEvent event) {
        scrollToEntryIfEnabled(event.getPosition());
    }

    private void onRefreshStartEvent(PageEvent event) {
        startRefreshAnimation();
    }

    private void shareEntry(FeedEntry entry) {
        Intents.shareEntry(getActivity(), entry);
    }

    /**
     * Used as the flatMap function in loadEntries.
     */
    private Observable<List<EntryAdapter.Item>> onEntriesLoaded(List<FeedEntry> entries) {
        return buildEntryItems(entries);
    }

    /**
     * The new state is chosen from the entry's current flags, and the marking runs on the io
     * scheduler without being awaited.
     */
    private void toggleRead(FeedEntry entry) {
        (entry.unread()
                ? ArticleMarker.markAsRead(entry, getDatabase(), syncService, true)
                : ArticleMarker.markAsUnread(entry, getDatabase(), syncService))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * Stars or unstars based on the current flag, in the background.
     */
    private void toggleStarred(FeedEntry entry) {
        (!entry.starred()
                ? ArticleMarker.markAsStarred(entry, getDatabase(), syncService)
                : ArticleMarker.markAsUnstarred(entry, getDatabase(), syncService))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * Puts the matching row at the top with no offset; any exception from the lookup or scroll is
     * logged instead of thrown.
     */
    private void scrollToEntry(String entryId) {
        try {
            int position = entryAdapter.indexOfItem(entryId);

            Logger.info("scrollToPosition %d", position);
            ((LinearLayoutManager) entriesList.getLayoutManager())
                    .scrollToPositionWithOffset(position, 0);
        } catch (Exception ex) {
            Logger.error(ex, "scrollToPosition failed");
        }
    }

    /**
     * Runs on the io scheduler and is not awaited; this method does not reload the list itself.
     */
    private void markNewerAsRead(FeedEntry fromEntry) {
        // The group's query compares publish dates, so "newer" holds in either list order.
        ArticleMarker.markNewerAsRead(readingGroup, fromEntry, getDatabase(), account, syncService).subscribeOn(Schedulers.io()).subscribe();
    }

    private void markOlderAsRead(FeedEntry fromEntry) {
        ArticleMarker.markOlderAsRead(readingGroup, fromEntry, getDatabase(), account, syncService).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Posts the next-group event, starts marking the whole group on the io scheduler, and notifies
     * the host. The host hears of it before the background write has finished.
     */
    private void markAllAsRead() {
        postNextFeedEvent(false);
        ArticleMarker.markReadingGroupAsRead(readingGroup, getDatabase(), account, syncService)
                .subscribeOn(Schedulers.io()).subscribe();
        host.onAllMarkedRead();
    }

    /**
     * Creates a fresh actions view and adapter stack. The newer and older menu items show only for
     * readable groups without subscription grouping.
     */
    private void setupAdapters() {
        // The reading order is read again on each rebuild, so loadEntries queries the list in it.
        readingOrder = Prefs.getArticlesReadingOrder(getActivity());
        actionsView = new EntryActionsView(getActivity(), readingOrder, this::onEntryMenuAction);
        actionsView.setBackgroundColor(ThemeUtils.getBackgroundColor(getActivity()));
        actionsView.setNewerOlderVisible(readingGroup.isReadable()
                && !Prefs.isShowArticleGroupBy(getContext())
        );

        // The previous swipe manager, touch-guard manager and wrapped adapter are released before
        // new ones replace them.
        releaseAdapters();

        // This fragment is passed as both the click listener and the swipe listener, with
        // doMarkRead as the mark-all callback.
        entryAdapter = new EntryAdapter(
                getActivity(),
                readingGroup,
                this,
                this::doMarkRead,
                this,
                account
        );

        // Blocks vertical scrolling while swipe animations run, so a swipe and a scroll do not
        // fight.
        touchGuardManager = new RecyclerViewTouchActionGuardManager();
        touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchGuardManager.setEnabled(true);

        swipeableManager = new RecyclerViewSwipeManager();
        // The list gets the swipe manager's wrapped adapter rather than entryAdapter directly,
        // which is why releaseAdapters has to unwrap and release it.
        wrappedAdapter = swipeableManager.createWrappedAdapter(entryAdapter);

        entriesList.setAdapter(wrappedAdapter);

        touchGuardManager.attachRecyclerView(entriesList);
        swipeableManager.attachRecyclerView(entriesList);

        // The top snap is attached only when the paged-scroll preference is on, and it is reset
        // first because setupAdapters can run more than once.
        if (Prefs.isArticleListScrollPaged(getContext())) {
            snapHelper.reset();
            snapHelper.attachToRecyclerView(entriesList);
        }

        entryAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Shows the empty view when there are no items and the list otherwise.
                contentAnimator.setDisplayedChild(entryAdapter.getItemCount() == 0 ? 1 : 2);
                if (scrollAnchor != null && entryAdapter.getItemCount() > 0) {
                    final int anchorPosition = entryAdapter.indexOfItem(scrollAnchor.entryId);
                    // The anchored row only has a holder if it is laid out. When it does not, the
                    // anchor is kept for a later change.
                    final RecyclerView.ViewHolder vh = entriesList.findViewHolderForAdapterPosition(anchorPosition);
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

    /**
     * Null-checked step by step, so it can run repeatedly from both setupAdapters and
     * onDestroyView.
     */
    private void releaseAdapters() {
        if (swipeableManager != null) {
            swipeableManager.release();
            swipeableManager = null;
        }

        if (touchGuardManager != null) {
            touchGuardManager.release();
            touchGuardManager = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }

        entryAdapter = null;
    }

    /**
     * Looks up the search text view by resource name in the search view's own package and sets its
     * text to 16sp when found. Submitting stores the query on the reading group and reloads.
     * Editing reloads only when the field is cleared, which resets the query. Both listener
     * methods return false, so the SearchView's default handling still runs.
     */
    private void setupSearchView() {
        int queryId = searchView.getContext().getResources()
                .getIdentifier("search_src_text", "id", searchView.getContext().getPackageName());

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
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (TextUtils.isEmpty(newText)) {
                    // trigger the onSubmit when field is cleared
                    readingGroup.setSearchQuery(newText);
                    loadEntries();
                }
                return false;
            }
        });
    }

    /**
     * Gives every button the theme's icon colour; the index from the collection runner is not
     * used.
     */
    private void tintActionButton(ImageButton button, int index) {
        @ColorInt int tintColor = ThemeUtils.getIconColor(getActivity());
        ArticleFragment.applyIconTint(tintColor, button);
    }

    /**
     * Example: a first row scrolled 40px past the top with zero padding gives offset −40, and
     * restoring with scrollToPositionWithOffset shows it at that same position. When no holder is
     * found, the earlier anchor is left as it was.
     */
    private void saveScrollAnchor() {
        // save top position so we can restore the scroll when the content is displayed
        final EntryAdapter.ItemViewHolder vh = (EntryAdapter.ItemViewHolder)
                entriesList.findViewHolderForLayoutPosition(layoutManager.findFirstVisibleItemPosition());

        if (vh != null) {
            scrollAnchor = new ScrollAnchor();
            scrollAnchor.entryId = vh.getEntryId();
            scrollAnchor.topOffset = layoutManager.getDecoratedTop(vh.itemView) - layoutManager.getPaddingTop();
        }
    }

    private void scrollToEntryIfEnabled(final String entryId) {
        if (Prefs.isArticleListSwitchToLast(getContext())) {
            // Posting with no delay moves the scroll after the current main-thread work, such as a
            // pending layout, and it happens only when the switch-to-last preference is on.
            entriesList.postDelayed(() -> scrollToEntry(entryId), 0);
        }
    }

    private void loadExternalAppDomains() {
        // Parses the domain list stored as JSON in preferences, as used by shouldOpenExternalApp.
        externalAppDomains = JsonHelper.toStringList(MyApp.getPrefs(getContext()).customDomainList.getValue());
    }

    /**
     * Puts the account and group under "item" and "account", the keys onCreate reads back;
     * standalone is set through its setter and not stored in the arguments.
     */
    public static EntriesFragment newInstance(Account account, ReadingGroup readingGroup, boolean standalone) {
        final Bundle args = new Bundle();
        args.putParcelable("item", readingGroup);
        args.putParcelable("account", account);

        final EntriesFragment f = new EntriesFragment();
        f.setArguments(args);
        f.setStandalone(standalone);

        return f;
    }
}
