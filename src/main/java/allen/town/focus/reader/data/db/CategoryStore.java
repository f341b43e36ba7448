/*
 * Keeps each account's category rows: plain reads, a live query with unread counts ordered by the
 * saved reading order, and transactional writes used by sync. upsertSyncedCategories stamps every
 * synced row with one timestamp and a zero-padded position. It then deletes the account's rows
 * that carry a different stamp, so the table follows the last synced list.
 * insertMissingCategories, updateSortIds and setExpanded change rows without that cleanup.
 */
package allen.town.focus.reader.data.db;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.ui.reading.SubscriptionGroup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.squareup.sqlbrite.BriteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;

public class CategoryStore {

    private BriteDatabase db;

    CategoryStore(BriteDatabase db) {
        this.db = db;
    }

    // Fills the #{order} placeholder with the ORDER BY terms for the saved reading order.
    private String applyReadingOrder(String sql) {
        // Any value not matched below, null included, falls to the last branch, which lists the
        // highest unread count first. Example: UNREAD_DESC_ALPHABET_ASC gives "ORDER BY unread
        // DESC, label COLLATE NOCASE", so the category with the most unread entries comes first
        // and ties are ordered by label, ignoring case.
        SubscriptionGroup.ReadingOrder readingOrder = Prefs.getSubscriptionReadingOrder(MyApp.getInstance(), false);
        String order;
        if (readingOrder == SubscriptionGroup.ReadingOrder.ALPHABET_ASC) {
            order = "label  COLLATE NOCASE";
        } else if (readingOrder == SubscriptionGroup.ReadingOrder.UNREAD_ASC) {
            order = "unread  COLLATE NOCASE";
        } else if (readingOrder == SubscriptionGroup.ReadingOrder.UNREAD_ASC_ALPHABET_ASC) {
            order = "unread , label COLLATE NOCASE";
        } else if (readingOrder == SubscriptionGroup.ReadingOrder.UNREAD_DESC_ALPHABET_ASC) {
            order = "unread DESC, label  COLLATE NOCASE";
        } else if (readingOrder == SubscriptionGroup.ReadingOrder.SAME_WITH_WEB) {
            order = "sort_id COLLATE NOCASE";
        } else {
            order = "unread COLLATE NOCASE DESC";
        }

        // Replaces every occurrence of the placeholder; SQL without the placeholder comes back
        // unchanged.
        return sql.replace("#{order}", order);
    }

