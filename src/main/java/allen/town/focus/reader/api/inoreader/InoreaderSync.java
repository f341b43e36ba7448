/*
 * Synchronizes one account with the Inoreader service through InoreaderApi and the app's local
 * database stores. sync() runs syncInternal, which stores subscriptions and categories in one
 * transaction, then downloads stream content in a second transaction. After that it uploads read
 * state and starred state, refreshes folder tags and rebuilds unread flags, and only then records
 * the last sync time. The folders and labels fields are filled by syncSubscriptions and read later
 * by its ordering step and by syncFolders. The remaining public methods wrap single API edits,
 * such as rename, delete, folder change and mark read or starred, for callers in the base
 * SyncService.
 */
package allen.town.focus.reader.api.inoreader;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.SyncApi;
import allen.town.focus.reader.api.ApiRequestException;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedConfig;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.event.ErrorMessageEvent;
import allen.town.focus.reader.event.InfoMessageEvent;
import allen.town.focus.reader.event.ResetEvent;
import allen.town.focus.reader.event.UrlEvent;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.ui.reading.CategoryGroup;
import allen.town.focus.reader.util.ListUtils;
import allen.town.focus_common.util.Logger;

import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.sqlbrite.BriteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class InoreaderSync extends SyncService {

	/**
	 * Built in the constructor. Besides the calls made here, it is handed to the tag store when
	 * folder entries are refreshed.
	 */
	protected InoreaderApi api;

	/**
	 * Holds the first category list from api.getCategories. It stays empty until syncSubscriptions
	 * runs, and syncFolders depends on that order.
	 */
	List<Category> folders = new ArrayList<>();

	/**
	 * Holds the second category list from api.getCategories. The ordering step uses it to find the
	 * sortid that gets replaced inside the order string.
	 */
	List<Category> labels = new ArrayList<>();

	public InoreaderSync(Context context, Account account) {
		super(context, account);
		api = new InoreaderApi(account, this);
	}

	@Override
	public void sync() {
		// Every exception stops here, so callers never see a failure. A 401 or 403 only adds a
		// warning, and every failure is recorded in Crashlytics and announced through a sync_error
		// UrlEvent.
		try {
			syncInternal();
		} catch (Exception e) {
			if (e instanceof ApiRequestException) {
				ApiRequestException requestException = (ApiRequestException) e;
				if ((requestException.getErrorCode() == 401) || (requestException.getErrorCode() == 403)) {
					Logger.warn("Expired access token");
				}
			}
			FirebaseCrashlytics.getInstance().recordException(e);
			Logger.error("sync inoreader account failed " + e);
			MyApp.getEventBus(getContext()).post(new UrlEvent(getContext().getString(R.string.sync_error)));
		}
	}

	private void syncInternal() throws IOException {
		// Snapshot taken before syncSubscriptions replaces the stored list. syncStreamContent
		// compares against it to spot newly added subscriptions, and uses it to build the feed
		// configs.
		final List<Subscription> currentSubscriptions = getDatabase().getEntryStore().getSubscriptions(getAccount());
		long newerThan;

		BriteDatabase.Transaction newTransaction = getDatabase().getTransaction();
		try {
			// sync subscriptions
			final List<Subscription> sortedSubscriptions = syncSubscriptions();
			// The subscription transaction is committed and ended before content download starts,
			// so subscription changes are kept even if a later step fails.
			newTransaction.markSuccessful();
			newTransaction.end();
			// getTime() gives milliseconds, and a first sync uses 0. The value is multiplied by
			// 1000 below to get microseconds, so 5,000 ms becomes 5,000,000.
			if (getSyncPreferences().hasLastSync(getAccount().id())) {
				newerThan = getSyncPreferences().getLastSync(getAccount().id()).getTime();
			} else {
				newerThan = 0;
			}
			final BriteDatabase.Transaction newTransaction2 = getDatabase().getTransaction();
			try {
				// stream contents
				syncStreamContent(newerThan * 1000,
						currentSubscriptions, sortedSubscriptions);
				newTransaction2.markSuccessful();
				newTransaction2.end();
				// Runs after the content transaction has committed, before any uploads.
				onStreamContentSynced();

				// mark local entries as read
				uploadReadState();

				// mark entries as starred
				syncStarredState();

				// Must follow syncSubscriptions, which fills the folders field used here.
				syncFolders();

				// Gets the same microsecond value as the content sync. On a first sync it is 0, so
				// the marker rebuild is skipped.
				updateUnreadMarkers(newerThan * 1000);

				// only update timestamp on success
				getSyncPreferences().setLastSync(getAccount().id(), new Date());
			} catch (Throwable e) {
				// The transaction is ended without markSuccessful, so the content changes are not
				// committed. Any error from end() is only logged, so the original throwable is
				// rethrown.
				try {
					newTransaction2.end();
				} catch (Exception endError) {
					Logger.error(endError, "newTransaction2.end()");
				}
				throw e;
			}
		} catch (Throwable e) {
			// end() errors are logged rather than thrown here, so the throwable from the steps
			// above is what leaves the method.
			try {
				newTransaction.end();
			} catch (Exception endError) {
				Logger.error(endError, "newTransaction.end()");
			}
			throw e;
		}
	}

	/**
	 * Rebuilds unread flags from the server. It first sets unread false on every entry of the
	 * account, then sets it true for each id from getAllItemIds, all in one transaction. Any error
	 * is logged and the transaction ends without markSuccessful, so the flags keep their earlier
	 * values. If the server returns no ids and the call succeeds, every entry ends up read.
	 */
	private void updateUnreadMarkers(final long newerThan) {
		if (newerThan != 0) {
			Logger.info("downloadMarkers");
			final long start = SystemClock.elapsedRealtime();
			BriteDatabase.Transaction newTransaction = getDatabase().getTransaction();
			try {
				List<String> unreadIds = api.getAllItemIds();
				int size = unreadIds.size();
				// Batches of 100 keep each UPDATE at 101 bound parameters. For 250 ids, finish
				// goes 100, 200, 250, giving the sublists [0,100), [100,200) and [200,250), and
				// the loop stops at i = 300.
				int count = 100;
				int finish = Math.min(count, size);
				ContentValues values = new ContentValues();
				values.put("unread", false);
				final int allChanges = getDatabase().getDatabase().update("entry", values,
						"account_id = ?", getAccount().id());
				Logger.info("update unread count %d", allChanges);

				values = new ContentValues();
				values.put("unread", true);
				for (int i = 0; i < size; i += count) {
					StringBuilder whereCause = new StringBuilder("account_id = ? AND id IN (");
					List<String> ids = unreadIds.subList(i, finish);
					List<String> whereArgs = new ArrayList<>();
					whereArgs.add(getAccount().id());
					for (String id : ids) {
						whereCause.append("?,");
						whereArgs.add(id);
					}
					// Removes the trailing comma. Each batch holds at least one id, because a
					// batch only starts when i < size.
					whereCause.deleteCharAt(whereCause.length() - 1);
					whereCause.append(")");
					getDatabase().getDatabase().update("entry", values, whereCause.toString(),
							whereArgs.toArray(new String[0]));
					// Advances the batch end and caps it at size, so subList never runs past the
					// end of the list.
					finish = Math.min(finish + count, size);
				}
				newTransaction.markSuccessful();
			} catch (Exception e) {
				Logger.error(e, "downloadMarkers");
			} finally {
				Logger.info("downloadMarkers finish in %d sec", (SystemClock.elapsedRealtime() - start) / 1000);
				newTransaction.end();
			}
		}
	}

	/**
	 * Posts the success message for a folder delete on the app event bus.
	 */
	private void onDeleteFolderSuccess(final Void r) {
		MyApp.getEventBus(getContext()).post(new InfoMessageEvent(getContext().getString(R.string.delete_folder_success)));
	}

	private void onDeleteFolderError(final Throwable throwable) {
		Logger.error(throwable, getContext().getString(R.string.choose_folder_failed));
		MyApp.getEventBus(getContext()).post(new ErrorMessageEvent(getContext().getString(R.string.delete_folder_failed)));
	}

	private void onFolderSuccess(final Void r) {
		MyApp.getEventBus(getContext()).post(new InfoMessageEvent(getContext().getString(R.string.choose_folder_success)));
	}

	private void onFolderError(final Throwable error) {
		Logger.error(error, getContext().getString(R.string.choose_folder_failed));
		MyApp.getEventBus(getContext()).post(new ErrorMessageEvent(getContext().getString(R.string.choose_folder_failed)));
	}

	/**
	 * Wraps markAsRead in a private method so markReadFunction can return it as a Func1. The other
	 * three Rx wrappers below do the same for star, unread and unstar.
	 */
	private Observable markAsReadRx(List<String> entryIds) {
		return markAsRead(entryIds);
	}

	private Observable markStarredRx(String entryId) {
		return markAsStarred(entryId);
	}

	private Observable markUnreadRx(List<String> entryIds) {
		return markAsUnread(entryIds);
	}

	private Observable markUnstarredRx(String entryId) {
		return markAsUnstarred(entryId);
	}

	/**
	 * Only logs the failure, and no local state is changed on this path.
	 */
	private void onUploadStarredError(final Throwable throwable) {
		Logger.error(throwable, getContext().getString(R.string.upload_local_starred_failed));
	}

	private void onUploadUnstarredError(final Throwable throwable) {
		Logger.error(throwable, getContext().getString(R.string.upload_local_unstarred_failed));
	}

	private void onRenameFolderSuccess(final Void r) {
		MyApp.getEventBus(getContext()).post(new InfoMessageEvent(getContext().getString(R.string.rename_folder_success)));
	}

	private void onRenameFolderError(final Throwable throwable) {
		Logger.error(throwable, getContext().getString(R.string.choose_folder_failed));
		MyApp.getEventBus(getContext()).post(new ErrorMessageEvent(getContext().getString(R.string.rename_folder_failed)));
	}

	private void onRenameFeedSuccess(final Void r) {
		MyApp.getEventBus(getContext()).post(new InfoMessageEvent(getContext().getString(R.string.rename_feed_success)));
	}

	private void onRenameFeedError(final Throwable throwable) {
		Logger.error(throwable, getContext().getString(R.string.choose_folder_failed));
		MyApp.getEventBus(getContext()).post(new ErrorMessageEvent(getContext().getString(R.string.rename_feed_failed)));
	}

	/**
	 * Logs the subscription and returns the API observable without subscribing to it. It is
	 * exposed through unsubscribeFunction.
	 */
	private Observable unsubscribe(Subscription subscription) {
		Logger.info("unsubscribe %s", subscription);
		return api.unsubscribe(subscription);
	}

	private void onUploadReadError(final Throwable throwable) {
		Logger.error(throwable, getContext().getString(R.string.upload_local_read_failed));
	}

	private void onUploadUnreadError(final Throwable throwable) {
		Logger.error(throwable, getContext().getString(R.string.upload_local_unread_failed));
	}

	/**
	 * Pages through the read stream newer than timestampUsec, following continuation tokens until
	 * a page has none. Each item becomes an unread FeedEntry for this account and is saved through
	 * saveEntries with the feed configs. On an incremental sync it then fetches full streams for
	 * subscriptions that were not in the snapshot.
	 */
	private void syncStreamContent(long timestampUsec, List<Subscription> currentSubscriptions,
	                               List<Subscription> sortedSubscriptions) throws IOException {
		Logger.info("sync stream content newer than %d", timestampUsec);
		long start = SystemClock.elapsedRealtime();
		int total = 0;
		InoreaderStreamContent streamContent = null;
		// Configs are built once from the pre-sync snapshot and reused for every page.
		HashMap<String, FeedConfig> configs = getFeedConfigs(currentSubscriptions);
		do {
			// The first call passes a null continuation, and each later call passes the previous
			// page's token.
			streamContent = api.getReadStreamSince(timestampUsec,
					streamContent != null ? streamContent.continuation() : null);
			ArrayList<FeedEntry> entries = ListUtils.newArrayList();
			for (InoreaderEntry entry : streamContent.items()) {
				entries.add(FeedEntry.builder(entry)
						.accountId(getAccount().id())
						.unread(true)
						.build());
			}
			// Empty pages skip the save but still end the loop when they carry no continuation.
			if (!entries.isEmpty()) {
				saveEntries(entries, configs);
			}
			total += streamContent.items().size();
		} while (streamContent.continuation() != null);

		// Only for incremental syncs. With timestamp 0 the stream query above already covered
		// every subscription. contains relies on Subscription equality.
		if (timestampUsec > 0) {
			Logger.info("sync entries for new subscriptions");
			for (Subscription subscription : sortedSubscriptions) {
				if (!currentSubscriptions.contains(subscription)) {
					Logger.info("new subscription found %s, force sync", subscription.id());
					final long subscriptionStart = SystemClock.elapsedRealtime();
					final int count = fetchSubscriptionEntries(subscription);
					total += count;
					Logger.info("get %d items for sub %s in %d sec", count, subscription.id(), (SystemClock.elapsedRealtime() - subscriptionStart) / 1000);
				}
			}
		}

		Logger.info("get %d unread items in %d sec", total, (SystemClock.elapsedRealtime() - start) / 1000);
	}

	/**
	 * Fetches every page of one subscription's stream and returns the item count. Entries go
	 * straight to insertOrUpdateEntries, without saveEntries or the feed configs.
	 */
	private int fetchSubscriptionEntries(final Subscription subscription) throws IOException {
		int total = 0;
		InoreaderStreamContent streamContent = null;
		do {
			streamContent = api.getStreamPage(subscription.id(),
					streamContent != null ? streamContent.continuation() : null);
			final ArrayList<FeedEntry> entries = ListUtils.newArrayList();
			for (InoreaderEntry entry : streamContent.items()) {
				entries.add(FeedEntry.builder(entry)
						.accountId(getAccount().id())
						.unread(true)
						.build());
			}
			if (!entries.isEmpty()) {
				getDatabase().getItemStore().insertOrUpdateEntries(entries);
			}
			total += streamContent.items().size();
		} while (streamContent.continuation() != null);
		return total;
	}

	/**
	 * Uploads pending local star changes, then downloads the full starred stream and replaces the
	 * local starred set. Both upload calls subscribe on Schedulers.immediate, so they run on the
	 * calling thread before the download starts. If the download throws, local starred entries are
	 * left untouched, because clearing happens only afterwards.
	 */
	private void syncStarredState() throws IOException {
		long start = SystemClock.elapsedRealtime();
		// get locally saved, but not saved on server, starred entries
		// upload changes
		List<String> diff = getDatabase().getStarredStore().listUnstarred(getAccount().id());
		Logger.info("upload %d remote entries as starred", diff.size());
		if (!diff.isEmpty()) {
			// On emission the store's remove callback runs, and on error the failure is only
			// logged.
			api.starItems(diff)
					.doOnNext(getDatabase().getStarredStore().removeStarCallback(getAccount().id()))
					.doOnError(this::onUploadStarredError)
					.subscribeOn(Schedulers.immediate()).subscribe();
		}

		diff = getDatabase().getStarredStore().listStarred(getAccount().id());
		Logger.info("upload %d remote entries as unstarred in %d sec", diff.size(), (SystemClock.elapsedRealtime() - start) / 1000);
		if (!diff.isEmpty()) {
			api.unstarItems(diff)
					.doOnNext(getDatabase().getStarredStore().removeUnstarCallback(getAccount().id()))
					.doOnError(this::onUploadUnstarredError)
					.subscribeOn(Schedulers.immediate()).subscribe();
		}

		// mark actual starred entries
		InoreaderStreamContent streamContent = null;
		final ArrayList<FeedEntry> starredEntries = ListUtils.newArrayList();
		do {
			streamContent = api.getStreamContents(streamContent != null ? streamContent.continuation() : null);

			// Unlike the other stream loops, this one tolerates a page with null items.
			if (streamContent.items() != null) {
				for (InoreaderEntry entry : streamContent.items()) {
					// Downloaded starred items are stored as starred and read.
					starredEntries.add(FeedEntry.builder(entry)
							.accountId(getAccount().id())
							.starred(true)
							.unread(false)
							.build());
				}
			}
		} while (streamContent.continuation() != null);

		BriteDatabase.Transaction newTransaction = getDatabase().getTransaction();
		try {
			// replace all starred entries at once
			getDatabase().getItemStore().clearStarredEntries(getAccount());
			getDatabase().getItemStore().insertOrUpdateEntries(starredEntries);
			newTransaction.markSuccessful();
		} finally {
			newTransaction.end();
		}
	}

	/**
	 * replaceTags runs even when folders is empty. Entries are refreshed through the API only when
	 * at least one folder exists.
	 */
	private void syncFolders() throws IOException {
		getDatabase().getTagStore().replaceTags(getAccount(), folders);

		if (!folders.isEmpty()) {
			getDatabase().getTagStore().refreshTagEntries(getDatabase(), getAccount(), folders, api);
		}

		if (!labels.isEmpty()) {

		}
	}

	/**
	 * Loads categories into folders and labels, sends pending local unsubscribes, then fetches
	 * preferences and subscriptions. It maps each subscription and its categories, then tries to
	 * derive an order from the stream preferences. Any error while ordering is logged, and the
	 * unsorted data is stored instead. The unsorted freshSubscriptions is always returned;
	 * syncStreamContent receives that list and uses it to find new subscriptions.
	 */
	private List<Subscription> syncSubscriptions() throws IOException {
		// get a list of all folders
		final List<Category>[] categories = api.getCategories(getAccount());
		folders = categories[0];
		labels = categories[1];

		// Sends the pending local unsubscribe actions from listOpItems2. When the call emits, they
		// are cleared from the local action store.
		api.unsubscribeAll(getDatabase().getLocalActionStore().listOpItems2(getAccount().id()))
				.doOnNext(getDatabase().getLocalActionStore().clearOpType2Callback(getAccount().id()))
				.subscribeOn(Schedulers.immediate()).subscribe();
		final InoreaderPrefs prefs = api.getPreferences();

		final HashSet<Category> freshCategories = new HashSet<>();
		final ArrayList<Subscription> freshSubscriptions = ListUtils.newArrayList();
		final ArrayList<Subscription> sortedSubscriptions = ListUtils.newArrayList();
		for (InoreaderSubscription original : api.getSubscriptions()) {
			final ArrayList<Category> subscriptionCategories = ListUtils.newArrayList();
			for (InoreaderCategory category : original.categories()) {
				// Each server category becomes a Category tied to this account, with an empty
				// fourth argument.
				subscriptionCategories.add(Category.from(category.id(), getAccount().id(), category.label(), ""));
			}
			freshCategories.addAll(subscriptionCategories);
			freshSubscriptions.add(Subscription.builder(original.id(), getAccount().id())
					.title(original.title())
					.website(original.htmlUrl())
					.visualUrl(original.iconUrl())
					.sortId(original.sortId())
					.categories(subscriptionCategories)
					.unread(0)
					.build());
		}

		final HashSet<Category> sortedCategories = new HashSet<>();
		// A one-element array so the string can be reassigned inside the loop. It starts as the
		// first preference value of the first key in the map's iteration order.
		final String[] orderRef = {""};
		final Map<String, List<InoreaderPrefsValue>> streamprefs = prefs.getStreamprefs();
		try {
			int pos = 0;
			// pos counts keys in the map's iteration order. It goes up for every key, matched or
			// not.
			for (final String key : streamprefs.keySet()) {
				if (pos == 0) {
					orderRef[0] = streamprefs.get(key).get(0).getValue();
				}
				for (final Category category : freshCategories) {
					if (category.id().equals(key)) {
						for (InoreaderPrefsValue value : streamprefs.get(key)) {
							if (value.getId().equals("subscription-ordering")) {
								final String orderNew = value.getValue();
								// Position as a binary string, for example pos 5 gives "101",
								// stored on the sorted category.
								final String binaryString = Integer.toBinaryString(pos);
								sortedCategories.add(Category.from(category.id(), getAccount().id(), category.label(),
										binaryString, null));
								for (final Category label : labels) {
									if (label.id().equals(category.id())) {
										final String sortid = label.sortid();
										// Splices the category's own ordering into the order
										// string in place of the label's sortid. For example,
										// "0000000100000002" with label sortid "00000002" and
										// ordering "0000000300000004" becomes
										// "000000010000000300000004".
										orderRef[0] = orderRef[0].replaceFirst(sortid, orderNew);
										break;
									}
								}
								break;
							}
						}
						break;
					}
				}
				++pos;
			}

			// The merged order string is cut into 8-character sortids. A subscription whose sortid
			// appears at index i gets sortId String.format("%05d", i), for example 7 gives
			// "00007". Subscriptions with no match are left out of the sorted list.
			final List<String> sortids = splitSortIds(orderRef[0]);
			for (Subscription subscription : freshSubscriptions) {
				for (int i = 0; i < sortids.size(); i++) {
					String id = sortids.get(i);
					if (subscription.sortid().equals(id)) {
						sortedSubscriptions.add(Subscription.builder(subscription)
								.sortId(String.format("%05d", i))
								.build());
						break;
					}
				}
			}

		} catch (Exception e) {
			Logger.error(e, "refreshSubscriptions");
		}

		// Falls back to the unsorted categories and subscriptions when ordering produced nothing,
		// for example after an exception.
		getDatabase().getCategoryStore().upsertSyncedCategories(getAccount(), new ArrayList<>(sortedCategories.isEmpty() ? freshCategories : sortedCategories));
		getDatabase().getEntryStore().replaceSubscriptions(getAccount(), sortedSubscriptions.isEmpty() ? freshSubscriptions : sortedSubscriptions);

		return freshSubscriptions;
	}

	/**
	 * Cuts the string into 8-character pieces, and the last piece is shorter when the length is
	 * not a multiple of 8. "ABCDEFGHIJ" gives ["ABCDEFGH", "IJ"], and an empty string gives an
	 * empty list.
	 */
	public static List<String> splitSortIds(final String orderRef) {
		final List<String> strings = new ArrayList<>();
		int index = 0;
		while (index < orderRef.length()) {
			strings.add(orderRef.substring(index, Math.min(index + 8, orderRef.length())));
			index += 8;
		}
		return strings;
	}

	/**
	 * Sends locally recorded read actions (listOpItems0) and unread actions (listOpItems1) to the
	 * server. Each one clears its op type in the local action store when the call emits. Both run
	 * on Schedulers.immediate, so they finish on the sync thread before starred state is handled.
	 */
	private void uploadReadState() {
		long start = SystemClock.elapsedRealtime();
		List<String> diff = getDatabase().getLocalActionStore().listOpItems0(getAccount().id());
		Logger.info("upload %d remote entries as read", diff.size());
		if (!diff.isEmpty()) {
			api.markItemsRead(diff)
					.doOnNext(getDatabase().getLocalActionStore().clearOpType0Callback(getAccount().id()))
					.doOnError(this::onUploadReadError)
					.subscribeOn(Schedulers.immediate()).subscribe();
		}

		// get locally marked as unread
		diff = getDatabase().getLocalActionStore().listOpItems1(getAccount().id());
		Logger.info("upload %d remote entries as unread in %d sec", diff.size(), (SystemClock.elapsedRealtime() - start) / 1000);
		if (!diff.isEmpty()) {
			api.markItemsUnread(diff)
					.doOnNext(getDatabase().getLocalActionStore().clearOpType1Callback(getAccount().id()))
					.doOnError(this::onUploadUnreadError)
					.subscribeOn(Schedulers.immediate()).subscribe();
		}

	}


	/**
	 * Lets the base class unsubscribe through this service's API.
	 */
	@Override
	public Func1<Subscription, Observable<Subscription>> unsubscribeFunction() {
		return this::unsubscribe;
	}

	/**
	 * Fire-and-forget call on the io scheduler. The outcome reaches the UI only through the event
	 * bus callbacks.
	 */
	@Override
	public void deleteFolder(CategoryGroup group) {
		Logger.info("deleteFolder %s", group.category.id());
		api.disableTag(group.category.id())
				.doOnNext(this::onDeleteFolderSuccess)
				.doOnError(this::onDeleteFolderError)
				.subscribeOn(Schedulers.io())
				.subscribe();
	}

	/**
	 * A 400 is treated as an expired refresh token and triggers a ResetEvent. Other codes are
	 * ignored here.
	 */
	@Override
	public void onApiError(final ApiRequestException error) {
		if (error.getErrorCode() == 400) {
			MyApp.getEventBus(getContext()).post(new ResetEvent());
			Logger.error("refreshing inoreader token failed because refresh token is expired");
		}
	}

	@Override
	public void chooseFolder(String id, String title, List<String> add,
	                             List<String> remove, String addLabel, List<String> addLabels, List<String> removeLabels) {
		// Adds the new label to the caller's add list, for example "News" becomes
		// "user/-/label/News". That list must therefore be mutable.
		if (!TextUtils.isEmpty(addLabel)) {
			add.add("user/-/label/" + addLabel);
		}
		api.editSubscription(id, add, remove)
				.doOnNext(this::onFolderSuccess)
				.doOnError(this::onFolderError)
				.subscribeOn(Schedulers.io())
				.subscribe();
	}

	/**
	 * An empty list returns Observable.empty() without a network call. markAsUnread below does the
	 * same.
	 */
	public Observable markAsRead(List<String> entryIds) {
		Logger.info("make inoreader server %d entries as READ", entryIds.size());
		if (entryIds.isEmpty()) {
			return Observable.empty();
		}
		return api.markItemsRead(entryIds);
	}

	@Override
	public SyncApi getApi() {
		return api;
	}

	/**
	 * Sends a single entry id, with no empty check.
	 */
	public Observable markAsStarred(String entryId) {
		Logger.info("make inoreader server entry %s as STARRED", entryId);
		return api.starItem(entryId);
	}

	public Observable markAsUnread(List<String> entryIds) {
		Logger.info("make inoreader server %d entries as UNREAD", entryIds.size());
		if (entryIds.isEmpty()) {
			return Observable.empty();
		}
		return api.markItemsUnread(entryIds);
	}

	public Observable markAsUnstarred(String entryId) {
		Logger.info("make inoreader server entry %s as UNSTARRED", entryId);
		return api.unstarItem(entryId);
	}

	/**
	 * These four functions expose the private Rx wrappers, so the base class can run server
	 * updates for entry ids.
	 */
	@Override
	public Func1<List<String>, Observable<String[]>> markReadFunction() {
		return this::markAsReadRx;
	}

	@Override
	public Func1<String, Observable<String>> starFunction() {
		return this::markStarredRx;
	}

	@Override
	public Func1<List<String>, Observable<String[]>> markUnreadFunction() {
		return this::markUnreadRx;
	}

	@Override
	public Func1<String, Observable<String>> unstarFunction() {
		return this::markUnstarredRx;
	}

	@Override
	public void renameFolder(CategoryGroup group, String newFolderName) {
		// Builds the label stream id from the plain name, for example "Tech" becomes
		// "user/-/label/Tech".
		final String newFolderId = "user/-/label/" + newFolderName;
		Logger.info("renameFolder %s to %s", group.category.id(), newFolderId);
		api.renameTag(group.category.id(), newFolderId)
				.doOnNext(this::onRenameFolderSuccess)
				.doOnError(this::onRenameFolderError)
				.subscribeOn(Schedulers.io())
				.subscribe();
	}

	@Override
	public void renameSubscription(Subscription subscription, String newTitle) {
		Logger.info("renameSubscription %s to %s", subscription.id(), newTitle);
		// Sends the new title to the server. The result is reported through event bus messages.
		api.renameSubscription(subscription.id(), newTitle)
				.doOnNext(this::onRenameFeedSuccess)
				.doOnError(this::onRenameFeedError)
				.subscribeOn(Schedulers.io())
				.subscribe();
	}

	@Override
	public Observable<Void> subscribe(final String streamId, final String title) {
		// Returns the API observable without subscribing to it, so the caller chooses when and
		// where it runs.
		return api.addSubscription(streamId);
	}
}
