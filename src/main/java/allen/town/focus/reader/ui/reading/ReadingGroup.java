/*
 * Defines the common base for every row in the reading list: categories, subscriptions, special
 * groups, headers and placeholders. It holds a title and an unread count fixed at construction,
 * plus mutable search query, expanded, hidden and subtitle state. Static factories pick the
 * concrete subclass. Capability flags default to a plain, non-markable, refreshable, readable row,
 * and the marking and query methods throw until a subclass overrides them. Parcelling writes the
 * base fields in a fixed order that the Parcel constructor reads back, and subclasses append their
 * own fields after calling super.
 */
package allen.town.focus.reader.ui.reading;

import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus.reader.settings.Prefs;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

import rx.Observable;

/**
 * A ReadingGroup can be any of a category/subscription/special group
 * or a header/placeholder
 */
public abstract class ReadingGroup implements Parcelable, Serializable {

    private static final long serialVersionUID = -3575857126459994357L;

    private final String title;

    private final long unreadCount;

    /**
     * Starts as "", and setSearchQuery turns null or empty input into "", so store calls receive a
     * non-null query.
     */
    private String searchQuery = "";

    /**
     * Not parcelled, so a restored group starts with false.
     */
    private boolean expanded;

    private boolean hidden;

    private String subtitle;

    protected ReadingGroup(String title, long unreadCount) {
        this.title = title;
        this.unreadCount = unreadCount;
    }

    public boolean isHeader() {
        return false;
    }

    public boolean isAllowedByPrefs(Context c) {
        // Both conditions must hold: a markable group is still excluded while the preference is
        // off.
        return isMarkable() && Prefs.isShowArticleGroupBy(c);
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getTitle() {
        return title;
    }

    /**
     * getKey may be shared, as "ALL" is by AllGroup, StarredGroup, RecentlyReadGroup and
     * EmptyGroup. getStorageKey separates StarredGroup as "STARRED" and RecentlyReadGroup as
     * "RECENTLY".
     */
    public abstract String getKey();
    public abstract String getStorageKey();

    public static ReadingGroup newHeader(String text) {
        return new ListHeaderGroup(text);
    }
    public static RecentlyReadGroup newRecentlyRead(Context c, long unreadCount) {
        return new RecentlyReadGroup(c, unreadCount);
    }
    public static ReadingGroup newStarred(Context c, long unreadCount) {
        return new StarredGroup(c, unreadCount);
    }
    public static TodayGroup newToday(Context c, long unreadCount) {
        return new TodayGroup(c, unreadCount);
    }
    public static ReadingGroup newUnread(Context c, long unreadCount) {
        return new UnreadGroup(c, unreadCount);
    }
    public static ReadingGroup newAll(Context c, long unreadCount) {
        return new AllGroup(c, unreadCount);
    }
    public static ReadingGroup newCategoryAll(Context c, Category category, long unreadCount) {
        return new CategoryAllGroup(c, category, unreadCount);
    }
    public static ReadingGroup newCategoryStarred(Context c, Category category, long unreadCount) {
        return new CategoryStarredGroup(c, category, unreadCount);
    }
    public static ReadingGroup newCategoryUnread(Context c, Category category, long unreadCount) {
        return new CategoryUnreadGroup(c, category, unreadCount);
    }

    public static ReadingGroup newEmpty(String title) {
        return new EmptyGroup(title);
    }

    /**
     * isTag picks TagGroup; otherwise a CategoryGroup is built, taking its expanded state from the
     * category.
     */
    public static ReadingGroup newCategory(Category category, boolean isTag) {
        if (isTag) {
            return new TagGroup(category);
        }
        return new CategoryGroup(category);
    }

    public static ReadingGroup newSubscription(Subscription subscription) {
        return new SubscriptionGroup(subscription);
    }

    public String getDescription() {
        return "";
    }

    public String getUrl() { return null; }

    /**
     * Subclasses that support marking override these three methods. Calling one on a group that
     * does not override it throws at call time rather than returning an Observable.
     */
    public Observable<List<String>> markAllRead(ReaderDatabase db, Account account) {
        throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }

    public Observable<List<String>> markNewerRead(ReaderDatabase db, Account account, FeedEntry entry) {
        throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }

    public Observable<List<String>> markOlderRead(ReaderDatabase db, Account account, FeedEntry entry) {
        throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }

    public String getSummary() {
        return "";
    }

    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }

    /**
     * Null and "" are both stored as "", so getSearchQuery never has to tell them apart.
     */
    public void setSearchQuery(String searchQuery) {
        if (TextUtils.isEmpty(searchQuery)) {
            this.searchQuery = "";
            return;
        }
        this.searchQuery = searchQuery;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getDisplayTitle() {
        return getTitle();
    }

    public long getUnreadCount() {
        return unreadCount;
    }

    public boolean isExpandable() {
        return false;
    }

    public boolean isRefreshable() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        // Only reached for objects of the same runtime class. CategoryGroup overrides toString
        // with title and id, so its equality follows those two values.
        return toString().equals(obj.toString());
    }

    public boolean isMarkable() {
        return false;
    }

    public boolean isDraggable() {
        return false;
    }

    public int getIconRes() {
        return 0;
    }

    /**
     * Subclasses choose which arguments to forward; several drop ignoreHidden and sinceTime.
     */
    public Observable<List<FeedEntry>> queryEntries(ReaderDatabase db, Account account, int skip, int limit, boolean ignoreHidden, long sinceTime, ReadingOrder order, boolean onlyNotStarred) {
        throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSearchQuery() {
        // Also covers a value restored by the Parcel constructor through readString.
        if (TextUtils.isEmpty(searchQuery)) {
            return "";
        }
        return searchQuery;
    }

    public boolean isCategory() {
        // Uses instanceof, so subclasses of CategoryGroup also count.
        return this instanceof CategoryGroup;
    }

    public enum ReadingOrder {
        NEWEST_TO_OLDEST,
        OLDEST_TO_NEWST
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the Parcel constructor exactly: title, unreadCount, searchQuery, hidden as 1
        // or 0, then subtitle. expanded is not written, and subclasses append their fields after
        // this call.
        dest.writeString(title);
        dest.writeLong(unreadCount);
        dest.writeString(searchQuery);
        dest.writeInt(hidden ? 1 : 0);
        dest.writeString(subtitle);
    }

    protected ReadingGroup(Parcel in) {
        title = in.readString();
        unreadCount = in.readLong();
        searchQuery = in.readString();
        // Any value other than 1 reads as false.
        hidden = in.readInt() == 1;
        subtitle = in.readString();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isPlaceholder() { return false; }
}