    public List<Category> getCategories(Account account) {

        // Returns an empty list when the account has no categories.
        Cursor cursor = db.query("select * from category where account_id=?", account.id());
        List<Category> categories = new ArrayList<>();
        if (cursor != null) {
            // moveToFirst guards the do-while, so an empty cursor adds nothing.
            if (cursor.moveToFirst()) {
                do {
                    categories.add(Category.from(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return categories;

    }

    /**
     * A category's unread count is the number of this account's unread entries whose subscription
     * is linked to that category in subscription_categories. In the showAll branch the inner
     * select computes that count and the outer select adds has_unread, which is 1 when the count
     * is above zero and 0 otherwise. For example, a count of 3 gives has_unread 1.
     */
    public Observable<List<Category>> observeCategories(Account account, boolean showAll) {
        // showAll keeps read categories and flags unread ones; otherwise only categories with unread entries
        String sql = showAll ?
                "SELECT *, CASE WHEN unread > 0 THEN 1 ELSE 0 END AS has_unread" +
                        " FROM ( SELECT *," +
                        "(SELECT COUNT(*) FROM entry AS e WHERE e.account_id = c.account_id AND e.unread = 1 \n" +
                        "  AND e.subscription_id IN (SELECT subscription_id FROM \n" +
                        " subscription_categories AS sc " +
                        " WHERE sc.category_id = c.id AND sc.account_id = c.account_id)) as" +
                        " \n unread" +
                        " FROM category AS c " +
                        " WHERE account_id = ?" +
                        " ) AS subs " +
                        " ORDER BY #{order}"
                :
                "SELECT *, (SELECT COUNT(*) FROM entry AS e WHERE e.account_id = c.account_id AND e.unread = 1\n" +
                        " AND e.subscription_id IN (SELECT subscription_id FROM \n" +
                        " subscription_categories AS sc " +
                        " WHERE sc.category_id = c.id AND sc.account_id = c.account_id)) as unread" +
                        " FROM category AS c " +
                        " WHERE account_id = ? " +
                        " AND unread > 0 " +
                        " ORDER BY #{order}";
        // Re-runs when category, subscription, entry or the folder links change, because the unread
        // count depends on all four.
        return db.createQuery(Arrays.asList("category", "subscription", "entry", "subscription_categories"),
                applyReadingOrder(sql),
                account.id()).flatMap(result -> {
            // Each emission maps the current cursor to a new list and closes the cursor.
            Cursor cursor = result.run();
            List<Category> categories = new ArrayList<>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        categories.add(Category.from(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return Observable.just(categories);
        });
    }

    public ArrayList<Category> getCategoriesForSubscription(Account account, String subscriptionId) {

        // Reads only the link table, so each returned Category is built from the link row's
        // columns rather than from the category table, and any field not stored there is left
        // empty.
        Cursor cursor = db.query("select * from subscription_categories where subscription_id=? and account_id=?", subscriptionId, account.id());
        ArrayList<Category> categories = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Category category = Category.from(ReaderDatabase.getString(cursor, "category_id"), account.id(), "",
                            ReaderDatabase.getString(cursor, "category_subscription_id"));
                    categories.add(category);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return categories;
    }

    public void deleteCategories(String accountId) {
        db.delete("category", "account_id = ?", accountId);
    }

    public void upsertSyncedCategories(Account account, List<Category> categories) {
        // All writes share one transaction. If anything throws, tx.end runs without markSuccessful
        // and the whole sync rolls back.
        BriteDatabase.Transaction tx = db.newTransaction();
        // One timestamp covers the whole batch, and the final delete keys on it.
        long lastSync = System.currentTimeMillis();
        try {
            int sortId = 0;
            for (Category category : categories) {
                Cursor c = db.query("select * from category where id=? and account_id=?", category.id(), account.id());
                // A row with the same id and account is updated in place; otherwise a new row is
                // inserted.
                boolean update = c != null && c.getCount() != 0;
                if (update) {
                    // Example: the fourth category in the list gets sort id "00003". Text ordering
                    // on sort_id therefore follows the list order for up to 99999 entries.
                    db.update("category",
                            category.toContentValues(lastSync, String.format("%05d", sortId)),
                            "id = ? " +
                                    " and account_id = ?",
                            category.id(),
                            account.id());
                } else {
                    db.insert("category",
                            category.toContentValues(lastSync, String.format("%05d", sortId)),
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
                ++sortId;
                // The lookup cursor is closed on every pass, so cursors do not pile up across the
                // loop.
                if (c != null) {
                    c.close();
                }
            }
            // categories not part of this sync are removed
            db.delete("category", "account_id = ? and last_sync != ?", account.id(), "" + lastSync);
            tx.markSuccessful();
        } finally {
            tx.end();
        }
    }

    public void insertMissingCategories(Account account, List<Category> categories) {
        BriteDatabase.Transaction tx = db.newTransaction();
        try {
            for (Category category : categories) {
                // Existing rows are matched by label, not by id. A category whose label is already
                // stored for the account is skipped even if its id differs.
                Cursor c = db.query("select * from category where label=? and account_id=?", category.label(), account.id());
                boolean insert = c == null || c.getCount() == 0;
                if (insert) {
                    // New rows get the current time and an empty sort id. A later
                    // upsertSyncedCategories deletes them unless they are in its list.
                    db.insert("category", category.toContentValues(System.currentTimeMillis(), ""), SQLiteDatabase.CONFLICT_REPLACE);
                }
                if (c != null) {
                    c.close();
                }
            }
            tx.markSuccessful();
        } finally {
            tx.end();
        }
    }

    public void updateSortIds(Account account, List<Category> categories) {
        BriteDatabase.Transaction tx = db.newTransaction();
        // One ContentValues is reused. Each pass overwrites sort_id before the update, so only
        // that column is written.
        ContentValues values = new ContentValues();
        try {
            for (Category category : categories) {
                values.put("sort_id", category.sortid());
                db.update("category",
                        values,
                        "id = ? " +
                                " and account_id = ?",
                        category.id(),
                        account.id());
            }
            tx.markSuccessful();
        } finally {
            tx.end();
        }
    }

    public void setExpanded(Account account, String category, boolean expanded) {
        ContentValues values = new ContentValues();
        values.put("expanded", expanded ? 1 : 0);
        // category is the category id. A non-matching id or account updates no rows and raises no
        // error.
        db.update("category",
                values,
                "account_id = ? and " +
                        "id = ?",
                account.id(), category);
    }

}
