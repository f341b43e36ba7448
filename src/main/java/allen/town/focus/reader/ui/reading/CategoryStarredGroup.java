/*
 * Represents the starred entries of one category, titled with the starred-group string plus the
 * category label. It reports itself as markable but neither refreshable nor readable. It pages
 * through queryStarredCategoryEntries with the search query. The category follows the base fields
 * in the parcel and is read back in the same order.
 */
package allen.town.focus.reader.ui.reading;

import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.db.ReaderDatabase;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import rx.Observable;

public class CategoryStarredGroup extends ReadingGroup {

    private static final long serialVersionUID = 793419049012062160L;
    /**
     * Needed by the page query, the display title and the key.
     */
    private final Category category;

    public CategoryStarredGroup(Context context, Category category, long unreadCount) {
        super(context.getString(R.string.starred_group), unreadCount);
        this.category = category;
    }

    @Override
    public String getDisplayTitle() {
        // For a title "S" and a label "Tech" this returns "S - Tech".
        return getTitle() + " - " + category.label();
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
        // skip, limit, order, the search query and onlyNotStarred reach the store; ignoreHidden
        // and sinceTime are dropped.
        return db.getItemStore().queryStarredCategoryEntries(category, skip, limit, order, getSearchQuery(), onlyNotStarred);
    }

    @Override
    public String getKey() {
        // Shares the category id key with the other category views, so the key alone does not tell
        // them apart.
        return category.id();
    }

    @Override
    public String getStorageKey() {
        return getKey();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must come after super.writeToParcel to match the read order in the Parcel constructor.
        dest.writeParcelable(category, 0);
    }

    private CategoryStarredGroup(Parcel in) {
        super(in);
        category = in.readParcelable(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<CategoryStarredGroup> CREATOR = new Parcelable.Creator<CategoryStarredGroup>() {
        @Override
        public CategoryStarredGroup createFromParcel(Parcel source) {
            return new CategoryStarredGroup(source);
        }

        @Override
        public CategoryStarredGroup[] newArray(int size) {
            return new CategoryStarredGroup[size];
        }
    };
}
