/*
 * Feed subscription model. builder(id, accountId) and builder(subscription) create
 * AutoParcel_Subscription builders. from(Cursor) rebuilds a subscription from a database row,
 * including its folder ids, and toContentValues writes the storable columns back. Identity is the
 * id alone, because equals compares only id().
 */
package allen.town.focus.reader.data;

import allen.town.focus.reader.data.db.ReaderDatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@AutoGson
public abstract class Subscription implements Parcelable, Serializable {

    private static final long serialVersionUID = -9177761915479013572L;

    /**
     * Presets categories to an empty list and sets id and accountId, so three of the five required
     * properties are filled. Only title and unread are still needed before build().
     */
    public static Builder builder(String id, String accountId) {
        return new AutoParcel_Subscription.Builder().categories(Collections.emptyList()).id(id).accountId(accountId);
    }

    public static Builder builder(Subscription subscription) {
        return new AutoParcel_Subscription.Builder(subscription);
    }

    /**
     * folder_ids holds comma-separated category ids. For example, "a,b" gives two Category
     * placeholders with only the id filled, and "" gives an empty list. The row has no sort id, so
     * the result's sortid() is null.
     */
    public static Subscription from(Cursor cursor) {
        List<Category> categories = new ArrayList<>();
        String categoriesString = ReaderDatabase.getStringOrDefault(cursor, "folder_ids", "");
        if (!TextUtils.isEmpty(categoriesString)) {
            String[] splitArray = categoriesString.split(",");
            for (String id : splitArray) {
                categories.add(Category.from(id, "", "", ""));
            }
        }
        return Subscription.builder(ReaderDatabase.getString(cursor, "id"), ReaderDatabase.getString(cursor, "account_id"))
                .title(ReaderDatabase.getString(cursor, "title"))
                .website(ReaderDatabase.getString(cursor, "website"))
                .unread(ReaderDatabase.getIntOrDefault(cursor, "unread", 0))
                .feedConfig(FeedConfig.from(cursor))
                .feedUrl(ReaderDatabase.getString(cursor, "feed_url"))
                .feedId(ReaderDatabase.getString(cursor, "feed_id"))
                .categories(categories)
                .visualUrl(ReaderDatabase.getString(cursor, "visual_url"))
                .build();
    }

    public abstract String id();

    public abstract String sortid();

    public abstract String accountId();

    public abstract FeedConfig feedConfig();

    public abstract String feedUrl();

    public abstract String feedId();

    public abstract String title();

    public abstract String website();

    public abstract List<Category> categories();

    public abstract int unread();

    public abstract String visualUrl();

    /**
     * website() turns null into "", so the website column is never null here. The given sortId is
     * used only when sortid() is null or empty. Categories, unread and feedConfig are not written.
     */
    public ContentValues toContentValues(String sortId) {
        final ContentValues values = new ContentValues();
        values.put("id", id());
        values.put("account_id", accountId());
        values.put("title", title());
        values.put("website", website());
        values.put("visual_url", visualUrl());
        values.put("feed_url", feedUrl());
        values.put("feed_id", feedId());
        if (TextUtils.isEmpty(sortid())) {
            values.put("sort_id", sortId);
        } else {
            values.put("sort_id", sortid());
        }
        return values;
    }

    @Override
    public String toString() {
        // Example: id "feed/1" with account "acc" yields "feed/1 (account=acc)".
        return String.format("%s (account=%s)", id(), accountId());
    }

    /**
     * Two subscriptions are equal when their ids match, whatever their account, title or other
     * fields differ. Any Subscription subclass can compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Subscription) {
            return id().equals(((Subscription) obj).id());
        }
        return false;
    }

    /**
     * Setter contract implemented by AutoParcel_Subscription.Builder, in which id, accountId,
     * title, categories and unread must be set before build().
     */
    @Keep
    abstract static public class Builder {

        abstract public Builder id(String v);

        abstract public Builder sortId(String v);

        abstract public Builder accountId(String v);

        abstract public Builder feedConfig(FeedConfig v);

        abstract public Builder feedUrl(String v);

        abstract public Builder feedId(String v);

        abstract public Builder title(String v);

        abstract public Builder website(String v);

        abstract public Builder categories(List<Category> v);

        abstract public Builder unread(int v);

        abstract public Builder visualUrl(String v);

        abstract public Subscription build();
    }
}
