package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus.reader.event.EventBus;
import allen.town.focus.reader.event.InfoMessageEvent;
import allen.town.focus.reader.event.NightModeEvent;
import allen.town.focus.reader.event.ReadingGroupChangedEvent;
import allen.town.focus.reader.event.ReadingGroupLoadedEvent;
import allen.town.focus.reader.event.UrlEvent;
import allen.town.focus.reader.service.WorkScheduler;
import allen.town.focus.reader.ui.action.ReadingGroupActions;
import allen.town.focus.reader.ui.activity.ReadingGroupActivity;
import allen.town.focus.reader.ui.adapter.MainContentAdapter;
import allen.town.focus.reader.ui.reading.CategoryGroup;
import allen.town.focus.reader.ui.reading.ReadingGroup;
import allen.town.focus.reader.ui.widget.MultiSwipeRefreshLayout;
import allen.town.focus.reader.util.BundleBuilder;
import allen.town.focus.reader.util.FeatureFlags;
import allen.town.focus.reader.util.ListUtils;
import allen.town.focus.reader.util.UiHelper;
import allen.town.focus_common.util.Logger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func4;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Shows one category of an account as a list: a smart-view header with starred (only while read
 * items are shown), new and unread groups, then one row per subscription. Pull-to-refresh only
 * starts an account sync; the list itself comes from the store queries set up in loadContent.
 */
public class CategoryFragment extends BaseListFragment implements SwipeRefreshLayout.OnRefreshListener {
	private CategoryGroup categoryGroup;
	private MainContentAdapter adapter;
	@BindView(R.id.swiperefresh)
	MultiSwipeRefreshLayout swipeRefreshLayout;
	@BindView(R.id.content_list)
	RecyclerView contentListView;
	public Account account;
	
	public ReadingGroupActions actionSheetHelper;
	
	private BottomSheetLayout actionSheet;
	/**
	 * Holds the current content load; it is replaced on each loadContent call and released in
	 * onDestroy.
	 */
	private rx.Subscription contentSubscription = Subscriptions.empty();
	/**
	 * Every event bus subscription from onCreate goes in here so onDestroy can release them all
	 * together.
	 */
	private CompositeSubscription eventSubscriptions = new CompositeSubscription();

	public CategoryFragment() {
	}
	
	/**
	 * onCreate reads these arguments back under the same keys "account" and "categoryGroup";
	 * renaming a key on one side only leaves that field null.
	 */
	public static CategoryFragment newInstance(Account account, CategoryGroup categoryGroup) {
		CategoryFragment f = new CategoryFragment();
		f.setArguments(
				BundleBuilder
						.create()
						.addParcelable("account", account)
						.addParcelable("categoryGroup", categoryGroup)
						.getBundle());
		return f;
	}
	
	private void openReadingGroupFromEvent(ReadingGroupChangedEvent event) {
		ReadingGroupActivity.openNextGroup(event.getGroup(), event.getEnabled(), this, account, adapter);
	}
	
	private void openSubscriptionGroupFromEvent(ReadingGroupLoadedEvent event) {
		ReadingGroupActivity.openPreviousGroup(event.getMReadingGroup(), this, account, adapter);
	}
	
