/*
 * Wraps a category (tag) as a reading group whose title and unread count come from the category
 * label and unread total. Reading and marking go to the database item store with the category and
 * the group's search query, and the query also forwards the caller's filter flag. The category id
 * serves as both keys. The category is written to the Parcel after the base state, and the Parcel
 * constructor reads it back in the same order.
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

public class TagGroup extends ReadingGroup {

	private static final long serialVersionUID = 4021722959364087727L;

	public static final Parcelable.Creator<TagGroup> CREATOR = new Parcelable.Creator<TagGroup>() {
		@Override
		public TagGroup createFromParcel(Parcel in) {
			return new TagGroup(in);
		}

		@Override
		public TagGroup[] newArray(int size) {
			return new TagGroup[size];
		}
	};

	/**
	 * Final model behind the group's label, unread count and key.
	 */
	public final Category category;

	public TagGroup(Category category) {
		super(category.label(), category.unread());
		this.category = category;
	}

	private TagGroup(Parcel in) {
		super(in);
		// Read after the base state, mirroring writeToParcel; the two orders must stay identical.
		this.category = in.readParcelable(getClass().getClassLoader());
	}

	@Override
	public Observable<List<String>> markAllRead(ReaderDatabase db, Account account) {
		Logger.debug("Marking all entries as read in category %s", category.id());
		// Every mark call passes the category, the search query and a trailing true. The store
		// resolves which entries belong to the category.
		return db.getItemStore().markCategorySearchRead(category, getSearchQuery(), true);
	}

	@Override
	public Observable<List<String>> markNewerRead(ReaderDatabase db, Account account, FeedEntry marker) {
		Logger.debug("Marking newer entries as read in category %s", category.id());
		return db.getItemStore().markCategoryNewerSearchRead(category, marker, getSearchQuery(), true);
	}

	@Override
	public Observable<List<String>> markOlderRead(ReaderDatabase db, Account account, FeedEntry marker) {
		Logger.debug("Marking older entries as read in category %s", category.id());
		return db.getItemStore().markCategoryOlderSearchRead(category, marker, getSearchQuery(), true);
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
	public int getIconRes() {
		return R.drawable.ic_tag;
	}

	@Override
	public Observable<List<FeedEntry>> queryEntries(ReaderDatabase db, Account account, int limit, int offset, boolean descending, long untilId, ReadingGroup.ReadingOrder readingOrder, boolean filter) {
		// Unlike the other calls here, this one forwards the caller's filter flag to the store
		// along with the search query.
		return db.getItemStore().queryCategoryEntries(category, limit, offset, descending, untilId, readingOrder, getSearchQuery(), filter, true);
	}

	@Override
	@NonNull
	public String toString() {
		// Only the title goes into the string, so two tags with the same label print alike.
		return "CategoryGroup_" + getTitle();
	}

	@Override
	public String getKey() {
		// The key and the storage key are both the category id, so renaming a tag does not change
		// its identity.
		return category.id();
	}
	@Override
	public String getStorageKey() {
		return getKey();
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeParcelable(this.category, 0);
	}

}
