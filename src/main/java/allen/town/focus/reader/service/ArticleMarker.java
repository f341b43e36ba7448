/*
 * Builds RxJava pipelines that change the read or starred state of one entry or a set of entries
 * in the local database, then push the change through SyncService. Each pipeline writes locally
 * and emits the affected entry ids. It passes each id through a callback from a local store and
 * hands the ids to a SyncService function. After a successful sync it runs the matching clear
 * callback on the result. Errors are logged through errorHandler and then become a null emission,
 * so the subscriber gets null rather than onError. Nothing runs until the returned Observable is
 * subscribed.
 */
package allen.town.focus.reader.service;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.ui.adapter.EntryAdapter;
import allen.town.focus.reader.ui.reading.ReadingGroup;
import allen.town.focus_common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.functions.Action1;

public class ArticleMarker {
	/**
	 * Unlike the read methods, each id emitted by setEntryStarredObservable is synced by its own
	 * starFunction call before toList. The results are then gathered into one String[], which the
	 * raw Observable emits, or null after an error.
	 */
	public static Observable markAsStarred(FeedEntry entry, ReaderDatabase
			database, SyncService syncService) {
		return database.getItemStore().setEntryStarredObservable(entry.accountId(), entry
				.id(), true)
				.map(database.getStarredStore().addStarCallback(entry.accountId
						()))
				.flatMap(syncService.starFunction())
				.toList()
				.flatMap(strings -> Observable.just(strings.toArray(new String[0])))
				.doOnNext(database.getStarredStore().removeStarCallback(entry.accountId
						()))
				.doOnError(errorHandler(syncService, MyApp.getInstance().getString(R
						.string.mark_as_starred_error), entry.id()))
				.onErrorReturn(throwable -> null);
	}

	/**
	 * Here toList comes before the sync. All ids from markEntryUnreadObservable go to
	 * markUnreadFunction as one list in a single call, and the clear callback then receives that
	 * call's result.
	 */
	public static Observable<String[]> markAsUnread(FeedEntry entry, ReaderDatabase
			database, SyncService syncService) {
		return database.getItemStore().markEntryUnreadObservable(entry.accountId(), entry.id
				())
				.map(database.getLocalActionStore().addOpType1Callback(entry
						.accountId()))
				.toList()
				.flatMap(syncService.markUnreadFunction())
				.doOnNext(database.getLocalActionStore().clearOpType1Callback(entry
						.accountId()))
				.doOnError(errorHandler(syncService, MyApp.getInstance().getString(R
						.string.mark_as_unread_error), entry.id()))
				.onErrorReturn(throwable -> null);
	}

	/**
	 * Builds a Category from folderResId and the account id, with "" as its last two values.
	 * markCategorySearchRead is called with "" and false as its other arguments, and the ids it
	 * emits are synced as one list per emission.
	 */
	public static Observable<String[]> markFolderAsRead(Account account,
	                                              ReaderDatabase database,
	                                              String folderResId,
	                                              SyncService syncService) {
		// The inner flatMap unrolls each emitted collection of ids and passes them one by one
		// through addOpType0Callback. It then regathers them with toList, so markReadFunction gets
		// one list per store emission; the same shape recurs in the bulk methods below.
		return database
				.getItemStore()
				.markCategorySearchRead(Category.from(folderResId, account.id(), "", ""), "", false)
				.flatMap(view -> Observable.from(view)
						.map(database.getLocalActionStore().addOpType0Callback
								(account.id())).toList())
				.flatMap(syncService.markReadFunction())
				.doOnNext(database.getLocalActionStore().clearOpType0Callback(account.id
						()))
				.doOnError(errorHandler(syncService, MyApp.getInstance().getString(R
						.string
						.mark_all_reading_group_as_read_error), account.id()))
				.onErrorReturn(throwable -> null);
	}

	/**
	 * Mirrors markAsStarred with false and the unstar callbacks and function. Each id again gets
	 * its own unstarFunction call before the results are collected into a String[].
	 */
	public static Observable markAsUnstarred(FeedEntry entry, ReaderDatabase
			database, SyncService syncService) {
		return database.getItemStore().setEntryStarredObservable(entry.accountId(),
				entry.id(), false)
				.map(database.getStarredStore().addUnstarCallback(entry
						.accountId()))
				.flatMap(syncService.unstarFunction())
				.toList()
				.flatMap(strings -> Observable.just(strings.toArray(new String[0])))
				.doOnNext(database.getStarredStore().removeUnstarCallback(entry
						.accountId()))
				.doOnError(errorHandler(syncService, MyApp.getInstance().getString(R
						.string.mark_as_un_starred_error), entry.id()))
				.onErrorReturn(throwable -> null);
	}