	/**
	 * Combines the subscriptions with the unread, starred and new counts for this account and
	 * category into one list through buildContentList. Results go to onContentLoaded and errors to
	 * onContentError.
	 */
	private void loadContent() {
		ReaderDatabase db = getDatabase();
		
		// The read-items flag is read once, when the query is built; toggling it calls
		// onShowReadItemsChanged, which runs loadContent again so the query picks up the new
		// value.
		Observable<List<Subscription>> obsSubscriptions = db.getEntryStore()
		                                              .observeCategorySubscriptions(account, categoryGroup.category, isShowReadItems(), "")
		                                              .subscribeOn(Schedulers.io());
		Observable<Integer> obsUnreadCount = db.getItemStore()
		                                 .countCategoryUnread(account, categoryGroup.category)
		                                 .subscribeOn(Schedulers.io());
		Observable<Integer> obsStarredCount = db.getItemStore()
		                                  .countStarredCategoryEntries(account, categoryGroup.category)
		                                  .subscribeOn(Schedulers.io());
		Observable<Integer> obsNewCount = db.getItemStore()
		                              .countCategoryEntries(account, categoryGroup.category)
		                              .subscribeOn(Schedulers.io());
		
		Observable<List<ReadingGroup>> obsData = Observable.combineLatest(
				obsSubscriptions,
				obsUnreadCount,
				obsStarredCount,
				obsNewCount,
				new Func4<List<Subscription>, Integer, Integer, Integer, List<ReadingGroup>>() {
					@Override
					public List<ReadingGroup> call(List<Subscription> subscriptions, Integer unreadCount, Integer starredCount, Integer newCount) {
						return buildContentList(subscriptions, unreadCount, starredCount, newCount);
					}
				});
		
		// The previous load is released before it is replaced, so a reload does not leave two
		// loads feeding the same adapter.
		contentSubscription.unsubscribe();
		contentSubscription = obsData
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::onContentLoaded, this::onContentError);
	}
	
	/**
	 * A sync info message restarts the refresh spinner, starts another sync through onRefresh and
	 * shows the message as a snack.
	 */
	public void onSyncMessageEvent(InfoMessageEvent event) {
		startRefreshAnimation();
		onRefresh();
		UiHelper.showSnack(getActivity(), event.getMessage(), 0);
	}
	
	
	/**
	 * Row order: smart-view header, the optional starred group, new, unread, then a subscriptions
	 * header only when at least one subscription exists. unreadCount must not be null, because
	 * comparing it with 0 unboxes it.
	 */
	public List<ReadingGroup> buildContentList(List<Subscription> subscriptions, Integer unreadCount, Integer starredCount, Integer newCount) {
		List<ReadingGroup> items = ListUtils.newArrayList();
		items.add(ReadingGroup.newHeader(getString(R.string.smart_view)));
		// The starred group is listed only while read items are shown.
		if (showReadItems.getValue())
			items.add(ReadingGroup.newCategoryStarred(getActivity(), categoryGroup.category, starredCount));
		items.add(ReadingGroup.newCategoryAll(getActivity(), categoryGroup.category, newCount));
		items.add(ReadingGroup.newCategoryUnread(getActivity(), categoryGroup.category, unreadCount));
		if (!subscriptions.isEmpty()) {
			items.add(ReadingGroup.newHeader(getString(R.string.subscriptions)));
			for (Subscription s : subscriptions) {
				items.add(ReadingGroup.newSubscription(s));
			}
		}
		
		// there are NO unread items and that user does NOT want to show read items
		if (unreadCount == 0 && !isShowReadItems()) {
			items.add(ReadingGroup.newEmpty(
					getString(R.string.nothing_new_to_read)));
		}
		return items;
	}
	
	/**
	 * Stops the spinner and hands the complete list to the adapter.
	 */
	public void onContentLoaded(List<ReadingGroup> data) {
		Logger.debug(
				"Refreshed content for category %s and account %s",
				categoryGroup.category.id(),
				account.label());
		swipeRefreshLayout.setRefreshing(false);
		adapter.call(data);
	}
	
	/**
	 * On error only the spinner stops; the adapter keeps whatever it showed before.
	 */
	public void onContentError(Throwable e) {
		Logger.error(e, "Cannot fetch content");
		swipeRefreshLayout.setRefreshing(false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The action sheet is part of the activity layout, not this fragment's view, so it can
		// only be looked up once the activity exists.
		actionSheet = (BottomSheetLayout) getActivity()
				.findViewById(R.id.action_sheet);
		actionSheetHelper = new ReadingGroupActions(
				this, actionSheet, account, getDatabase());
		
		// Keeps the other padding values and adds navBarHeight to the bottom padding of the list.
		if (FeatureFlags.isSupported()) {
			SystemBarTintManager tintManager = new SystemBarTintManager(getActivity());
			int navBarHeight = tintManager.getConfig().getPixelInsetBottom();
			contentListView.setPadding(contentListView.getPaddingLeft(),
					contentListView.getPaddingTop(),
					contentListView.getPaddingRight(),
					contentListView.getPaddingBottom() + navBarHeight);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance survives activity recreation, so onCreate and onDestroy run once
		// for it. account, categoryGroup and the bus subscriptions therefore outlive each view.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		
		// Arguments must come from newInstance; without them getArguments() returns null and this
		// line throws.
		categoryGroup = getArguments().getParcelable("categoryGroup");
		account = getArguments().getParcelable("account");
		
		EventBus eventBus = MyApp.getEventBus(getActivity());
		eventSubscriptions.add(eventBus.observe(NightModeEvent.class)
				.subscribe(event -> swipeRefreshLayout.setRefreshing(false)));
		eventSubscriptions.add(eventBus.observe(UrlEvent.class)
				.subscribe(event -> {
					swipeRefreshLayout.setRefreshing(false);
					UiHelper.showSnack(getActivity(), event.url, 0);
				}));
		eventSubscriptions.add(eventBus.observe(InfoMessageEvent.class)
				.subscribe(this::onSyncMessageEvent));
		
		eventSubscriptions.add(eventBus.observe(ReadingGroupChangedEvent.class)
				.subscribe(i -> openReadingGroupFromEvent(i)));
		
		eventSubscriptions.add(eventBus.observe(ReadingGroupLoadedEvent.class)
				.subscribe(d -> openSubscriptionGroupFromEvent(d)));
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_category, container, false);
		return root;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Released here rather than when the view goes, because the retained fragment outlives its
		// views.
		contentSubscription.unsubscribe();
		eventSubscriptions.unsubscribe();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_show_read_items) {
			toggleShowReadItems();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRefresh() {
		startRefreshAnimation();
		WorkScheduler.startSyncForAccount(getActivity(), account);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		swipeRefreshLayout.setOnRefreshListener(this);
		// Only the content list is registered as a swipeable child of the refresh layout.
		swipeRefreshLayout.setSwipeableChildren(R.id.content_list);
		
		contentListView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// A tap opens the group. A long press uses actionSheetHelper, which is set only in
		// onActivityCreated.
		adapter = new MainContentAdapter(
				getActivity(),
				new MainContentAdapter.ItemListener() {
					@Override
					public void onItemLongClick(final ReadingGroup item) {
						actionSheetHelper.showGroupActions(item);
					}
					
					@Override
					public void onItemClick(final ReadingGroup item) {
						ReadingGroupActivity.showGroup(CategoryFragment.this, account, item);
					}
				});
		contentListView.setAdapter(adapter);
		
		// The first load runs only after the adapter exists, because onContentLoaded writes into
		// it.
		loadContent();
	}
	
	@Override
	public void onShowReadItemsChanged() {
		loadContent();
	}
	
	@Override
	public void startRefreshAnimation() {
		super.startRefreshAnimation();
		swipeRefreshLayout.setRefreshing(true);
	}
}
