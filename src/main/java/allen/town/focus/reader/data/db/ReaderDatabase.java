/*
 * Owns the app's BriteDatabase, obtained from DatabaseProvider, and builds the stores on it so
 * they all share that one connection. Callers reach the stores through getters. The static cursor
 * helpers read a column by name and fall back to a default when the cursor lacks that column.
 * deleteAccountData calls each store's per-account delete in turn.
 */
package allen.town.focus.reader.data.db;

import allen.town.focus_purchase.DatabaseProvider;
import allen.town.focus_purchase.data.db.PurchaseStore;

import android.content.Context;
import android.database.Cursor;

import com.squareup.sqlbrite.BriteDatabase;

import java.util.Date;

public class ReaderDatabase {

    private BriteDatabase db;
    private EntryExtra entryExtra;
    private TagDao tagStore;
    private CategoryStore categoryStore;
    private AccountStore accountStore;
    private LocalActionStore localActionStore;
    private StarredActionStore starredStore;
    private EntryDao itemStore;
    private SubscriptionDao entryStore;
    private SubscriptionDao subscriptionStore;
    private PurchaseStore purchaseStore;

    public ReaderDatabase(Context context) {
        db = DatabaseProvider.getInstance(context).getBriteDatabase();
        // Turns off sqlbrite's query logging.
        db.setLoggingEnabled(false);

        this.entryExtra = new EntryExtra(db);
        this.accountStore = new AccountStore(db);
        this.categoryStore = new CategoryStore(db);
        // entryStore and subscriptionStore are two SubscriptionDao instances on the same database;
        // getEntryStore returns the first one.
        this.entryStore = new SubscriptionDao(db);
        this.itemStore = new EntryDao(db);
        this.localActionStore = new LocalActionStore(db);
        this.starredStore = new StarredActionStore(db);
        this.subscriptionStore = new SubscriptionDao(db);
        this.purchaseStore = new PurchaseStore(db);
        this.tagStore = new TagDao(db);

    }

    public static boolean getBoolean(Cursor cursor, String column) {
        // True only for a stored 1. A missing column reads as 0 and so gives false, and any other
        // number, such as 2, also gives false.
        return getIntOrDefault(cursor, column, 0) == 1;
    }

    public static Date getDate(Cursor cursor, String column) {
        // Reads the column as epoch milliseconds into a Date.
        return new Date(cursor.getLong(cursor.getColumnIndex(column)));
    }

    public static int getInt(Cursor cursor, String column) {
        return getIntOrDefault(cursor, column, 0);
    }

    public static int getIntOrDefault(Cursor cursor, String column, int defaultValue) {
        int columnIndex = cursor.getColumnIndex(column);
        // getColumnIndex returns -1 when the cursor has no such column, so the default is used
        // instead of reading an invalid index.
        if (columnIndex > -1) {
            return cursor.getInt(columnIndex);
        }
        return defaultValue;
    }

    public static long getLongOrDefault(Cursor cursor, String column, long defaultValue) {
        int columnIndex = cursor.getColumnIndex(column);
        if (columnIndex > -1) {
            return cursor.getLong(columnIndex);
        }
        return defaultValue;
    }

    public static String getString(Cursor cursor, String column) {
        // A missing column yields an empty string, while an SQL NULL in a present column comes
        // back as null from Cursor.getString.
        return getStringOrDefault(cursor, column, "");
    }

    public static String getStringOrDefault(Cursor cursor, String column, String defaultValue) {
        int columnIndex = cursor.getColumnIndex(column);
        if (columnIndex > -1) {
            return cursor.getString(columnIndex);
        }
        return defaultValue;
    }

    public AccountStore getAccountStore() {
        return accountStore;
    }

    public CategoryStore getCategoryStore() {
        return categoryStore;
    }

    public EntryDao getItemStore() {
        return itemStore;
    }

    public EntryExtra getEntryExtra() {
        return entryExtra;
    }

    public LocalActionStore getLocalActionStore() {
        return localActionStore;
    }

    public StarredActionStore getStarredStore() {
        return starredStore;
    }

    public BriteDatabase.Transaction getTransaction() {
        // Each call opens a new transaction. The caller must mark it successful and then end it,
        // as the stores do in try/finally.
        return db.newTransaction();
    }

    public BriteDatabase getDatabase() {
        return db;
    }

    public void deleteAccountData(String accountId) {
        // Runs seven deletes in sequence. This method opens no transaction of its own, so if one
        // fails part way, the earlier deletes stay applied unless the caller wraps the call in a
        // transaction.
        itemStore.deleteEntriesForAccount(accountId);
        entryStore.deleteAccountSubscriptions(accountId);
        categoryStore.deleteCategories(accountId);
        localActionStore.clearOps(accountId);
        accountStore.deleteAccount(accountId);
        starredStore.clearStarredOps(accountId);
        tagStore.deleteTags(accountId);
    }

    public SubscriptionDao getEntryStore() {
        return entryStore;
    }

    public TagDao getTagStore() {
        return tagStore;
    }

}
