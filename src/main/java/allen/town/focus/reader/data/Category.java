/*
 * Account folder or label record. Static factories build instances from explicit values or from a
 * database cursor row, and toContentValues turns an instance back into a storable row.
 */
package allen.town.focus.reader.data;

import allen.town.focus.reader.data.db.ReaderDatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

@AutoGson
public abstract class Category implements Parcelable, Serializable {

    /**
     * Shortest form: unread is 0, there is no sort id, and the category is not expanded.
     */
    public static Category from(
            String id,
            String accountId,
            String label,
            String catSubId
    ) {
        return from(id, accountId, label, 0, null, false, catSubId);
    }

    public static Category from(
            String id,
            String accountId,
            String label,
            String sortId,
            String catSubId
    ) {
        return from(id, accountId, label, 0, sortId, false, catSubId);
    }

    /**
     * Every factory ends here. The values are handed to the AutoParcel_Category constructor in a
     * different order, with catSubId before expanded and sortId last.
     */
    public static Category from(
            String id,
            String accountId,
            String label,
            int unread,
            String sortId,
            boolean expanded,
            String catSubId) {
        return new AutoParcel_Category(id, accountId, label, unread, catSubId, expanded, sortId);
    }

    /**
     * A cursor row carries no sort id or sub id, so sortid() is null and getCatSubId() is "".
     * unread falls back to 0.
     */
    public static Category from(Cursor cursor) {
        return Category.from(
                ReaderDatabase.getString(cursor, "id"),
                ReaderDatabase.getString(cursor, "account_id"),
                ReaderDatabase.getString(cursor, "label"),
                ReaderDatabase.getIntOrDefault(cursor, "unread", 0),
                null,
                ReaderDatabase.getBoolean(cursor, "expanded"), "");
    }

    public abstract String id();

    public abstract String accountId();

    public abstract String label();

    public abstract int unread();

    public abstract String sortid();

    public abstract boolean expanded();

    public abstract String getCatSubId();

    /**
     * Only id, account, label, sync marker and sort id are written; unread and expanded are not
     * stored. lastSyncId is stored as its decimal string. The sortId argument is used only when
     * this category's own sortid is null or empty.
     */
    public ContentValues toContentValues(long lastSyncId, String sortId) {
        final ContentValues values = new ContentValues();
        values.put("id", id());
        values.put("account_id", accountId());
        values.put("label", label());
        values.put("last_sync", lastSyncId + "");
        if (TextUtils.isEmpty(sortid())) {
            values.put("sort_id", sortId);
        } else {
            values.put("sort_id", sortid());
        }
        return values;
    }
}
