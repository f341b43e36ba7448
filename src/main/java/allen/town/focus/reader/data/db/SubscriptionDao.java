package allen.town.focus.reader.data.db;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedConfig;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.ui.reading.SubscriptionGroup;
import allen.town.focus.reader.util.ListUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.squareup.sqlbrite.BriteDatabase;

import java.util.Arrays;
import java.util.List;

import rx.Observable;

public class SubscriptionDao {

	private BriteDatabase db;

	SubscriptionDao(BriteDatabase db) {
		this.db = db;
	}

	/**
	 * Maps the saved reading order to a literal ORDER BY clause. The text comes only from the
	 * fixed strings below, never from caller input, because it is spliced into the SQL rather than
	 * bound. Any unlisted order falls back to most unread first.
	 */
	private String replaceOrderPlaceholder(String query) {
		SubscriptionGroup.ReadingOrder readingOrder =
				Prefs.getSubscriptionReadingOrder(MyApp.getInstance(), true);
		String order = readingOrder == SubscriptionGroup.ReadingOrder.ALPHABET_ASC ? "title " +
				" COLLATE NOCASE" : readingOrder == SubscriptionGroup.ReadingOrder.UNREAD_ASC ?
				"unread " +
				" COLLATE NOCASE" : readingOrder == SubscriptionGroup.ReadingOrder
				.UNREAD_ASC_ALPHABET_ASC ? "unread , title COLLATE NOCASE" :
				readingOrder == SubscriptionGroup
						.ReadingOrder.UNREAD_DESC_ALPHABET_ASC ? "unread DESC, title " +
						" COLLATE NOCASE" : readingOrder == SubscriptionGroup
						.ReadingOrder.SAME_WITH_WEB ? "sort_id COLLATE NOCASE" :
						"unread COLLATE" +
								" NOCASE DESC";
		// String.replace swaps every "#{order}" in the query, not just the first.
		return query.replace("#{order}", order);
	}

