/*
 * Records pending per-item operations in the local_action table, keyed by account, item id and a
 * numeric type of 0, 1 or 2. Most public methods bind a type and return RxJava functions. With
 * these, callers can add an operation as a map step that passes the item id through, and remove
 * operations with an action that takes the ids already handled. Type 2 serves subscriptions:
 * addUnsubscribeOp writes it with the subscription id as the item, and removeUnsubscribeMarker
 * deletes that one row.
 */
package allen.town.focus.reader.data.db;

import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.util.ListUtils;
import allen.town.focus_common.util.Logger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.squareup.sqlbrite.BriteDatabase;

import java.util.List;

public class LocalActionStore {

    private BriteDatabase db;
    /**
     * Resolves to "SELECT item_id FROM local_action WHERE account_id == ? AND type == ?"; the type
     * is bound as its decimal string.
     */
    private static final String query = new SelectQueryBuilder()
            .select("item_id")
            .from("local_action")
            .whereEquals("account_id", "?")
            .whereEquals("type", "?")
            .build();

    LocalActionStore(BriteDatabase db) {
        this.db = db;
    }

    /**
     * The returned action deletes, for each id in the array, the row with this account and type.
     */
    private rx.functions.Action1<String[]> opCallback(String accountId, final int type) {
        return itemIds -> removeOpsDelegate(type, accountId, itemIds);
    }

    private List<String> queryItemIds(String accountId, int type) {
        Cursor cursor = db.query(query, accountId,
                String.valueOf(type));
        // Column 0 is item_id, the only selected column. The list is empty when nothing of this
        // type is pending.
        List<String> itemIds = ListUtils.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                itemIds.add(cursor.getString(0));
            }
            cursor.close();
        }
        return itemIds;
    }

    private void insertOp(String accountId, String itemId, int type) {
        Logger.debug("insert local op %d for item %s", type, itemId);
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("item_id", itemId);
        values.put("type", type);
        // An insert that clashes with a unique key replaces that row instead of failing.
        db.insert("local_action", values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void removeOpsDelegate(int type, String accountId, String[] itemIds) {
        removeOps(type, accountId, itemIds);
    }

    private void removeUnsubscribeMarker(Subscription subscription) {
        Logger.debug("remove unsubscribe marker for item %s", subscription.id());
        // Removes only the subscription's type-2 row within its account.
        db.delete("local_action",
                "account_id = ? AND item_id = ? AND type = ?",
                subscription.accountId(), subscription.id(),
                String.valueOf(2));
    }

    private String addOpReturning(String accountId, int type, String itemId) {
        return addOp(accountId, type, itemId);
    }

    private rx.functions.Func1<String, String> addOpCallback(String accountId, final int type) {
        // The function inserts the row and returns the same item id, so it can sit inside a map
        // chain.
        return itemId -> addOpReturning(accountId, type, itemId);
    }

    private Subscription addUnsubscribeOpReturning(Subscription subscription) {
        return addUnsubscribeOp(subscription);
    }

    public rx.functions.Action1<String[]> clearOpType0Callback(String accountId) {
        return opCallback(accountId, 0);
    }

    public rx.functions.Action1<String[]> clearOpType2Callback(String accountId) {
        return opCallback(accountId, 2);
    }

    /**
     * listOpItems0, listOpItems1 and listOpItems2 return the ids of pending type 0, 1 and 2
     * operations.
     */
    public List<String> listOpItems0(String accountId) {
        return queryItemIds(accountId, 0);
    }

    public List<String> listOpItems1(String accountId) {
        return queryItemIds(accountId, 1);
    }

    public List<String> listOpItems2(String accountId) {
        return queryItemIds(accountId, 2);
    }

    public void clearOps(String accountId) {
        // Deletes pending operations of every type for the account.
        db.delete("local_action", "account_id = ?", accountId);
    }

    public rx.functions.Func1<String, String> addOpType0Callback(String accountId) {
        return addOpCallback(accountId, 0);
    }

    public rx.functions.Func1<String, String> addOpType1Callback(String accountId) {
        return addOpCallback(accountId, 1);
    }

    public rx.functions.Action1<String[]> clearOpType1Callback(String accountId) {
        return opCallback(accountId, 1);
    }

    public rx.functions.Action1<Subscription> removeUnsubscribeMarkerCallback() {
        return subscription -> removeUnsubscribeMarker(subscription);
    }

    public rx.functions.Func1<Subscription, Subscription> addUnsubscribeOpCallback() {
        return subscription -> addUnsubscribeOpReturning(subscription);
    }

    public String addOp(String accountId, int type, String itemId) {
        insertOp(accountId, itemId, type);
        // Returns itemId unchanged, so the method works as a pass-through step.
        return itemId;
    }

    public Subscription addUnsubscribeOp(Subscription subscription) {
        insertOp(subscription.accountId(), subscription.id(), 2);
        return subscription;
    }

    public void removeOps(int type, String accountId, String[] itemIds) {
        // Issues one delete per id, each matching account, item and type; an empty array deletes
        // nothing.
        for (String itemId : itemIds) {
            Logger.debug("remove local op %d for item %s", type, itemId);
            db.delete("local_action",
                    "account_id = ? AND item_id = ? AND type = ?",
                    accountId, itemId, String.valueOf(type));
        }
    }

}
