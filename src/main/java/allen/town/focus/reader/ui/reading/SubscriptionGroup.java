/*
 * Presents one feed subscription as a reading group. The title and unread count come from the
 * subscription, and every query or mark-as-read call goes to the database item store with this
 * subscription and the group's current search query. The subscription is also the group's
 * identity: it supplies both keys, and it travels through a Parcel after the base class state.
 * Each store call returns an Observable: the mark methods yield lists of strings and the query
 * yields feed entries.
 */
package allen.town.focus.reader.ui.reading;

import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus_common.util.Logger;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

import rx.Observable;

public class SubscriptionGroup extends ReadingGroup {

	private static final long serialVersionUID = 2542305515839928831L;

	public static final Parcelable.Creator<SubscriptionGroup> CREATOR = new Parcelable.Creator<SubscriptionGroup>() {
		@Override
		public SubscriptionGroup createFromParcel(Parcel in) {
			return new SubscriptionGroup(in);
		}

		@Override
		public SubscriptionGroup[] newArray(int size) {
			return new SubscriptionGroup[size];
		}
	};

	/**
	 * Source of the title, unread count, icon URL, summary and key. It is final, so a group stands
	 * for one subscription for its whole life.
	 */
	public final Subscription subscription;

	public SubscriptionGroup(Subscription subscription) {
		super(subscription.title(), subscription.unread());
		this.subscription = subscription;
	}

	/**
	 * Must read in the order writeToParcel writes: base fields first, then the subscription.
	 * Swapping either side would misread the parcel.
	 */
	private SubscriptionGroup(Parcel in) {
		super(in);
		this.subscription = in.readParcelable(getClass().getClassLoader());
	}

	@Override
	public String getUrl() {
		return subscription.visualUrl();
	}

	@Override
	public Observable<List<String>> markAllRead(ReaderDatabase db, Account account) {
		Logger.debug("Marking all entries as read in subscription %s", subscription.id());
		// The store receives only the subscription and the search query, so the marking is scoped
		// to this feed and narrowed by any active search.
		return db.getItemStore().markSubscriptionSearchRead(subscription, getSearchQuery());
	}

	@Override
	public Observable<List<String>> markNewerRead(ReaderDatabase db,
	                                       Account account, FeedEntry marker) {
		Logger.debug("Marking entries newer than %s in subscription %s", marker.title(), subscription.id());
		// The marker entry is the boundary, and the store decides which entries of this feed count
		// as newer than it.
		return db.getItemStore().markSubscriptionNewerSearchRead(subscription, marker, getSearchQuery());
	}

	@Override
	public Observable<List<String>> markOlderRead(ReaderDatabase db, Account account, FeedEntry marker) {
		Logger.debug("Marking entries older than %s in subscription %s", marker.title(), subscription.id());
		return db.getItemStore().markSubscriptionOlderSearchRead(subscription, marker, getSearchQuery());
	}

	@Override
	public String getSummary() {
		return subscription.website();
	}

	@Override
	public boolean isExpandable() {
		return true;
	}

	@Override
	public boolean isDraggable() {
		return true;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_feed;
	}

	@Override
	public Observable<List<FeedEntry>> queryEntries(ReaderDatabase db, Account account, int limit, int offset, boolean descending, long untilId, ReadingGroup.ReadingOrder readingOrder, boolean filter) {
		return db.getItemStore().querySubscriptionEntries(subscription, limit, offset, descending, untilId, readingOrder, getSearchQuery());
	}

	@Override
	@NonNull
	public String toString() {
		// Combines URL, summary, title, id, hidden flag and subtitle, so two groups over the same
		// subscription print differently once any of that state differs.
		return "SubscriptionGroup_" + getUrl() + getSummary() + getTitle() +subscription.id() + isHidden() + getSubtitle() ;
	}

	@Override
	public String getKey() {
		// The key and the storage key are both the subscription id, so groups are matched and
		// persisted by feed identity rather than by title.
		return subscription.id();
	}

	@Override
	public String getStorageKey() {
		return getKey();
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// Written after the base state to match the read order in the Parcel constructor.
		out.writeParcelable(this.subscription, 0);
	}

	public enum ReadingOrder {
		ALPHABET_ASC,
		UNREAD_ASC,
		UNREAD_DESC,
		UNREAD_ASC_ALPHABET_ASC,
		UNREAD_DESC_ALPHABET_ASC,
		SAME_WITH_WEB,
	}
}