	public List<Subscription> getSubscriptions(Account account) {
		final List<Subscription> subscriptions = ListUtils.newArrayList();
		// The feed_config join matches on id only. A subscription with no config row still
		// appears, with its fc columns null.
		final Cursor cursor = this.db.query("SELECT sub.*,fc.filter,fc.open_in_browser," +
				"fc.get_fulltext_use_feedbin,fc.get_fulltext_auto,fc.suspend_sync," +
				"fc.filter_enabled_type,fc.filter_enabled FROM subscription AS sub  LEFT JOIN " +
				"feed_config  AS fc  ON fc.id = sub.id WHERE sub.account_id = ?",
				account.id());

		// A null cursor yields an empty list.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				subscriptions.add(Subscription.from(cursor));
			}
			cursor.close();
		}
		return subscriptions;
	}

	public List<String> getEntryIds(Account account, String subscriptionId) {
		final List<String> entryIds = ListUtils.newArrayList();
		final Cursor cursor = this.db.query("SELECT * from entry WHERE account_id = ? AND " +
				"subscription_id=?", account.id(), subscriptionId);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Only the id column is read, even though every column is selected.
				entryIds.add(ReaderDatabase.getString(cursor, "id"));
			}
			cursor.close();
		}
		return entryIds;
	}

	public Observable<List<Subscription>> searchSubscriptions(Account account, boolean unreadOnly, String title) {
		// unread counts the rows in entry with unread = 1 for that subscription and account.
		// has_unread is 1 when that count is above 0, else 0; for example, 3 unread gives 1. An
		// empty title matches every non-null title. A null title makes the LIKE pattern null, so
		// no row matches.
		final String query = replaceOrderPlaceholder(
				"   select sub.*," +
						"fc.use_inoreader_icon" +
						" from " +
						"(" +
						"   SELECT *, CASE WHEN unread > 0 THEN 1 ELSE 0 END AS has_unread " +
						"   FROM (" +
						"    SELECT *, (" +
						"        SELECT COUNT(id) FROM entry e" +
						"        WHERE e.subscription_id = s.id" +
						"        AND e.account_id = s.account_id" +
						"        AND e.unread = 1" +
						"    ) AS unread" +
						"    FROM subscription s" +
						"    WHERE account_id = ? AND title like '%'||?||'%'" +
						" ) AS subs" +
						" ) as sub LEFT JOIN feed_config As fc ON fc.id = sub.id AND fc" +
						".account_id = sub.account_id " +
						"   ORDER BY #{order} ");
		// Bind order follows the placeholders: account id first, then title.
		return this.db.createQuery(
				Arrays.asList("subscription", "entry"),
				query,
				account.id(), title
		).mapToList(Subscription::from);
	}

	public Observable<FeedConfig> observeFeedConfig(Account account, String subscriptionId) {
		return this.db.createQuery("feed_config",
				"SELECT * FROM feed_config where account_id = " +
						"?  AND id = ?",
				account.id(), subscriptionId
		).mapToOne(FeedConfig::from);
	}

	/**
	 * The first placeholder sits in the entry subquery, so title is bound before the account and
	 * category ids.
	 */
	public Observable<List<Subscription>> observeCategorySubscriptions(Account account, Category category, boolean unreadOnly, String title) {
		final String query = replaceOrderPlaceholder(unreadOnly ?
				"  select sub.*," +
						"fc.use_inoreader_icon" +
						" from " +
						"(" +
						"    SELECT *, CASE WHEN unread > 0 THEN 1 ELSE 0 END AS has_unread " +
						"   FROM (" +
						"        SELECT *, (" +
						"        SELECT COUNT(id) FROM entry e" +
						"        WHERE e.subscription_id = s.id" +
						"        AND e.account_id = s.account_id" +
						"        AND e.unread = 1 AND title like '%'||?||'%'" +
						"   ) AS unread" +
						"    FROM subscription s" +
						"    WHERE account_id = ?" +
						"    AND id IN (" +
						"        SELECT subscription_id" +
						"        FROM subscription_categories" +
						"        WHERE account_id = ? AND category_id = ?" +
						"    )) AS subs " +
						" ) as sub LEFT JOIN feed_config As fc" +
						" ON fc.id = sub.id AND fc.account_id = sub.account_id " +
						"   ORDER BY #{order}" :
				"  select sub.*," +
						"fc.use_inoreader_icon" +
						" from " +
						"(" +
						"    SELECT *" +
						"    FROM (" +
						"        SELECT *, (" +
						"        SELECT COUNT(id) FROM entry e" +
						"        WHERE e.subscription_id = s.id" +
						"        AND e.account_id = s.account_id" +
						"        AND e.unread = 1 AND title like '%'||?||'%'" +
						"  ) AS unread" +
						"    FROM subscription s" +
						"    WHERE account_id = ?" +
						"    AND id IN (" +
						"        SELECT subscription_id" +
						"        FROM subscription_categories" +
						"        WHERE account_id = ? AND category_id = ?" +
						"    )) AS subs" +
						"    WHERE unread > 0  " +
						" ) as sub LEFT JOIN feed_config As fc" +
						" ON fc.id = sub.id AND fc.account_id = sub.account_id " +
						"  ORDER BY #{order}");

		// The account id is bound twice: once for the subscription filter and once for the
		// subscription_categories lookup.
		return this.db.createQuery(
				Arrays.asList("subscription", "entry", "subscription_categories"),
				query,
				title, account.id(), account.id(), category.id()
		).mapToList(Subscription::from);
	}

	public Observable<List<Subscription>> observeAllSubscriptions(Account account, boolean unreadOnly) {
		// GROUP BY sub.id folds the category join back to one row per subscription. folder_ids
		// joins that subscription's category ids, for example "4,9". It is null when the
		// subscription has no category.
		final String query = replaceOrderPlaceholder(unreadOnly ?
				"  select sub.*," +
						"fc.use_inoreader_icon,GROUP_CONCAT(sc.category_id) AS folder_ids from " +
						"(" +
						"  SELECT *, CASE WHEN unread > 0 THEN 1 ELSE 0 END AS has_unread " +
						"   FROM (" +
						"    SELECT *, (" +
						"        SELECT COUNT(id) FROM entry e" +
						"        WHERE e.subscription_id = s.id" +
						"        AND e.account_id = s.account_id" +
						"        AND e.unread = 1" +
						"   ) AS unread" +
						"    FROM subscription s" +
						"    WHERE account_id = ?) AS subs" +
						" ) as sub LEFT JOIN     subscription_categories sc" +
						" ON sub.id = sc.subscription_id AND sub.account_id = sc.account_id " +
						" LEFT JOIN feed_config As fc ON fc.id = sub.id AND fc.account_id = sub.account_id" +
						" GROUP BY\n" +
						"    sub.id ORDER BY #{order}" :
				"  select sub.*," +
						"fc.use_inoreader_icon,GROUP_CONCAT(sc.category_id) AS folder_ids from " +
						"(" +
						"    SELECT *" +
						"    FROM (" +
						"    SELECT *, (" +
						"        SELECT COUNT(id) FROM entry e" +
						"        WHERE e.subscription_id = s.id" +
						"        AND e.account_id = s.account_id" +
						"        AND e.unread = 1" +
						"   ) AS unread" +
						"    FROM subscription s" +
						"    WHERE account_id = ?) AS subs" +
						"    WHERE unread > 0   " +
						" ) as sub LEFT JOIN " +
						"    subscription_categories sc" +
						" ON sub.id = sc.subscription_id AND sub.account_id = sc.account_id " +
						" LEFT JOIN feed_config As fc ON fc.id = sub.id AND fc.account_id =" +
						" sub.account_id" +
						" GROUP BY\n" +
						"    sub.id ORDER BY #{order}");

		return this.db.createQuery(
				Arrays.asList("subscription", "entry", "subscription_categories"),
				query,
				account.id()
		).mapToList(Subscription::from);
	}

	/**
	 * The comparison is inclusive, so an entry published exactly at olderThan also matches.
	 */
	public void markEntriesRead(Account account, String subscriptionId, long olderThan) {
		final ContentValues values = new ContentValues();
		values.put("unread", false);

		this.db.update(
				"entry",
				values,
				"account_id = " +
						"? " +
						" AND subscription_id = ? " +
						" AND published <= ? ",
				account.id(), subscriptionId, String.valueOf(olderThan)
		);
	}

	public void replaceSubscriptions(Account account, List<Subscription> subs) {
		final BriteDatabase.Transaction txn = this.db.newTransaction();
		try {
			this.db.delete(
					"subscription",
					"account_id = ?",
					account.id()
			);
			// i counts subscriptions in list order, so the first gets "00000". Padding makes
			// "00010" sort after "00009" as text, whereas "10" would sort before "9".
			int i = 0;
			for (Subscription sub : subs) {
				// zero-padded position keeps the server's order sortable as text
				final ContentValues contentValues = sub.toContentValues(String.format(
						"%05d", i));
				i++;
				this.db.insert("subscription", contentValues, SQLiteDatabase.CONFLICT_REPLACE);

				// A subscription with null categories gets no subscription_categories rows.
				if (sub.categories() != null) {
					for (Category category : sub.categories()) {
						final ContentValues categoryRef = new ContentValues();
						categoryRef.put("account_id", account.id());
						categoryRef.put("category_id", category.id());
						categoryRef.put("subscription_id", sub.id());
						categoryRef.put("category_subscription_id",
								category.getCatSubId());

						// CONFLICT_IGNORE leaves a conflicting category link as it already is.
						this.db.insert(
								"subscription_categories",
								categoryRef,
								SQLiteDatabase.CONFLICT_IGNORE
						);
					}
				}
			}
			txn.markSuccessful();
		} finally {
			txn.end();
		}
	}

	/**
	 * Matching is by feed_url within the account, not by id. A subscription that already exists is
	 * left untouched even if its other fields differ.
	 */
	public void insertMissingSubscriptions(Account account, List<Subscription> subs) {
		final BriteDatabase.Transaction txn = this.db.newTransaction();
		try {
			for (Subscription sub : subs) {
				Cursor cursor = this.db.query(
						"select * from subscription where feed_url=? and account_id=?",
						sub.feedUrl(),
						account.id()
				);
				// A null cursor is treated the same as no match.
				if (cursor == null || cursor.getCount() == 0) {
					this.db.insert("subscription", sub.toContentValues(""), SQLiteDatabase.CONFLICT_REPLACE);
					if (sub.categories() != null) {
						for (Category category : sub.categories()) {
							final ContentValues categoryRef = new ContentValues();
							categoryRef.put("account_id", account.id());
							categoryRef.put("category_id", category.id());
							categoryRef.put("subscription_id", sub.id());
							categoryRef.put("category_subscription_id",
									category.getCatSubId());

							this.db.insert(
									"subscription_categories",
									categoryRef,
									SQLiteDatabase.CONFLICT_IGNORE
							);
						}
					}
				}
				// The cursor is closed on both the insert and skip paths.
				if (cursor != null) {
					cursor.close();
				}
			}
			txn.markSuccessful();
		} finally {
			txn.end();
		}
	}

	public Observable<Subscription> deleteSubscription(Subscription subscription) {
		this.db.delete(
				"subscription",
				"account_id = ? AND id = ?",
				subscription.accountId(), subscription.id()
		);
		// Starred entries of the subscription are kept. Only rows with starred = 0 match.
		this.db.delete(
				"entry",
				"account_id = ? AND subscription_id = ? AND starred = 0",
				subscription.accountId(), subscription.id()
		);
		this.db.delete(
				"feed_config",
				"account_id = ? AND id = ?",
				subscription.accountId(), subscription.id()
		);

		return Observable.just(subscription);
	}

	public void deleteAccountSubscriptions(String accountId) {
		this.db.delete(
				"subscription",
				"account_id = ?",
				accountId
		);
		this.db.delete(
				"feed_config",
				"account_id = ?",
				accountId
		);
	}

	public void updateSubscription(Account account, ContentValues values, String subId) {
		this.db.update("subscription", values, "account_id =? AND id=?", account.id(), subId);
	}

	/**
	 * An existing row for this account and id gets only the keys in values. Otherwise a full row
	 * is inserted.
	 */
	public void upsertFeedConfig(Account account, String id, ContentValues values) {
		Cursor cursor = this.db.query("select id from feed_config where account_id =? AND id=?"
				, account.id(), id);
		// A null cursor falls through to the insert path.
		if (cursor != null) {
			if (cursor.moveToNext()) {
				cursor.close();
				this.db.update("feed_config", values, "account_id =? AND id=?", account.id(), id);
				return;
			} else cursor.close();
		}
		// On insert, filter is set to an empty string when the caller gave none. This modifies the
		// caller's values.
		if (!values.containsKey("filter")) {
			values.put("filter", "");
		}

		this.db.insert("feed_config", values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void saveFeedConfig(Account account, String id, FeedConfig feedConfig) {
		ContentValues values = feedConfig.toFeedFilterContentValues();
		upsertFeedConfig(account, id, values);
	}
}
