/*
 * Reads and writes rows of the account table through a shared BriteDatabase, turning cursor rows
 * into Account objects with Account.from. The one-shot lookups close their cursor before
 * returning. observeAccounts instead returns a stream that re-runs its query and adds each
 * account's subscription count and unread entry count.
 */
package allen.town.focus.reader.data.db;

import allen.town.focus.reader.data.Account;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.squareup.sqlbrite.BriteDatabase;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class AccountStore {
    private BriteDatabase db;
    /**
     * Built once for the class as "SELECT * FROM account WHERE id == ?", with the id bound on each
     * query.
     */
    private static final String query = new SelectQueryBuilder()
            .selectAll()
            .from("account")
            .whereEquals("id", "?")
            .build();

    AccountStore(BriteDatabase db) {
        this.db = db;
    }

    public void insertAccount(Account account) {
        // CONFLICT_REPLACE makes an insert that clashes with a unique key replace the existing row
        // instead of failing.
        db.insert("account", account.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when no row matches; only the first row is read.
     */
    public Account getAccountById(String accountId) {
        Cursor cursor = db.query(query, accountId);
        Account account = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                account = Account.from(cursor);
            }
            cursor.close();
        }
        return account;
    }

    public Observable<List<Account>> observeAccounts() {
        String sql = "SELECT a.*  "
                + ", (SELECT COUNT(id) FROM subscription s WHERE s.account_id = a.id) AS subscription_count "
                + ", (SELECT COUNT(id) FROM entry e WHERE e.account_id = a.id AND e.unread = 1) AS unread_count"
                + " FROM account AS a";

        // The query is tied to the account table alone, so sqlbrite re-emits it on writes to that
        // table. Each emission builds a fresh list, which is empty when there are no accounts.
        return db.createQuery("account", sql).flatMap(result -> {
            Cursor cursor = result.run();
            List<Account> accounts = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    accounts.add(Account.from(cursor));
                }
                cursor.close();
            }
            return Observable.just(accounts);
        });
    }

    public Account[] getAllAccounts() {
        Cursor cursor = db.query("select * from account");
        List<Account> accounts = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                accounts.add(Account.from(cursor));
            }
            cursor.close();
        }
        return accounts.toArray(new Account[accounts.size()]);
    }

    public void deleteAccount(String accountId) {
        db.delete("account", "id = ?", accountId);
    }

    public void updateAccount(Account account) {
        // The row is updated only when both its id and its stored type match, with the type
        // compared as the ordinal of account.type().
        String whereClause = "id = ? AND "
                + "type = ?";
        db.update("account", account.toContentValues(), whereClause,
                account.id(), String.valueOf(account.type().ordinal()));
    }
}
