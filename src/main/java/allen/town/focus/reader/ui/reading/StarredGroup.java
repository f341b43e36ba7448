/*
 * Represents the account's starred entries, paged through queryStarredEntries with the search
 * query and the onlyNotStarred flag. It is markable but neither refreshable nor readable. Its key
 * "ALL" matches the account-wide groups, while its storage key is "STARRED".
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

public class StarredGroup extends ReadingGroup {

    private static final long serialVersionUID = 5780926842936507813L;

    public StarredGroup(Context context, long unreadCount) {
        super(context.getString(R.string.starred_group), unreadCount);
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
    public boolean isMarkable() {
        return true;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_star_outline;
    }

    @Override
    public Observable<List<FeedEntry>> queryEntries(ReaderDatabase db, Account account, int skip, int limit, boolean ignoreHidden, long sinceTime, ReadingOrder order, boolean onlyNotStarred) {
        // ignoreHidden and sinceTime are dropped; onlyNotStarred is forwarded as given.
        return db.getItemStore().queryStarredEntries(account, skip, limit, order, getSearchQuery(), onlyNotStarred);
    }

    @Override
    public String getKey() {
        return "ALL";
    }

    @Override
    public String getStorageKey() {
        // Gives this group a storage key distinct from AllGroup's "ALL", even though getKey
        // returns the same value.
        return "STARRED";
    }

    /**
     * Restores base fields only; nothing else is parcelled for this group.
     */
    private StarredGroup(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<StarredGroup> CREATOR = new Parcelable.Creator<StarredGroup>() {
        @Override
        public StarredGroup createFromParcel(Parcel source) {
            return new StarredGroup(source);
        }

        @Override
        public StarredGroup[] newArray(int size) {
            return new StarredGroup[size];
        }
    };
}
