/*
 * Represents the account's recently read entries, paged through queryReadEntries with the search
 * query. It is neither refreshable, readable nor markable. Its key "ALL" matches the account-wide
 * groups, while its storage key is "RECENTLY".
 */
package allen.town.focus.reader.ui.reading;

import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.db.ReaderDatabase;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import rx.Observable;

public class RecentlyReadGroup extends ReadingGroup {
    private static final long serialVersionUID = 7427490093140166478L;

    public RecentlyReadGroup(Context context, long unreadCount) {
        super(context.getString(R.string.recently_read), unreadCount);
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public boolean isReadable() {
        return false;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_recently_read;
    }

    @Override
    public Observable<List<FeedEntry>> queryEntries(ReaderDatabase db, Account account, int skip, int limit, boolean ignoreHidden, long sinceTime, ReadingOrder order, boolean onlyNotStarred) {
        // Only skip, limit, order and the search query reach the store; ignoreHidden, sinceTime
        // and onlyNotStarred are dropped.
        return db.getItemStore().queryReadEntries(account, skip, limit, order, getSearchQuery());
    }

    @Override
    public String getKey() {
        return "ALL";
    }

    @Override
    public String getStorageKey() {
        // Differs from getKey, so anything keyed by storage key treats this group separately from
        // AllGroup.
        return "RECENTLY";
    }

    /**
     * Restores the base fields only; no fields of its own are parcelled.
     */
    private RecentlyReadGroup(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<RecentlyReadGroup> CREATOR = new Parcelable.Creator<RecentlyReadGroup>() {
        @Override
        public RecentlyReadGroup createFromParcel(Parcel source) {
            return new RecentlyReadGroup(source);
        }

        @Override
        public RecentlyReadGroup[] newArray(int size) {
            return new RecentlyReadGroup[size];
        }
    };
}
