/*
 * Represents a category as a list row. Its title, unread count and initial expanded state are
 * taken from the Category. It answers category-scoped marking and paging through the item store,
 * using the current search query. It is the only group here that is expandable and draggable. Its
 * toString, built from title and category id, is what ReadingGroup.equals compares, and the
 * category is appended to the parcel after the base fields and read back in the same order.
 */
package allen.town.focus.reader.ui.reading;

import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus_common.util.Logger;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

import rx.Observable;

public class CategoryGroup extends ReadingGroup {

    private static final long serialVersionUID = -7045799916735260922L;
    /**
     * Public and final, and the source of both the key and the toString identity.
     */
    public final Category category;

    public CategoryGroup(Category category) {
        super(category.label(), category.unread());
        this.category = category;
        // expanded lives only in memory: ReadingGroup does not parcel it, so a group rebuilt from
        // a Parcel starts with expanded false.
        this.setExpanded(category.expanded());
    }

    @Override
    public Observable<List<String>> markAllRead(ReaderDatabase db, Account account) {
        Logger.debug("Marking all entries as read in category %s", category.id());
        // The account argument is unused here; the category and search query alone scope the
        // change.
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
    public boolean isExpandable() {
        return true;
    }

    @Override
    public boolean isMarkable() {
        return true;
    }

    @Override
    public boolean isDraggable() {
        return true;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_collection;
    }

    @Override
    public Observable<List<FeedEntry>> queryEntries(ReaderDatabase db, Account account, int skip, int limit, boolean ignoreHidden, long sinceTime, ReadingOrder order, boolean onlyNotStarred) {
        // Unlike CategoryAllGroup and CategoryUnreadGroup, which fix that argument, this forwards
        // the caller's ignoreHidden, along with sinceTime and onlyNotStarred.
        return db.getItemStore().queryCategoryEntries(category, skip, limit, ignoreHidden, sinceTime, order, getSearchQuery(), onlyNotStarred, false);
    }

    @NonNull
    @Override
    public String toString() {
        // ReadingGroup.equals compares these strings. Two separate CategoryGroups with title
        // "News" and id "c1" both give "CategoryGroup_Newsc1", so they are equal.
        return "CategoryGroup_" + getTitle() + category.id();
    }

    @Override
    public String getKey() {
        return category.id();
    }

    @Override
    public String getStorageKey() {
        return getKey();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields; the Parcel constructor reads it in this same position.
        dest.writeParcelable(category, 0);
    }

    private CategoryGroup(Parcel in) {
        super(in);
        category = in.readParcelable(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<CategoryGroup> CREATOR = new Parcelable.Creator<CategoryGroup>() {
        @Override
        public CategoryGroup createFromParcel(Parcel source) {
            return new CategoryGroup(source);
        }

        @Override
        public CategoryGroup[] newArray(int size) {
            return new CategoryGroup[size];
        }
    };
}
