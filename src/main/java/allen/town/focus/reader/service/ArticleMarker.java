package allen.town.focus.reader.service;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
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

/**
 * Static helpers that change read, unread or starred state for one account. Each builds a chain
 * from a local store update, the account's pending-action store and the matching SyncService sync.
 * Every failure goes to errorHandler, which only logs.
 */
public class ArticleMarker {
	public static Observable markAsStarred(FeedEntry entry, ReaderDatabase
			database, SyncService syncService) {
		// The true flag is the only difference from markAsUnstarred, which passes false and uses
		// the unstarred pending store and sync.
		return database.getItemStore().markStarred(entry.accountId(), entry
				.id(), true)
				.x(database.getStarredStore().getPendingStarred(entry.accountId
						()))
				.q(syncService.starredSync())
				.R()
				.q(strings -> Observable.u(strings.toArray(new String[0])))
				.k(database.getStarredStore().onStarredChanged(entry.accountId
						()))
				.j(errorHandler(syncService, MyApp.getInstance().getString(R
						.string.mark_as_starred_error), entry.id()))
				.E(throwable -> null);
	}

	public static Observable<String[]> markAsUnread(FeedEntry entry, ReaderDatabase
			database, SyncService syncService) {
		return database.getItemStore().markUnread(entry.accountId(), entry.id
				())
				.x(database.getLocalActionStore().getPendingUnread(entry
						.accountId()))
				.R()
				.q(syncService.unreadSync())
				.k(database.getLocalActionStore().onUnreadChanged(entry
						.accountId()))
				.j(errorHandler(syncService, MyApp.getInstance().getString(R
						.string.mark_as_unread_error), entry.id()))
				.E(throwable -> null);
	}

	public static Observable<String[]> markFolderAsRead(Account account,
	                                              ReaderDatabase database,
	                                              String folderResId,
	                                              SyncService syncService) {
		return database
				.getItemStore()
				.markFolderRead(account.id(), folderResId, "")
				.q(view -> Observable.r((List) view)
						.x(database.getLocalActionStore().getPendingRead
								(account.id())).R())
				.q(syncService.readSync())
				.k(database.getLocalActionStore().onReadChanged(account.id
						()))
				.j(errorHandler(syncService, MyApp.getInstance().getString(R
						.string
						.mark_all_reading_group_as_read_error), account.id()))
				.E(throwable -> null);
	}

	/**
	 * Mirror of markAsStarred with false. Keep the pending store, sync and change signal on the
	 * unstarred side, or the two states get mixed.
	 */
	public static Observable markAsUnstarred(FeedEntry entry, ReaderDatabase
			database, SyncService syncService) {
		return database.getItemStore().markStarred(entry.accountId(),
				entry.id(), false)
				.x(database.getStarredStore().getPendingUnstarred(entry
						.accountId()))
				.q(syncService.unstarredSync())
				.R()
				.q(strings -> Observable.u(strings.toArray(new String[0])))
				.k(database.getStarredStore().onUnstarredChanged(entry
						.accountId()))
				.j(errorHandler(syncService, MyApp.getInstance().getString(R
						.string.mark_as_un_starred_error), entry.id()))
				.E(throwable -> null);
	}

	public static Observable<String[]> markBeforeAsRead(ReadingGroup group,
	                                              List<EntryAdapter.Item>
			                                              items,
	                                              FeedEntry entry,
	                                              ReaderDatabase database,
	                                              Account account,
	                                              SyncService syncService) {
		// The ids come from the adapter's items as shown, not from a database query. Items after
		// the given entry are never touched.
		return Observable.i(subscriber -> {
			ArrayList<String> ids = new ArrayList<>();
			// collect unread entries listed before the given one
			for (EntryAdapter.Item item : items) {
				// Items without an entry are skipped and do not end the scan.
				if (item.entry == null) continue;
				// Stops at the first item with the same id. Example: items [A unread, B read, C
				// unread, entry, D unread] give ids [A, C]. If the entry is not in items at all,
				// every unread item is collected.
				if (entry.id().equals(item.entry.id())) break;
				if (item.entry.unread()) ids.add(item.entry.id());
			}
			// The store write is skipped when nothing is unread. The empty list is still emitted
			// below, so the rest of the chain runs.
			if (ids.size() > 0) {
				Logger.info("mark %d as read", ids.size());
				database.getItemStore().markEntriesRead(account.id(), ids,
						false);
			}

			subscriber.onNext(ids);
			subscriber.onCompleted();
		}).q(view -> Observable.r((List) view)
				.x(database.getLocalActionStore().getPendingRead(account.id
						())).R())
				.q(syncService.readSync())
				.k(database.getLocalActionStore().onReadChanged(account.id
						()))
				.j(errorHandler(syncService, MyApp.getInstance().getString(R
						.string
						.mark_before_as_read_error), entry.id(), group.toString
						()))
				.E(throwable -> null);
	}

