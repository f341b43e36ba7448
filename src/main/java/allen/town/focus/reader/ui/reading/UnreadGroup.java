/*
 * Presents all unread entries of an account as one reading group, titled from the unread string
 * resource with a count supplied by the caller. It holds no model object. Every query and mark
 * call is scoped by the account (or its id) plus the group's search query. Its parcel form is just
 * the base class state.
 */
package allen.town.focus.reader.ui.reading;

import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus_common.util.Logger;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import rx.Observable;

public class UnreadGroup extends ReadingGroup {

	private static final long serialVersionUID = -4526756740191095553L;

	public static final Parcelable.Creator<UnreadGroup> CREATOR = new Parcelable.Creator<UnreadGroup>() {
		@Override
		public UnreadGroup createFromParcel(Parcel in) {
			return new UnreadGroup(in);
		}

		@Override
		public UnreadGroup[] newArray(int size) {
			return new UnreadGroup[size];
		}
	};

	/**
	 * The title is resolved from resources at construction, so it follows the locale current at
	 * that moment.
	 */
	public UnreadGroup(Context context, long unreadCount) {
		super(context.getString(R.string.unread), unreadCount);
	}

	/**
	 * Nothing beyond the base state is parcelled, so this constructor only delegates.
	 */
	private UnreadGroup(Parcel in) {
		super(in);
	}

	@Override
	public Observable<List<String>> markAllRead(ReaderDatabase db, Account account) {
		Logger.debug("Marking UNREAD entries as read for account %s", account.id());
		// The account id is what limits the marking here, so the account argument must be non-null
		// for this group.
		return db.getItemStore().markSearchResultsAsRead(account.id(), getSearchQuery());
	}

	@Override
	public Observable<List<String>> markNewerRead(ReaderDatabase db, Account account, FeedEntry marker) {
		Logger.debug("Marking UNREAD entries newer than %s as read", marker.title());
		return db.getItemStore().markNewerSearchAsRead(account.id(), marker, getSearchQuery());
	}

	@Override
	public Observable<List<String>> markOlderRead(ReaderDatabase db, Account account, FeedEntry marker) {
		Logger.debug("Marking UNREAD entries older than %s as read", marker.title());
		return db.getItemStore().markOlderSearchAsRead(account.id(), marker, getSearchQuery());
	}

	@Override
	public boolean isMarkable() {
		return true;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_unread;
	}

	@Override
	public Observable<List<FeedEntry>> queryEntries(ReaderDatabase db, Account account, int limit, int offset, boolean descending, long untilId, ReadingGroup.ReadingOrder readingOrder, boolean filter) {
		// The whole account object goes to the store, along with paging, the reading order, the
		// search query and the filter flag.
		return db.getItemStore().queryUnreadEntriesSince(account, limit, offset, untilId, readingOrder, getSearchQuery(), filter);
	}

	@Override
	public String getKey() {
		// The key "ALL" and the storage key "UNREAD" differ. Code that compares keys and code that
		// persists by storage key therefore see different identifiers for this same group.
		return "ALL";
	}

	@Override
	public String getStorageKey() {
		return "UNREAD";
	}
}
