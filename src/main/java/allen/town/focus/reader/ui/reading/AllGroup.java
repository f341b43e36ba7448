/*
 * Represents the account-wide group that covers every entry. It sends read-marking and paging
 * requests to the database item store, along with the group's current search query. Each mark
 * method logs, then returns the store's Observable of strings as is. Queries drop the ignoreHidden
 * and sinceTime arguments. Its key "ALL" is shared with other account-wide groups, and here the
 * storage key is that same key; only the base fields are parcelled.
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

public class AllGroup extends ReadingGroup {
    private static final long serialVersionUID = 5245629512399018708L;

    public AllGroup(Context context, long unreadCount) {
        super(context.getString(R.string.all_group), unreadCount);
    }

    @Override
    public Observable<List<String>> markAllRead(ReaderDatabase db, Account account) {
        Logger.debug("Marking ALL entries as read for account %s", account.id());
        // getSearchQuery yields "" rather than null when no search is set, so the store always
        // receives a non-null query together with the account id.
        return db.getItemStore().markSearchResultsAsRead(account.id(), getSearchQuery());
    }

    @Override
    public Observable<List<String>> markNewerRead(ReaderDatabase db, Account account, FeedEntry entry) {
        Logger.debug("Marking ALL entries newer than %s as read", entry.title());
        // The given entry is only the pivot; which entries count as newer is decided by the store,
        // not here.
        return db.getItemStore().markNewerSearchAsRead(account.id(), entry, getSearchQuery());
    }

    @Override
    public Observable<List<String>> markOlderRead(ReaderDatabase db, Account account, FeedEntry entry) {
        Logger.debug("Marking ALL entries older than %s as read", entry.title());
        return db.getItemStore().markOlderSearchAsRead(account.id(), entry, getSearchQuery());
    }

    @Override
    public boolean isMarkable() {
        return true;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_all_article;
    }

    @Override
    public Observable<List<FeedEntry>> queryEntries(ReaderDatabase db, Account account, int skip, int limit, boolean ignoreHidden, long sinceTime, ReadingOrder order, boolean onlyNotStarred) {
        // ignoreHidden and sinceTime are not forwarded, so for a given skip, limit, order and
        // search the page is the same whatever those two arguments are.
        return db.getItemStore().queryEntriesWithSearch(account, skip, limit, order, getSearchQuery(), onlyNotStarred);
    }

    @Override
    public String getKey() {
        return "ALL";
    }

    @Override
    public String getStorageKey() {
        return getKey();
    }

    /**
     * Restores only the base fields, matching the absence of a writeToParcel override in this
     * class.
     */
    private AllGroup(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AllGroup> CREATOR = new Parcelable.Creator<AllGroup>() {
        @Override
        public AllGroup createFromParcel(Parcel source) {
            return new AllGroup(source);
        }

        @Override
        public AllGroup[] newArray(int size) {
            return new AllGroup[size];
        }
    };
}