	/**
	 * Takes the ids from the adapter's item list instead of a store query. The create block runs
	 * on subscription, on the subscribing thread, and writes the read state before the sync steps
	 * start.
	 */
	public static Observable<String[]> markBeforeAsRead(ReadingGroup group,
	                                              List<EntryAdapter.Item>
			                                              items,
	                                              FeedEntry entry,
	                                              ReaderDatabase database,
	                                              Account account,
	                                              SyncService syncService) {
		return Observable.<List<String>>create(subscriber -> {
			ArrayList<String> ids = new ArrayList<>();
			// collect unread entries listed before the given one
			for (EntryAdapter.Item item : items) {
				// Items without an entry are skipped, and the loop stops at the item whose entry
				// id matches. If the entry is absent, every unread entry in the list is taken. For
				// A(unread), B(read), C(unread), entry, D(unread) the ids are [A, C].
				if (item.entry == null) continue;
				if (entry.id().equals(item.entry.id())) break;
				if (item.entry.unread()) ids.add(item.entry.id());
			}
			// An empty id list skips the database write but is still emitted, so the sync step
			// receives an empty list.
			if (ids.size() > 0) {
				Logger.info("mark %d as read", ids.size());
				database.getItemStore().setEntriesUnreadState(account.id(), ids,
						false);
			}

			subscriber.onNext(ids);
			subscriber.onCompleted();
		}).flatMap(view -> Observable.from(view)
				.map(database.getLocalActionStore().addOpType0Callback(account.id
						())).toList())
				.flatMap(syncService.markReadFunction())
				.doOnNext(database.getLocalActionStore().clearOpType0Callback(account.id
						()))
				.doOnError(errorHandler(syncService, MyApp.getInstance().getString(R
						.string
						.mark_before_as_read_error), entry.id(), group.toString
						()))
				.onErrorReturn(throwable -> null);
	}

	public static Observable<String[]> markNewerAsRead(ReadingGroup group,
	                                             FeedEntry entry,
	                                             ReaderDatabase database,
	                                             Account account,
	                                             SyncService
			                                             syncService) {
		// What counts as newer is decided by ReadingGroup.markNewerRead, not here. markOlderAsRead and
		// markReadingGroupAsRead differ only in the group query and the message.
		return group.markNewerRead(database, account, entry)
				.flatMap(view -> Observable.from(view)
						.map(database.getLocalActionStore().addOpType0Callback
								(account.id())).toList())
				.flatMap(syncService.markReadFunction())
				.doOnNext(database.getLocalActionStore().clearOpType0Callback(account.id
						()))
				.doOnError(errorHandler(syncService, MyApp.getInstance().getString(R
						.string.mark_newer_as_read_error), entry.id(), group
						.toString()))
				.onErrorReturn(throwable -> null);
	}

	public static Observable<String[]> markOlderAsRead(ReadingGroup group,
	                                             FeedEntry entry,
	                                             ReaderDatabase database,
	                                             Account account,
	                                             SyncService
			                                             syncService) {
		return group.markOlderRead(database, account, entry)
				.flatMap(view -> Observable.from(view)
						.map(database.getLocalActionStore().addOpType0Callback
								(account.id())).toList())
				.flatMap(syncService.markReadFunction())
				.doOnNext(database.getLocalActionStore().clearOpType0Callback(account.id
						()))
				.doOnError(errorHandler(syncService, MyApp.getInstance().getString(R
						.string.mark_older_as_read_error), entry.id(), group
						.toString()))
				.onErrorReturn(throwable -> null);
	}

	/**
	 * Binds the message and its format arguments now and returns an Action1 for doOnError that
	 * only logs. The onErrorReturn placed after it is what turns the error into null.
	 */
	private static Action1<Throwable> errorHandler(SyncService syncService, final
	String
			                                         msg, Object... args) {
		return throwable -> logError(msg, syncService, throwable, args);
	}

	/**
	 * Logs the throwable with msg formatted from args. An HTTP 401 response also logs an
	 * expired-token warning. Nothing is retried or rethrown here.
	 */
	static void logError(String msg, SyncService syncService, Throwable
			throwable, Object... args) {
		Logger.error(throwable, msg, args);
		if (throwable instanceof HttpException) {
			HttpException http = (HttpException) throwable;
			if (http.code() == 401) {
				Logger.warn("Expired access token");
			}
		}
	}

