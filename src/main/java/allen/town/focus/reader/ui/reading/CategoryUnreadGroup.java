/*
 * Represents the unread entries of one category, titled with the unread string plus the category
 * label. Marking uses the same category-scoped store calls as CategoryGroup and CategoryAllGroup.
 * Paging goes through queryCategoryEntries with the search query. The category is parcelled after
 * the base fields and restored in the same order by the private constructor.
 */
package allen.town.focus.reader.ui.reading;

import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus_common.util.Logger;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import rx.Observable;

public class CategoryUnreadGroup extends ReadingGroup {

    private static final long serialVersionUID = -1782074074526850735L;
    /**
     * Required by every store call and by the display title and the key.
     */
    private final Category category;

    public CategoryUnreadGroup(Context context, Category category, long unreadCount) {
        super(context.getString(R.string.unread), unreadCount);
        this.category = category;
    }

    @Override
    public Observable<List<String>> markAllRead(ReaderDatabase db, Account account) {
        Logger.debug("Marking all entries as read in category %s", category.id());
        // The account parameter is unused; the category and the search query alone scope what is
        // marked.
        return db.getItemStore().markCategorySearchRead(category, getSearchQuery(), false);
    }

    @Override
    public Observable<List<String>> markNewerRead(ReaderDatabase db, Account account, FeedEntry entry) {
        Logger.debug("Marking newer entries as read in category %s", category.id());
        return db.getItemStore().markCategoryNewerSearchRead(category, entry, getSearchQuery(), false);
    }

    @Override
    public Observable<List<String>> markOlderRead(ReaderDatabase db, Account account, FeedEntry entry) {
        Logger.debug("Marking older entries as read in category %s", category.id());
        return db.getItemStore().markCategoryOlderSearchRead(category, entry, getSearchQuery(), false);
    }

    @Override
    public String getDisplayTitle() {
        // For a title "U" and a label "Tech" this returns "U - Tech".
        return getTitle() + " - " + category.label();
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
    public Observable<List<FeedEntry>> queryEntries(ReaderDatabase db, Account account, int skip, int limit, boolean ignoreHidden, long sinceTime, ReadingOrder order, boolean onlyNotStarred) {
        // The false sits where CategoryAllGroup passes true and CategoryGroup forwards
        // ignoreHidden. That is the only difference from CategoryAllGroup's page query; sinceTime,
        // order, search and onlyNotStarred are forwarded the same way.
        return db.getItemStore().queryCategoryEntries(category, skip, limit, false, sinceTime, order, getSearchQuery(), onlyNotStarred, false);
    }

    @Override
    public String getKey() {
        // Same key as the other views of this category.
        return category.id();
    }

    @Override
    public String getStorageKey() {
        return getKey();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended after the base fields, in the order the Parcel constructor expects.
        dest.writeParcelable(category, 0);
    }

    private CategoryUnreadGroup(Parcel in) {
        super(in);
        // Read only after super(in) has consumed the base fields.
        category = in.readParcelable(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<CategoryUnreadGroup> CREATOR = new Parcelable.Creator<CategoryUnreadGroup>() {
        @Override
        public CategoryUnreadGroup createFromParcel(Parcel source) {
            return new CategoryUnreadGroup(source);
        }

        @Override
        public CategoryUnreadGroup[] newArray(int size) {
            return new CategoryUnreadGroup[size];
        }
    };
}