	public static Observable<String[]> markNewerAsRead(ReadingGroup group,
	                                             FeedEntry entry,
	                                             ReaderDatabase database,
	                                             Account account,
	                                             SyncService
			                                             syncService) {
		// What counts as newer is decided by ReadingGroup.getNewer, not here. markOlderAsRead and
		// markReadingGroupAsRead differ only in the group query and the message.
		return group.getNewer(database, account, entry)
				.q(view -> Observable.r((List) view)
						.x(database.getLocalActionStore().getPendingRead
								(account.id())).R())
				.q(syncService.readSync())
				.k(database.getLocalActionStore().onReadChanged(account.id
						()))
				.j(errorHandler(syncService, MyApp.getInstance().getString(R
						.string.mark_newer_as_read_error), entry.id(), group
						.toString()))
				.E(throwable -> null);
	}

	public static Observable<String[]> markOlderAsRead(ReadingGroup group,
	                                             FeedEntry entry,
	                                             ReaderDatabase database,
	                                             Account account,
	                                             SyncService
			                                             syncService) {
		return group.getOlder(database, account, entry)
				.q(view -> Observable.r((List) view)
						.x(database.getLocalActionStore().getPendingRead
								(account.id())).R())
				.q(syncService.readSync())
				.k(database.getLocalActionStore().onReadChanged(account.id
						()))
				.j(errorHandler(syncService, MyApp.getInstance().getString(R
						.string.mark_older_as_read_error), entry.id(), group
						.toString()))
				.E(throwable -> null);
	}

	/**
	 * args are passed to Logger.error along with msg. markDuplicatesAsRead passes none, so its
	 * message must take no arguments.
	 */
	private static Action1<Throwable> errorHandler(SyncService syncService, final
	String
			                                         msg, Object... args) {
		return throwable -> logError(msg, syncService, throwable, args);
	}

	/**
	 * Only logs. A 401 adds an expired-token warning, but no re-authentication or retry happens
	 * here.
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
		return group.getAll(database, account)
				.q(view -> Observable.r((List) view)
						.x(database.getLocalActionStore().getPendingRead
								(account.id())).R())
				.q(syncService.readSync())
				.k(database.getLocalActionStore().onReadChanged(account.id
						()))
				.j(errorHandler(syncService, MyApp.getInstance().getString(R
						.string
						.mark_all_reading_group_as_read_error), group.toString
						()))
				.E(throwable -> null);

	}

	public static Observable<String[]> markAllAsRead(Account account,
	                                           ReaderDatabase database,
	                                           SyncService syncService) {
		return database.getItemStore()
				.markAllRead(account.id(), "")
				.q(view -> Observable.r((List) view)
						.x(database.getLocalActionStore().getPendingRead
								(account.id())).R())
				.q(syncService.readSync())
				.k(database.getLocalActionStore().onReadChanged(account.id
						()))
				.j(errorHandler(syncService, MyApp.getInstance().getString(R
						.string
						.mark_all_reading_group_as_read_error), account.id()))
				.E(throwable -> null);

	}

	/**
	 * entryIds come from the caller; duplicate detection is not done here.
	 */
	public static Observable<String[]> markDuplicatesAsRead(ReaderDatabase database,
	                                                  Account account,
	                                                  SyncService syncService,
	                                                  List<String> entryIds) {
		return database.getItemStore().markDuplicatesRead(account.id(),
				entryIds)
				.q(view -> Observable.r((List) view)
						.x(database.getLocalActionStore().getPendingRead
								(account.id())).R())
				.q(syncService.readSync())
				.k(database.getLocalActionStore().onReadChanged(account.id
						()))
				.j(errorHandler(syncService, MyApp.getInstance().getString(R
						.string
						.mark_all_duplicate_as_read_error)))
				.E(throwable -> null);
	}

	public static Observable<String[]> markAsRead(FeedEntry entry, ReaderDatabase
			database, SyncService syncService, boolean onOpen) {
		// Prefs decides from onOpen whether this call marks anything. If it says no, nothing is
		// written locally or synced, and the caller gets Observable.u(null) instead.
		if (!Prefs.isMarkReadOnOpen(onOpen, syncService.getContext())) {
			Logger.info("not mark as read");
			return Observable.u(null);
		}
		return database.getItemStore().markRead(entry.accountId(), entry.id
				())
				.x(database.getLocalActionStore().getPendingRead(entry
						.accountId()))
				.R()
				.q(syncService.readSync())
				.k(database.getLocalActionStore().onReadChanged(entry
						.accountId()))
				.j(errorHandler(syncService, MyApp.getInstance().getString(R
						.string.mark_as_read_error), entry.id()))
				.E(throwable -> null);
	}
}
