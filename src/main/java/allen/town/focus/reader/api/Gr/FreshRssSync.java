/*
 * Synchronises one account with a Google Reader style server through the `api` field, keeping the
 * local database in step. `sync()` runs `performSync`, which replaces subscriptions and
 * categories, pages new entries into the store, pushes queued read, unread, star and unstar
 * changes, rebuilds the starred entries and tags, and finally re-derives unread flags. The steps
 * must run in that order: the `categories` field is filled by `syncSubscriptions` and read by
 * `syncCategories`, and the old subscription list must be read before it is replaced. Folder and
 * feed edits run on the io scheduler and report through events posted on the app event bus. The
 * mark and star functions hand callers ready-made Observables.
 */
package allen.town.focus.reader.api.Gr;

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
import java.util.Set;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public abstract class FreshRssSync extends SyncService {
	protected GoogleReaderApi api;
	/**
	 * Holds the distinct categories gathered from every subscription by `syncSubscriptions`, and
	 * is passed to `api.getCategories` in `syncCategories`; it is null until `syncSubscriptions`
	 * has run.
	 */
	private ArrayList<Category> categories;

	public FreshRssSync(final Context ctx, final Account account) {
		super(ctx, account);
	}

	private void performSync() throws IOException {
		// Read before `syncSubscriptions` replaces the stored list, so `syncStreamContent` can
		// tell which subscriptions are new and which feed configs already exist.
		final List<Subscription> oldSubs = getDatabase().getEntryStore().getSubscriptions(getAccount());

		// now we can worry about making sure the folders and the feeds are created
		BriteDatabase.Transaction newTransaction = getDatabase().getTransaction();

		try {
			final List<Subscription> subscriptions = syncSubscriptions();

			// The first transaction covers only the subscription and category replacement, and it
			// is committed before any stream content is fetched.
			newTransaction.markSuccessful();
			newTransaction.end();

			// Only download the latest items.
			long lastSync = getSyncPreferences().hasLastSync(getAccount().id())
				? (getSyncPreferences().getLastSync(getAccount().id()).getTime()) / 1000
				: 0;

			BriteDatabase.Transaction newTransaction2 = getDatabase().getTransaction();

			try {
				syncStreamContent(lastSync, oldSubs, subscriptions);
				newTransaction2.markSuccessful();
				newTransaction2.end();

				// Uploads, category sync and unread counts run after the second transaction has
				// ended; `updateUnreadCounts` opens its own transaction.
				onStreamContentSynced();

				uploadReadState();
				uploadStarredState();
				syncCategories();
				updateUnreadCounts(lastSync);

				// Only reached when every step above succeeded, so a failed sync repeats the same
				// time window next time.
				getSyncPreferences().setLastSync(getAccount().id(), new Date());

			} catch (Throwable e) {
				try {
					// `end()` without `markSuccessful()` rolls the transaction back; a failure in
					// `end()` is only logged, so the original error is the one rethrown.
					newTransaction2.end();
				} catch (Exception endError) {
					Logger.error(endError, "newTransaction2.end()");
				}
				// Java's precise rethrow allows a caught `Throwable` here because the try body
				// throws only `IOException` or unchecked exceptions.
				throw e;
			}
		} catch (Throwable e) {

			try {
				newTransaction.end();
			} catch (Exception endError) {
				Logger.error(endError, "newTransaction.end()");
			}
			throw e;
		}
	}

	/**
	 * The method resets every entry of the account to read, then sets unread again for the ids the
	 * server returns, in buckets of 100. On any failure it logs and ends the transaction without
	 * marking success, so the reset is rolled back.
	 */
	private void updateUnreadCounts(long since) {
		if (since != 0) {
			Logger.debug("downloadMarkers");
			long start = SystemClock.elapsedRealtime();
			BriteDatabase.Transaction newTransaction = getDatabase().getTransaction();

			try {

				List<String> itemIds = api.getItemIds();

				final int itemsSize = itemIds.size();
				int bucketSize = 100;

				int count = 0;
				// For example, 250 ids give the slices [0,100), [100,200) and [200,250).
				int max = Math.min(bucketSize, itemsSize);

				ContentValues cv = new ContentValues();
				cv.put("unread", false);
				Logger.debug(
					"update unread count %d",
					getDatabase().getDatabase().update("entry", cv, "account_id = ?", getAccount().id()));

				cv = new ContentValues();
				cv.put("unread", true);
				while (count < itemsSize) {

					StringBuilder updateQuery = new StringBuilder("account_id")
						.append(" = ?")
						.append(" AND ")
						.append("id")
						.append(" IN (");
					// The slice is never empty, because `count < itemsSize` keeps `max` above
					// `count`, so the trailing comma removed below always exists.
					List<String> subList = itemIds.subList(count, max);
					// ids are bound as arguments, not written into the query
					List<String> queryArgs = new ArrayList<>();
					queryArgs.add(getAccount().id());
					for (String id : subList) {
						updateQuery.append("?,");
						queryArgs.add(id);
					}
					updateQuery.deleteCharAt(updateQuery.length() - 1);
					updateQuery.append(")");

					getDatabase().getDatabase().update("entry", cv, updateQuery.toString(),
						queryArgs.toArray(new String[0]));

					// The step is the literal 100 rather than `bucketSize`; changing `bucketSize`
					// alone would make slices overlap or skip ids.
					count += 100;
					max += 100;
					max = Math.min(max, itemsSize);
				}
				newTransaction.markSuccessful();

			} catch (Exception e) {
				Logger.error(e, "downloadMarkers");
			} finally {
				long end = SystemClock.elapsedRealtime();

				Logger.debug(
					"downloadMarkers finish in %d sec", ((end - start) / 1000));

				// Ending in `finally` commits only when `markSuccessful` was reached.
				newTransaction.end();
			}
		}
	}

	/**
	 * The folder and feed result handlers turn outcomes into `InfoMessageEvent` or
	 * `ErrorMessageEvent` posts, and failures are also logged.
	 */
	private void onDeleteFolderSuccess(final Void response) {
		MyApp.getEventBus(getContext()).post(new InfoMessageEvent(getContext().getString(R.string.delete_folder_success)));
	}

	private void onDeleteFolderFailure(final Throwable error) {
		Logger.error(error, getContext().getString(R.string.choose_folder_failed));
		MyApp.getEventBus(getContext()).post(new ErrorMessageEvent(getContext().getString(R.string.delete_folder_failed)));
	}

	private void onChooseFolderSuccess(final Void response) {
		MyApp.getEventBus(getContext()).post(new InfoMessageEvent(getContext().getString(R.string.choose_folder_success)));
	}

	private void onChooseFolderFailure(final Throwable error) {
		Logger.error(error, getContext().getString(R.string.choose_folder_failed));
		MyApp.getEventBus(getContext()).post(new ErrorMessageEvent(getContext().getString(R.string.choose_folder_failed)));
	}

	/**
	 * These wrappers return raw Observables so the method references fit the typed `Func1`
	 * signatures in `markReadFunction` and its siblings.
	 */
	private Observable markEntriesReadOp(final List<String> entries) {
		return markEntriesRead(entries);
	}

	private Observable markEntryStarredOp(final String entryId) {
		return markEntryStarred(entryId);
	}

	private Observable markEntriesUnreadOp(final List<String> entries) {
		return markEntriesUnread(entries);
	}

	private Observable markEntryUnstarredOp(final String entryId) {
		return markEntryUnstarred(entryId);
	}

	/**
	 * The upload failure handlers only log. The clear callbacks are attached with `doOnNext`, so
	 * queued local changes stay queued when no value is emitted.
	 */
	private void onUploadStarredFailure(final Throwable error) {
		Logger.error(error, getContext().getString(R.string.upload_local_starred_failed));
	}

	private void onUploadUnstarredFailure(final Throwable error) {
		Logger.error(error, getContext().getString(R.string.upload_local_unstarred_failed));
	}

	private void onRenameFolderSuccess(final Void response) {
		MyApp.getEventBus(getContext()).post(new InfoMessageEvent(getContext().getString(R.string.rename_folder_success)));
	}

	private void onRenameFolderFailure(final Throwable error) {
		Logger.error(error, getContext().getString(R.string.choose_folder_failed));
		MyApp.getEventBus(getContext()).post(new ErrorMessageEvent(getContext().getString(R.string.rename_folder_failed)));
	}

	private void onRenameFeedSuccess(final Void response) {
		MyApp.getEventBus(getContext()).post(new InfoMessageEvent(getContext().getString(R.string.rename_feed_success)));
	}

	private void onRenameFeedFailure(final Throwable error) {
		Logger.error(error, getContext().getString(R.string.choose_folder_failed));
		MyApp.getEventBus(getContext()).post(new ErrorMessageEvent(getContext().getString(R.string.rename_feed_failed)));
	}

	private Observable unsubscribeRx(final Subscription subscription) {
		Logger.debug("unsubscribe from %s", subscription);
		return api.unsubscribe(subscription);
	}

	private void onUploadReadFailure(final Throwable error) {
		Logger.error(error, getContext().getString(R.string.upload_local_read_failed));
	}

	private void onUploadUnreadFailure(final Throwable error) {
		Logger.error(error, getContext().getString(R.string.upload_local_unread_failed));
	}

	/**
	 * The method pages through the stream since `lastSync`, following each page's continuation,
	 * and stores every item as unread for this account with the feed configs of the old
	 * subscriptions. It returns nothing; the count `newSize` is only logged.
	 */
	private void syncStreamContent(final long lastSync, final List<Subscription> oldSubs, final List<Subscription> newSubs) throws IOException {
		Logger.debug("sync stream content newer than %d", lastSync);
		long start = SystemClock.elapsedRealtime();
		GrStreamContent firstPage = null;
		int newSize = 0;
		String nextPage;
		HashMap<String, FeedConfig> feedConfig = getFeedConfigs(oldSubs);
		do {
			try {
				// The first request sends a null continuation; later requests pass the previous
				// page's token.
				firstPage = api.getStreamPage(lastSync, firstPage != null ? firstPage.continuation() : null);

				final List<FeedEntry> entries = ListUtils.newArrayList();
				if (firstPage != null && firstPage.items() != null) {
					for (GrEntry item : firstPage.items()) {
						FeedEntry itemEntry = FeedEntry.builder(item).accountId(getAccount().id()).unread(true).build();
						entries.add(itemEntry);
					}
					newSize = newSize + firstPage.items().size();
				}

				if (!entries.isEmpty()) {
					saveEntries(entries, feedConfig);
				}
				// A null page ends paging after anything already collected has been saved.
				if (firstPage == null) {
					break;
				}
				nextPage = firstPage.continuation();
			} catch (ApiRequestException e) {
				// fall back to fetching the unread items by their ids
				final List<String> itemIds = api.getItemIds();
				if (itemIds.size() > 0) {
					GrStreamContent allItems;
					allItems = api.getItemsByIds(itemIds);
					final List<FeedEntry> entries = ListUtils.newArrayList();
					for (GrEntry item : allItems.items()) {
						FeedEntry itemEntry = FeedEntry.builder(item).accountId(getAccount().id()).unread(true).build();
						entries.add(itemEntry);
					}
					if (!entries.isEmpty()) {
						saveEntries(entries, feedConfig);
					}
					newSize = newSize + allItems.items().size();

				}
				break;
			}
		} while (nextPage != null);

		// Subscriptions missing from `oldSubs` get their full feed fetched, because the `lastSync`
		// filter would hide their older items. The check uses `List.contains`, so it depends on
		// `Subscription` equality.
		if (lastSync > 0) {
			Logger.debug("sync entries for new subscriptions");
			for (Subscription sub : newSubs) {
				if (!oldSubs.contains(sub)) {
					Logger.debug("new subscription found %s, force sync", sub.id());
					long syncStart = SystemClock.elapsedRealtime();
					int synced = syncSubscriptionEntries(sub.id());
					newSize += synced;
					long syncEnd = SystemClock.elapsedRealtime();
					Logger.debug(
						"get %d items for sub %s in %d sec",
						synced, sub.id(), (syncEnd - syncStart) / 1000);
				}
			}
		}

		long end = SystemClock.elapsedRealtime();
		Logger.debug("get %d unread items in %d sec", newSize, (end - start) / 1000);
	}

	/**
	 * Ids from `listUnstarred` are sent through `starItems`, and ids from `listStarred` through
	 * `unstarItems`; each list is cleared by its callback only after the server call emits. The
	 * full starred stream is then downloaded and replaces the local starred entries.
	 */
	private void uploadStarredState() throws IOException {
		long start = SystemClock.elapsedRealtime();

		List<String> starredIds = getDatabase().getStarredStore().listUnstarred(getAccount().id());
		Logger.debug("upload %d remote entries as starred", starredIds.size());
		if (!starredIds.isEmpty()) {
			api.starItems(starredIds)
				.doOnNext(getDatabase().getStarredStore().removeStarCallback(getAccount().id()))
				.doOnError(this::onUploadStarredFailure)
				.subscribeOn(Schedulers.immediate()).subscribe();
		}

		List<String> unstarredIds = getDatabase().getStarredStore().listStarred(getAccount().id());
		long end = SystemClock.elapsedRealtime();
		Logger.debug(
			"upload %d remote entries as unstarred in %d sec",
			unstarredIds.size(), (end - start) / 1000);
		if (!unstarredIds.isEmpty()) {
			api.unstarItems(unstarredIds)
				.doOnNext(getDatabase().getStarredStore().removeUnstarCallback(getAccount().id()))
				.doOnError(this::onUploadUnstarredFailure)
				.subscribeOn(Schedulers.immediate()).subscribe();
		}

		GrStreamContent firstPage = null;
		List<FeedEntry> rtnList = ListUtils.newArrayList();
		do {
			firstPage = api.getStarredStream(firstPage != null ? firstPage.continuation() : null);
			// Only `items()` is null-checked; the page itself is used as non-null.
			if (firstPage.items() != null) {
				for (GrEntry item : firstPage.items()) {
					// Starred entries are stored as read, unlike stream entries.
					FeedEntry itemEntry = FeedEntry.builder(item)
						.accountId(getAccount().id())
						.starred(true)
						.unread(false)
						.build();
					rtnList.add(itemEntry);
				}
			}
		} while (firstPage.continuation() != null);
		BriteDatabase.Transaction transaction = getDatabase().getTransaction();
		// The delete and the insert share one transaction, and end() runs even if either one throws.
		try {
			getDatabase().getItemStore().clearStarredEntries(getAccount());
			getDatabase().getItemStore().insertOrUpdateEntries(rtnList);
			transaction.markSuccessful();
		} finally {
			transaction.end();
		}
	}

	/**
	 * Returns how many items the feed's pages held in total. Entries go straight to
	 * `insertOrUpdateEntries`, without the feed configs that `saveEntries` receives in
	 * `syncStreamContent`.
	 */
	private int syncSubscriptionEntries(final String feedId) throws IOException {
		GrStreamContent firstPage = null;
		int newSize = 0;
		do {
			firstPage = api.getFeedStream(feedId, firstPage != null ? firstPage.continuation() : null);
			final List<FeedEntry> rtnList = ListUtils.newArrayList();
			if (firstPage.items() != null) {
				for (GrEntry item : firstPage.items()) {
					FeedEntry itemEntry = FeedEntry.builder(item).accountId(getAccount().id()).unread(true).build();
					rtnList.add(itemEntry);
				}
			}

			if (!rtnList.isEmpty()) {
				getDatabase().getItemStore().insertOrUpdateEntries(rtnList);
			}
			if (firstPage.items() != null) {
				newSize = newSize + firstPage.items().size();
			}

		} while (firstPage.continuation() != null);

		return newSize;
	}

	private List<Subscription> syncSubscriptions() throws IOException {
		// Pending unsubscribes queued locally are sent first, and the queue is cleared only when
		// the call emits, so removed feeds are not stored again from the list fetched below.
		api.unsubscribeAll(getDatabase().getLocalActionStore().listOpItems2(getAccount().id()))
			.doOnNext(getDatabase().getLocalActionStore().clearOpType2Callback(getAccount().id()))
			.subscribeOn(Schedulers.immediate()).subscribe();

		Set<Category> myCategories = new HashSet<>();

		List<Subscription> rtnSubs = ListUtils.newArrayList();
		List<GrSubscription> subscriptions = api.getSubscriptions();
		if (subscriptions != null) {
			for (GrSubscription subscription : subscriptions) {
				List<Category> categories = ListUtils.newArrayList();

				if (subscription.categories() != null) {
					for (GrCategory category : subscription.categories()) {
						categories.add(Category.from(category.id(), getAccount().id(), category.label(), ""));
					}
				}
				// Collecting into a `HashSet` merges categories shared by several subscriptions,
				// relying on `Category` equality.
				myCategories.addAll(categories);

				// Every subscription starts with an unread count of 0.
				Subscription sub = Subscription.builder(subscription.id(), getAccount().id())
					.title(subscription.title())
					.website(subscription.htmlUrl())
					.sortId(subscription.sortid())
					.visualUrl(!TextUtils.isEmpty(subscription.iconUrl()) && !subscription.iconUrl().startsWith("http")
						? "http:" + subscription.iconUrl()
						: subscription.iconUrl())
					.categories(categories)
					.unread(0)
					.build();
				rtnSubs.add(sub);
			}
		}

		// The field is replaced before `syncCategories` reads it later in the same sync.
		categories = new ArrayList<>(myCategories);
		getDatabase().getCategoryStore().upsertSyncedCategories(getAccount(), categories);
		getDatabase().getEntryStore().replaceSubscriptions(getAccount(), rtnSubs);

		return rtnSubs;
	}

	private void syncCategories() throws IOException {
		// Index 0 holds the tags and index 1 every tag list entry with its sortid.
		final List<Category>[] categories = api.getCategories(getAccount(), this.categories);

		List<Category> addedCategories = categories[0];
		List<Category> deletedCategories = categories[1];

		// Tags are replaced even when the list is empty; tag entries are refreshed and sort ids
		// updated only for non-empty lists.
		getDatabase().getTagStore().replaceTags(getAccount(), addedCategories);
		if (!addedCategories.isEmpty()) {
			getDatabase().getTagStore().refreshTagEntries(getDatabase(), getAccount(), addedCategories, api);
		}
		if (!deletedCategories.isEmpty()) {
			getDatabase().getCategoryStore().updateSortIds(getAccount(), deletedCategories);
		}
	}

	/**
	 * The method sends ids queued by `listOpItems0` through `markItemsRead` and ids from
	 * `listOpItems1` through `unmarkItemsRead`. Each queue is cleared by its callback only after a
	 * successful emission, and a failure is only logged.
	 */
	private void uploadReadState() {
		long start = SystemClock.elapsedRealtime();
		List<String> readIds = getDatabase().getLocalActionStore().listOpItems0(getAccount().id());
		Logger.debug("upload %d remote entries as read", readIds.size());
		if (!readIds.isEmpty()) {
			api.markItemsRead(readIds)
				.doOnNext(getDatabase().getLocalActionStore().clearOpType0Callback(getAccount().id()))
				.doOnError(this::onUploadReadFailure)
				.subscribeOn(Schedulers.immediate()).subscribe();
		}

		List<String> unreadIds = getDatabase().getLocalActionStore().listOpItems1(getAccount().id());
		long end = SystemClock.elapsedRealtime();
		Logger.debug(
			"upload %d remote entries as unread in %d sec",
			unreadIds.size(), (end - start) / 1000);
		if (!unreadIds.isEmpty()) {
			api.unmarkItemsRead(unreadIds)
				.doOnNext(getDatabase().getLocalActionStore().clearOpType1Callback(getAccount().id()))
				.doOnError(this::onUploadUnreadFailure)
				.subscribeOn(Schedulers.immediate()).subscribe();
		}
	}

	@Override
	public void sync() {
		try {
			performSync();
		} catch (Exception e) {
			if (e instanceof ApiRequestException) {
				ApiRequestException exception = (ApiRequestException) e;
				if (exception.getErrorCode() == 401 || exception.getErrorCode() == 403) {

					Logger.warn("Expired access token");

				}
			}
			FirebaseCrashlytics.getInstance().recordException(e);

			Logger.error("syncing GrRss account failed " + e);
			MyApp.getEventBus(getContext()).post(new UrlEvent(getContext().getString(R.string.sync_error)));
		}
	}

	@Override
	public Func1<Subscription, Observable<Subscription>> unsubscribeFunction() {
		return this::unsubscribeRx;
	}

	@Override
	public void deleteFolder(final CategoryGroup categoryGroup) {
		Logger.debug("deleteFolder %s", categoryGroup.category.id());

		api.deleteTag(categoryGroup.category.id())
			.doOnNext(this::onDeleteFolderSuccess)
			.doOnError(this::onDeleteFolderFailure)
			.subscribeOn(Schedulers.io()).subscribe();
	}

	@Override
	public void onApiError(ApiRequestException e) {
		if (e.getErrorCode() != 400 && e.getErrorCode() != 401) {
			return;
		}
		ResetEvent event = new ResetEvent();
		MyApp.getEventBus(getContext()).post(event);
		Logger.error("refreshing FreshRss token failed because refresh token is expired");
	}

	@Override
	public void chooseFolder(
		String feedId, String feedTitle, List<String> labels, List<String> labelsAdded, String folderId,
		List<String> foldersAdded, List<String> foldersRemoved) {

		if (!TextUtils.isEmpty(folderId)) {
			labels.add("user/-/label/" + folderId);
		}
		api.editSubscriptionLabels(feedId, labels, labelsAdded)
			.doOnNext(this::onChooseFolderSuccess)
			.doOnError(this::onChooseFolderFailure)
			.subscribeOn(Schedulers.io()).subscribe();
	}

	/**
	 * An empty list returns `Observable.empty()`, which completes without a value and without a
	 * request, so `doOnNext` clear callbacks would not fire.
	 */
	public Observable markEntriesRead(List<String> remoteIds) {
		Logger.debug("make FreshRss server %d entries as READ", remoteIds.size());
		if (remoteIds.isEmpty()) {
			return Observable.empty();
		}
		return api.markItemsRead(remoteIds);
	}

	@Override
	public SyncApi getApi() {
		return api;
	}

	public Observable markEntryStarred(String id) {
		Logger.debug("make FreshRss server entry %s as STARRED", id);
		return api.starItem(id);
	}

	/**
	 * Like `markEntriesRead`, an empty list makes no request.
	 */
	public Observable markEntriesUnread(List<String> remoteIds) {
		Logger.debug("make FreshRss server %d entries as UNREAD", remoteIds.size());
		if (remoteIds.isEmpty()) {
			return Observable.empty();
		}
		return api.unmarkItemsRead(remoteIds);
	}

	public Observable markEntryUnstarred(String id) {
		Logger.debug("make FreshRss server entry %s as UNSTARRED", id);
		return api.unstarItem(id);
	}

	@Override
	public Func1<List<String>, Observable<String[]>> markReadFunction() {
		return this::markEntriesReadOp;
	}

	@Override
	public Func1<String, Observable<String>> starFunction() {
		return this::markEntryStarredOp;
	}

	@Override
	public Func1<List<String>, Observable<String[]>> markUnreadFunction() {
		return this::markEntriesUnreadOp;
	}

	@Override
	public Func1<String, Observable<String>> unstarFunction() {
		return this::markEntryUnstarredOp;
	}

	@Override
	public void renameFolder(CategoryGroup categoryGroup, final String label) {
		String finalLabelName = "user/-/label/" + label;
		Logger.debug("renameFolder %s to %s", categoryGroup.category.id(), finalLabelName);

		api.renameTag(categoryGroup.category.id(), finalLabelName)
			.doOnNext(this::onRenameFolderSuccess)
			.doOnError(this::onRenameFolderFailure)
			.subscribeOn(Schedulers.io()).subscribe();
	}

	@Override
	public void renameSubscription(Subscription subscription, final String newName) {
		Logger.debug("renameSubscription %s to %s", subscription.id(), newName);
		api.renameSubscription(subscription.id(), newName)
			.doOnNext(this::onRenameFeedSuccess)
			.doOnError(this::onRenameFeedFailure)
			.subscribeOn(Schedulers.io()).subscribe();
	}

	@Override
	public Observable<Void> subscribe(String id, String title) {
		return api.addSubscription(id);
	}
}
