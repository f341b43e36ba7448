/*
 * Keeps pending star changes per item in the local_action_starred table. Each row holds the
 * account, the item id and a numeric type, and rows are added and removed through RxJava functions
 * bound to a type. Type 3 rows are added by addStarCallback, listed by listUnstarred and removed
 * by removeStarCallback. Type 4 rows are added by addUnstarCallback, listed by listStarred and
 * removed by removeUnstarCallback.
 */
package allen.town.focus.reader.data.db;

import allen.town.focus.reader.util.ListUtils;
import allen.town.focus_common.util.Logger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.squareup.sqlbrite.BriteDatabase;

import java.util.List;

public class StarredActionStore {

    private BriteDatabase db;
    /**
     * Resolves to "SELECT item_id FROM local_action_starred WHERE account_id == ? AND type == ?".
     */
    private static final String query = new SelectQueryBuilder()
            .select("item_id")
            .from("local_action_starred")
            .whereEquals("account_id", "?")
            .whereEquals("type", "?")
            .build();

    StarredActionStore(BriteDatabase db) {
        this.db = db;
    }

    private rx.functions.Action1<String[]> removeStarredCallback(String accountId, final int type) {
        // The action deletes one row per id for this account and type.
        return itemIds -> removeStarredOpsDelegate(type, accountId, itemIds);
    }

    private List<String> listStarredItems(String accountId, int type) {
        Cursor cursor = db.query(query, accountId, String.valueOf(type));
        List<String> itemIds = ListUtils.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 0 is item_id. The list is empty when nothing of this type is pending.
                itemIds.add(cursor.getString(0));
            }
            cursor.close();
        }
        return itemIds;
    }

    private void insertStarredOp(String accountId, String itemId, int type) {
        Logger.debug("insert local starred op %d for item %s", type, itemId);
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("item_id", itemId);
        values.put("type", type);
        // An insert that clashes with a unique key replaces the existing row instead of failing.
        db.insert("local_action_starred", values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void removeStarredOpsDelegate(int type, String accountId, String[] itemIds) {
        removeStarredOps(type, accountId, itemIds);
    }

    private String addStarredOpReturning(String accountId, int type, String itemId) {
        return addStarredOp(accountId, type, itemId);
    }

    private rx.functions.Func1<String, String> addStarredOpCallback(String accountId, final int type) {
        // Inserts the row and returns the same id, so it fits in a map chain.
        return itemId -> addStarredOpReturning(accountId, type, itemId);
    }

    public rx.functions.Action1<String[]> removeStarCallback(String accountId) {
        return removeStarredCallback(accountId, 3);
    }

    public List<String> listUnstarred(String accountId) {
        return listStarredItems(accountId, 3);
    }

    public rx.functions.Action1<String[]> removeUnstarCallback(String accountId) {
        return removeStarredCallback(accountId, 4);
    }

    public void clearStarredOps(String accountId) {
        // Clears rows of both types for the account.
        db.delete("local_action_starred", "account_id = ?", accountId);
    }

    public List<String> listStarred(String accountId) {
        return listStarredItems(accountId, 4);
    }

    public rx.functions.Func1<String, String> addStarCallback(String accountId) {
        return addStarredOpCallback(accountId, 3);
    }

    public rx.functions.Func1<String, String> addUnstarCallback(String accountId) {
        return addStarredOpCallback(accountId, 4);
    }

    public String addStarredOp(String accountId, int type, String itemId) {
        insertStarredOp(accountId, itemId, type);
        return itemId;
    }

    public void removeStarredOps(int type, String accountId, String[] itemIds) {
        // Issues one delete per id; an empty array deletes nothing.
        for (String itemId : itemIds) {
            Logger.debug("remove local starred op %d for item %s", type, itemId);
            db.delete("local_action_starred",
                    "account_id = ? AND item_id = ? AND type = ?",
                    accountId, itemId, String.valueOf(type));
        }
    }

}
