package allen.town.focus.reader.data.db;

import allen.town.focus.reader.SyncApi;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus_common.util.Logger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.squareup.sqlbrite.BriteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;

public class TagDao {

	private BriteDatabase db;

	TagDao(BriteDatabase db) {
		this.db = db;
	}

	/**
	 * unread counts entries with unread = 1 in the account that entry_tag links to the tag. Tags
	 * with any unread entry come first, then by label ignoring case. For example, b (0), A (2) and
	 * c (5) are ordered A, c, b.
	 */
	public Observable<List<Category>> observeTags(Account account) {
		return this.db.createQuery(
				Arrays.asList("tag", "entry_tag", "entry"),
				"SELECT *, CASE " +
						"WHEN unread > 0 THEN 1 ELSE 0 END AS has_unread FROM ( " +
						"SELECT *," +
						"(SELECT COUNT(*) FROM entry AS e WHERE e.account_id = c" +
						".account_id AND e.unread = 1 \n" +
						"  AND e.id IN (SELECT entry_id FROM \n" +
						" entry_tag AS sc  " +
						"WHERE sc.tag_id = c.id AND sc.account_id = c.account_id))" +
						" as \n" +
						" unread " +
						"FROM tag AS c  " +
						"WHERE account_id = ? ) AS subs  ORDER " +
						"BY has_unread DESC, label COLLATE NOCASE",
				account.id()
		).flatMap(query -> {
			final Cursor cursor = query.run();
			final List<Category> categories = new ArrayList<>();
			if (cursor != null) {
				// An empty result gives an empty list.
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

	public void refreshTagEntries(ReaderDatabase readerDatabase, Account account, List<Category> categories, SyncApi api) throws IOException {
		final BriteDatabase.Transaction txn = this.db.newTransaction();
		try {
			// The entry_tag rows for the account are handled before any fetch. The per-tag network
			// calls all run inside this transaction.
			db.delete(
					"entry_tag",
					"account_id = ?",
					account.id()
			);
			for (Category category : categories) {
				final List<FeedEntry> entries = api.fetchTagEntries(account, category.id());
				readerDatabase.getItemStore().insertOrUpdateEntries(entries);
				for (FeedEntry entry : entries) {
					final ContentValues values = new ContentValues();
					values.put("account_id", account.id());
					values.put("entry_id", entry.id());
					values.put("tag_id", category.id());

					this.db.insert("entry_tag", values, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
			txn.markSuccessful();
		} catch (Exception e) {
			Logger.debug(e, "refreshTagsEntries");
		} finally {
			txn.end();
		}
	}

	public void deleteTags(String accountId) {
		this.db.delete(
				"tag",
				"account_id = ?",
				accountId
		);
		this.db.delete(
				"entry_tag",
				"account_id = ?",
				accountId
		);
	}

	public void replaceTags(Account account, List<Category> tags) {
		final BriteDatabase.Transaction txn = this.db.newTransaction();

		try {
			this.db.delete(
					"tag",
					"account_id = ?",
					account.id()
			);

			// Each row takes the tag's own accountId. The account_id clause above uses
			// account.id() instead.
			for (Category tag : tags) {
				final ContentValues contentValues = new ContentValues();
				contentValues.put("id", tag.id());
				contentValues.put("account_id", tag.accountId());
				contentValues.put("label", tag.label());

				this.db.insert("tag", contentValues, SQLiteDatabase.CONFLICT_REPLACE);
			}
			txn.markSuccessful();
		} finally {
			txn.end();
		}
	}
}