	public static Observable<String[]> markReadingGroupAsRead(ReadingGroup group,
	                                                    ReaderDatabase
			                                                    database,
	                                                    Account account,
	                                                    SyncService
			                                                    syncService) {
		// Only the group's text goes into the error message, since there is no single entry here.
		return group.markAllRead(database, account)
				.flatMap(view -> Observable.from(view)
						.map(database.getLocalActionStore().addOpType0Callback
								(account.id())).toList())
				.flatMap(syncService.markReadFunction())
				.doOnNext(database.getLocalActionStore().clearOpType0Callback(account.id
						()))
				.doOnError(errorHandler(syncService, MyApp.getInstance().getString(R
						.string
						.mark_all_reading_group_as_read_error), group.toString
						()))
				.onErrorReturn(throwable -> null);

	}

	public static Observable<String[]> markAllAsRead(Account account,
	                                           ReaderDatabase database,
	                                           SyncService syncService) {
		// Passes "" as the second argument to markSearchResultsAsRead. The ids it emits go through
		// the same callback, sync and clear steps as the folder and group methods.
		return database.getItemStore()
				.markSearchResultsAsRead(account.id(), "")
				.flatMap(view -> Observable.from(view)
						.map(database.getLocalActionStore().addOpType0Callback
								(account.id())).toList())
				.flatMap(syncService.markReadFunction())
				.doOnNext(database.getLocalActionStore().clearOpType0Callback(account.id
						()))
				.doOnError(errorHandler(syncService, MyApp.getInstance().getString(R
						.string
						.mark_all_reading_group_as_read_error), account.id()))
				.onErrorReturn(throwable -> null);

	}

	/**
	 * Marks the account's unread entries published before olderThan (ms, as a string) as read.
	 */
	public static Observable<String[]> markReadBefore(Account account,
	                                                 ReaderDatabase database,
	                                                 String olderThan,
	                                                 SyncService syncService) {
		return database.getItemStore()
				.markOlderUnreadSearchAsRead(account.id(), olderThan, "")
				.flatMap(view -> Observable.from(view)
						.map(database.getLocalActionStore().addOpType0Callback
								(account.id())).toList())
				.flatMap(syncService.markReadFunction())
				.doOnNext(database.getLocalActionStore().clearOpType0Callback(account.id
						()))
				.doOnError(errorHandler(syncService, MyApp.getInstance().getString(R
						.string
						.mark_all_reading_group_as_read_error), account.id()))
				.onErrorReturn(throwable -> null);
	}

	public static Observable<String[]> markDuplicatesAsRead(ReaderDatabase database,
	                                                  Account account,
	                                                  SyncService syncService,
	                                                  List<String> entryIds) {
		// Only the ids in entryIds are given to markDuplicateIdsAsRead. The error message gets no
		// format arguments.
		return database.getItemStore().markDuplicateIdsAsRead(account.id(),
				entryIds)
				.flatMap(view -> Observable.from(view)
						.map(database.getLocalActionStore().addOpType0Callback
								(account.id())).toList())
				.flatMap(syncService.markReadFunction())
				.doOnNext(database.getLocalActionStore().clearOpType0Callback(account.id
						()))
				.doOnError(errorHandler(syncService, MyApp.getInstance().getString(R
						.string
						.mark_all_duplicate_as_read_error)))
				.onErrorReturn(throwable -> null);
	}

	public static Observable<String[]> markAsRead(FeedEntry entry, ReaderDatabase
			database, SyncService syncService, boolean onOpen) {
		// Prefs decides from onOpen whether this call marks anything. If it says no, nothing is
		// written locally or synced, and the caller gets Observable.just(null) instead.
		if (!Prefs.isMarkReadOnOpen(onOpen, syncService.getContext())) {
			Logger.info("not mark as read");
			return Observable.just(null);
		}
		// The single entry's ids are gathered with toList, so markReadFunction receives one list,
		// as in the bulk methods.
		return database.getItemStore().markEntryAsReadObservable(entry.accountId(), entry.id
				())
				.map(database.getLocalActionStore().addOpType0Callback(entry
						.accountId()))
				.toList()
				.flatMap(syncService.markReadFunction())
				.doOnNext(database.getLocalActionStore().clearOpType0Callback(entry
						.accountId()))
				.doOnError(errorHandler(syncService, MyApp.getInstance().getString(R
						.string.mark_as_read_error), entry.id()))
				.onErrorReturn(throwable -> null);
	}
}
