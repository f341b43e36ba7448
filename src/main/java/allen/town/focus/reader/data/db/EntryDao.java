/*
 * Reads and writes feed entries in SQLite through a BriteDatabase, joining each entry with its
 * entry_extra, subscription and feed_config rows. The list and count methods return createQuery
 * observables registered on the entry table, so they re-emit whenever entry rows change through
 * this database. Every page query goes through queryEntriesPage, which fills the sort placeholders
 * and appends the LIMIT and OFFSET arguments. Most bulk mark-as-read actions first run a search
 * query cut to its first emission, then pass the matched ids to setEntriesUnreadState, which
 * updates them in one transaction. The cache, duplicate and cleanup helpers query synchronously
 * through raw cursors and close them before returning.
 */
package allen.town.focus.reader.data.db;

import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.ui.reading.ReadingGroup;
import allen.town.focus.reader.util.DateFormatter;
import allen.town.focus.reader.util.ListUtils;
import allen.town.focus_common.util.Logger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.squareup.sqlbrite.BriteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import rx.Observable;

public class EntryDao {

	/**
	 * Public and shared with callers. Every query and write in this class goes through it, and
	 * update, insert and delete calls notify the createQuery observables registered on the entry
	 * table.
	 */
	public BriteDatabase db;

	/**
	 * Package-private, so instances are created within this package from an already opened
	 * BriteDatabase; nothing is opened or checked here.
	 */
	EntryDao(BriteDatabase db) {
		this.db = db;
	}

	/**
	 * Passes false because the shared helper's flag means unread. The update runs only when the
	 * returned observable is subscribed, and it runs again on each subscription.
	 */
	public Observable<String> markEntryAsReadObservable(String accountId, String entryId) {
		return setEntryReadStatusObservable(false, accountId, entryId);
	}

	/**
	 * Synchronous counterpart of markEntryAsReadObservable: the row is updated and read_timestamp
	 * stamped before this returns.
	 */
	public void markEntryRead(String accountId, String entryId) {
		setEntryUnreadState(accountId, entryId, false);
	}

	/**
	 * Same deferred pattern with the flag set to true, which writes unread and leaves
	 * read_timestamp untouched.
	 */
	public Observable<String> markEntryUnreadObservable(String accountId, String entryId) {
		return setEntryReadStatusObservable(true, accountId, entryId);
	}

	/**
	 * Synchronous unread update; read_timestamp keeps whatever value the last read marking wrote.
	 */
	public void markEntryUnread(String accountId, String entryId) {
		setEntryUnreadState(accountId, entryId, true);
	}

    /**
     * Marks read the unread entries published after the start of today whose title, content or
     * cached full text contains the search, and emits the matched ids.
     */
    public Observable<List<String>> markTodaySearchAsRead(String accountId, String search) {
        // The search observable is cut to one emission, so the update made in doOnNext, which
        // itself changes the entry table, does not re-run the query in a loop.
        return searchUnreadPublishedAfterIds(accountId, DateFormatter.todayStartTimestamp(), search)
						   .doOnNext(entryIds -> markTodayUnreadAsReadForAccount(accountId, entryIds));
    }

    /**
     * Same two-step flow over every unread match in the account, with no date bound.
     */
    public Observable<List<String>> markSearchResultsAsRead(String accountId, String search) {
        return searchUnreadIds(accountId, search)
					   .doOnNext(entryIds -> markAllUnreadAsRead(accountId, entryIds));
    }

    /**
     * Marks duplicate articles as read.
     */
    public Observable<List<String>> markDuplicateIdsAsRead(String accountId, List<String> ids) {
        // Nothing is queried here: the given ids are emitted as they are, and all of them are set
        // read on each subscription, whether or not they were unread.
        return Observable.just(ids)
					   .doOnNext(entryIds -> markAllUnreadDuplicatesAsRead(accountId, entryIds));
    }

    /**
     * Limits the search to one subscription; the ids are then updated under the subscription's
     * account id, the same account the query filtered on.
     */
    public Observable<List<String>> markSubscriptionSearchRead(Subscription subscription, String search) {
        return searchSubscriptionUnreadIds(subscription, search)
                       .doOnNext(entryIds -> markSubscriptionAsRead(subscription, entryIds));
    }

    /**
     * With isTag the category id is matched against entry_tag rows; otherwise entries belong
     * through subscription_categories.
     */
    public Observable<List<String>> markCategorySearchRead(Category category, String search, boolean isTag) {
        return searchCategoryUnreadIds(category, search, isTag)
                       .doOnNext(entryIds -> markCategoryAsRead(category, entryIds));
    }

	/**
	 * Marks unread matches published strictly between the start of today and the given entry's
	 * publish time, so neither boundary entry is included.
	 */
	public Observable<List<String>> markBetweenSearchAsRead(String accountId, FeedEntry entry, String search) {
		return searchUnreadBetweenIds(accountId, entry, DateFormatter.todayStartTimestamp(), search)
					   .doOnNext(entryIds -> markTodayUnreadAsReadForAccountAlt(accountId, entryIds));
	}

	/**
	 * olderThan is bound unchanged as the upper limit on published, so it has to use the same
	 * units as that column, like the millisecond strings built elsewhere from getTime.
	 */
	public Observable<List<String>> markOlderUnreadSearchAsRead(String accountId, String olderThan, String search) {
		return searchUnreadPublishedBeforeIds(accountId, olderThan, search)
					   .doOnNext(entryIds -> markAllForAccountRead(accountId, entryIds));
	}

	/**
	 * The comparison is strict: the reference entry itself, and any entry published at exactly the
	 * same instant, stay unread.
	 */
	public Observable<List<String>> markOlderSearchAsRead(String accountId, FeedEntry entry, String search) {
		return searchUnreadOlderIds(accountId, entry, search)
					   .doOnNext(entryIds -> markUnreadOlderThanEntryAsRead(entry, accountId, entryIds));
	}

	/**
	 * Mirror of markOlderSearchAsRead, using published greater than the reference entry's time.
	 */
	public Observable<List<String>> markNewerSearchAsRead(String accountId, FeedEntry entry, String search) {
		return searchUnreadNewerIds(accountId, entry, search)
					   .doOnNext(entryIds -> markUnreadNewerThanEntryAsRead(entry, accountId, entryIds));
	}

	/**
	 * Category-scoped older variant; the reference time is entry.published() in milliseconds.
	 */
	public Observable<List<String>> markCategoryOlderSearchRead(Category category, FeedEntry entry, String search, boolean isTag) {
		return searchCategoryOlderIds(category, entry, search, isTag)
					   .doOnNext(entryIds -> markCategoryOlderAsRead(category, entryIds));
	}

	/**
	 * Subscription-scoped older variant; the ids are updated under the subscription's account.
	 */
	public Observable<List<String>> markSubscriptionOlderSearchRead(Subscription subscription, FeedEntry entry, String search) {
		return searchSubscriptionOlderIds(subscription, entry, search)
					   .doOnNext(entryIds -> markSubscriptionOlderAsRead(subscription, entryIds));
	}

	/**
	 * Category-scoped newer variant, with the same isTag choice as the older one.
	 */
	public Observable<List<String>> markCategoryNewerSearchRead(Category category, FeedEntry entry, String search, boolean isTag) {
		return searchCategoryNewerIds(category, entry, search, isTag)
					   .doOnNext(entryIds -> markCategoryNewerAsRead(category, entryIds));
	}

	/**
	 * Subscription-scoped newer variant.
	 */
	public Observable<List<String>> markSubscriptionNewerSearchRead(Subscription subscription, FeedEntry entry, String search) {
		return searchSubscriptionNewerIds(subscription, entry, search)
					   .doOnNext(entryIds -> markSubscriptionNewerAsRead(subscription, entryIds));
	}

	/**
	 * Builds the tag form first and replaces it when isTag is false. Both forms keep the same
	 * seven placeholders in the same order, so one argument list fits either.
	 */
	private Observable<List<String>> searchCategoryNewerIds(Category category, FeedEntry entry, String search, boolean isTag) {
		String sql = "    SELECT e.id" +
							 "    FROM entry AS e " +
							  " LEFT JOIN entry_extra As ee ON ee.id= e.id " +
							 " WHERE e.id IN (" +
							 "    SELECT entry_id" +
							 "    FROM entry_tag" +
							 "    WHERE tag_id = ?" +
							 "    AND account_id = ?)" +
							 "    AND e.account_id = ?" +
							 "    AND e.published > ?" +
							 "    AND e.unread = 1 AND (title like '%'||?||'%' or content like '%'||?||'%' or ee.full_text like '%'||?||'%' )";

		// Category form: an entry qualifies when its subscription is listed under the category in
		// subscription_categories.
		if (!isTag) {
			sql = "    SELECT e.id" +
						  "    FROM entry AS e "+
							   " LEFT JOIN entry_extra As ee ON ee.id= e.id " +
						  " WHERE e.subscription_id IN (" +
						  "    SELECT subscription_id" +
						  "    FROM subscription_categories" +
						  "    WHERE category_id = ?" +
						  "    AND account_id = ?)" +
						  "    AND e.account_id = ?" +
						  "    AND e.published > ?" +
						  "    AND e.unread = 1 AND (title like '%'||?||'%' or content like '%'||?||'%' or ee.full_text like '%'||?||'%' )";
		}
	  // Binding follows the placeholder order: category id, the account twice (subquery, then
	  // outer filter), the reference time in milliseconds as text, then the search three times.
	  return db.createQuery("entry",sql,
				category.id(),
				category.accountId(),
				category.accountId(),
				String.valueOf(entry.published().getTime()),search,search,search

		                                                             )
						   .mapToList(q -> q.getString(0)).take(1);

	}


	/**
	 * Single-subscription newer search. entry_extra is left-joined, so entries without cached full
	 * text can still match on title or content.
	 */
	private Observable<List<String>> searchSubscriptionNewerIds(Subscription subscription, FeedEntry entry, String search) {
	  return db.createQuery("entry",
				"        SELECT e.id" +
						"        FROM entry AS e" +
						" LEFT JOIN entry_extra As ee ON ee.id= e.id " +
						"        WHERE e.subscription_id = ?" +
						"            AND e.account_id = ?" +
						"            AND e.unread = 1" +
						"            AND e.published > ?" + " AND (title like '%'||?||'%' or content like '%'||?||'%' or ee.full_text like '%'||?||'%' )",
				subscription.id(),
				subscription.accountId(),
				String.valueOf(entry.published().getTime()),
				search,search,search
		)
						   .mapToList(q -> q.getString(0)).take(1);
	}


	/**
	 * Account-wide newer search. Like every search helper here, it maps column 0 to an id list and
	 * keeps only the first emission.
	 */
	private Observable<List<String>> searchUnreadNewerIds(String accountId, FeedEntry entry, String search) {
		return db.createQuery("entry", "    SELECT e.id" +
									 "    FROM entry AS e " +
									 " LEFT JOIN entry_extra As ee ON ee.id= e.id " +
									 " WHERE e.account_id = ?" +
									 "    AND e.published > ?" +
									 "    AND e.unread = 1 AND (title like '%'||?||'%' or content like '%'||?||'%' or ee.full_text like '%'||?||'%' )",

				accountId,
				String.valueOf(entry.published().getTime()),search,search,search
		                                                            )
						   .mapToList(q -> q.getString(0)).take(1);
	}

	/**
	 * Older counterpart of searchCategoryNewerIds; only the published comparison differs.
	 */
	private Observable<List<String>> searchCategoryOlderIds(Category category, FeedEntry entry, String search, boolean isTag) {
		String sql = "    SELECT e.id" +
							 "    FROM entry AS e"+
				  " LEFT JOIN entry_extra As ee ON ee.id= e.id " +
							 "   WHERE e.id IN (" +
							 "    SELECT entry_id" +
							 "    FROM entry_tag" +
							 "    WHERE tag_id = ?" +
							 "    AND account_id = ?)" +
							 "    AND e.account_id = ?" +
							 "    AND e.published < ?" +
							 "    AND e.unread = 1 AND (title like '%'||?||'%' or content like '%'||?||'%' or ee.full_text like '%'||?||'%' )";

		// Category form through subscription_categories, with the same seven placeholders as the
		// tag form.
		if (!isTag) {
			sql = "    SELECT e.id" +
						  "    FROM entry AS e"+
					  " LEFT JOIN entry_extra As ee ON ee.id= e.id " +
						  "   WHERE e.subscription_id IN (" +
						  "    SELECT subscription_id" +
						  "    FROM subscription_categories" +
						  "    WHERE category_id = ?" +
						  "    AND account_id = ?)" +
						  "    AND e.account_id = ?" +
						  "    AND e.published < ?" +
						  "    AND e.unread = 1 AND (title like '%'||?||'%' or content like '%'||?||'%' or ee.full_text like '%'||?||'%' )";
		}
		// Same binding order as searchCategoryNewerIds.
		return db.createQuery("entry",sql,
				category.id(),
				category.accountId(),
				category.accountId(),
				String.valueOf(entry.published().getTime()),search,search,search
														 )
						   .mapToList(q -> q.getString(0)).take(1);

	}

	/**
	 * Single-subscription older search: unread entries published strictly before the reference
	 * entry.
	 */
	private Observable<List<String>> searchSubscriptionOlderIds(Subscription subscription, FeedEntry entry, String search) {
		return db.createQuery("entry",
				"        SELECT e.id" +
						"        FROM entry AS e"+
				 " LEFT JOIN entry_extra As ee ON ee.id= e.id " +
						"        WHERE e.subscription_id = ?" +
						"            AND e.account_id = ?" +
						"            AND e.unread = 1" +
						"            AND e.published < ?" + " AND (title like '%'||?||'%' or content like '%'||?||'%' or ee.full_text like '%'||?||'%' )",
				subscription.id(),
				subscription.accountId(),
				String.valueOf(entry.published().getTime()),
				search,search,search
		)
						   .mapToList(q -> q.getString(0)).take(1);
	}


	/**
	 * Account-wide older search, bound as account, reference milliseconds, then the search three
	 * times.
	 */
	private Observable<List<String>> searchUnreadOlderIds(String accountId, FeedEntry entry, String search) {
		return db.createQuery("entry", "    SELECT e.id" +
									 "    FROM entry AS e"+
			"  LEFT JOIN entry_extra As ee ON ee.id= e.id " +
									 " WHERE e.account_id = ?" +
									 "    AND e.published < ?" +
									 "    AND e.unread = 1 AND (title like '%'||?||'%' or content like '%'||?||'%' or ee.full_text like '%'||?||'%' )",
				accountId,
				String.valueOf(entry.published().getTime()),
				search,search,search
		)
						   .mapToList(q -> q.getString(0)).take(1);
	}

	/**
	 * Unread matches in the account with no date bound; four placeholders: the account, then the
	 * search three times.
	 */
	private Observable<List<String>> searchUnreadIds(String accountId, String search) {
		return db.createQuery("entry",
				"    SELECT e.id" +
						"    FROM entry AS e LEFT JOIN entry_extra As ee ON ee.id= e.id "+
						"   WHERE e.account_id = ?" +
						"    AND e.unread = 1 AND (title like '%'||?||'%' or content like '%'||?||'%' or ee.full_text like '%'||?||'%' )",
				accountId,search,search,search
		         )
						   .mapToList(q -> q.getString(0)).take(1);
	}

	/**
	 * Category search without a date bound. Both forms have six placeholders: id, the account
	 * twice, then the search three times.
	 */
	private Observable<List<String>> searchCategoryUnreadIds(Category category, String search, boolean isTag) {
		String sql = "    SELECT e.id" +
							 "    FROM entry AS e " +
							 " LEFT JOIN entry_extra As ee ON ee.id= e.id " +
							 " WHERE e.id IN (" +
							 "    SELECT entry_id" +
							 "    FROM entry_tag" +
							 "    WHERE tag_id = ?" +
							 "    AND account_id = ?)" +
							 "    AND e.account_id = ?" +
							 "    AND e.unread = 1 AND (title like '%'||?||'%' or content like '%'||?||'%' or ee.full_text like '%'||?||'%' )";

		// Category form through subscription membership.
		if (!isTag) {
			sql = "    SELECT e.id" +
						  "    FROM entry AS e " +
						  " LEFT JOIN entry_extra As ee ON ee.id= e.id " +
						  " WHERE e.subscription_id IN (" +
						  "    SELECT subscription_id" +
						  "    FROM subscription_categories" +
						  "    WHERE category_id = ?" +
						  "    AND account_id = ?)" +
						  "    AND e.account_id = ?" +
						  "    AND e.unread = 1 AND (title like '%'||?||'%' or content like '%'||?||'%' or ee.full_text like '%'||?||'%' )";
		}
		// Account id is bound for both the subquery and the outer filter.
		return db.createQuery("entry",sql, category.id(), category.accountId(), category.accountId(), search,search,search
																				  )
						   .mapToList(q -> q.getString(0)).take(1);
	}

	/**
	 * Unread matches within one subscription and its account.
	 */
	private Observable<List<String>> searchSubscriptionUnreadIds(Subscription subscription, String search) {
		return db.createQuery("entry",
				"    SELECT e.id" +
						"    FROM entry AS e " +
						" LEFT JOIN entry_extra As ee ON ee.id= e.id " +
						" WHERE e.subscription_id = ?" +
						"    AND e.account_id = ?" +
						"    AND e.unread = 1 AND (title like '%'||?||'%' or content like '%'||?||'%' or ee.full_text like '%'||?||'%' )",
				subscription.id(), subscription.accountId(), search,search,search
		)
						   .mapToList(q -> q.getString(0)).take(1);
	}

	/**
	 * beforeId is bound as the exclusive upper limit on published.
	 */
	private Observable<List<String>> searchUnreadPublishedBeforeIds(String accountId, String beforeId, String search) {
		return db.createQuery("entry",
				"    SELECT e.id" +
						"    FROM entry AS e " +
						" LEFT JOIN entry_extra As ee ON ee.id= e.id " +
						" WHERE e.account_id = ? And e.published < ? " +
						"  AND e.unread = 1 AND (title like '%'||?||'%' or content like '%'||?||'%' or ee.full_text like '%'||?||'%' )",
				accountId,beforeId, search,search,search
		)
						   .mapToList(q -> q.getString(0)).take(1);
	}

	/**
	 * afterId is bound as the exclusive lower limit on published; markTodaySearchAsRead passes the
	 * start of today.
	 */
	private Observable<List<String>> searchUnreadPublishedAfterIds(String accountId, String afterId, String search) {
		return db.createQuery("entry",
				"    SELECT e.id" +
						"    FROM entry AS e " +
						" LEFT JOIN entry_extra As ee ON ee.id= e.id " +
						" WHERE e.account_id = ?" +
						"    AND e.published > ?" +
						"    AND e.unread = 1 AND (title like '%'||?||'%' or content like '%'||?||'%' or ee.full_text like '%'||?||'%' )",
				accountId, afterId, search,search,search
		)
						   .mapToList(q -> q.getString(0)).take(1);
	}

	/**
	 * Two exclusive bounds: the reference entry's publish time in milliseconds is the upper one
	 * and afterId the lower one, bound in that order.
	 */
	private Observable<List<String>> searchUnreadBetweenIds(String accountId, FeedEntry entry, String afterId, String search) {
		return db.createQuery("entry",
				"    SELECT e.id" +
						"    FROM entry AS e " +
						" LEFT JOIN entry_extra As ee ON ee.id= e.id " +
						" WHERE e.account_id = ?" +
						"    AND e.published < ? "+
						" AND e.published > ? "+
						" AND e.unread = 1 AND (title like '%'||?||'%' or content like '%'||?||'%' or ee.full_text like '%'||?||'%' )",
				accountId,String.valueOf(entry.published().getTime()), afterId,search,search,search)
						   .mapToList(q -> q.getString(0)).take(1);
	}

	/**
	 * Like the private helpers after it, this logs and then calls setEntriesUnreadState with
	 * false; the helpers differ only in log text and in where the account id comes from.
	 */
	private void markAllUnreadAsRead(String accountId, List<String> ids) {

		Logger.debug("Mark all unread entries as read for account %s", accountId);
		setEntriesUnreadState(accountId, ids, false);
	}

	private void markAllUnreadDuplicatesAsRead(String accountId, List<String> ids) {
		Logger.debug("Mark all unread duplicate article as read for account %s", accountId);
		setEntriesUnreadState(accountId, ids, false);
	}

	private void markAllForAccountRead(String accountId, List<String> entryIds) {

		Logger.debug("Mark all entries as read for account id %s", accountId);
		setEntriesUnreadState(accountId, entryIds, false);
	}

	private void markTodayUnreadAsReadForAccount(String accountId, List<String> ids) {

		Logger.debug("Mark today unread entries as read for account %s", accountId);
        setEntriesUnreadState(accountId, ids, false);
	}


	private void markTodayUnreadAsReadForAccountAlt(String accountId, List<String> ids) {

		Logger.debug("Mark today unread entries as read for account %s", accountId);
		setEntriesUnreadState(accountId, ids, false);
	}

	/**
	 * The account comes from the subscription, so only that account's rows with these ids are
	 * updated.
	 */
	private void markSubscriptionAsRead(Subscription subscription, List<String> ids) {

		Logger.debug("Mark all entries as read for subscription %s (%s)", subscription.id(), subscription.accountId());

        setEntriesUnreadState(subscription.accountId(), ids, false);
	}

	private void markCategoryAsRead(Category category, List<String> ids) {
		Logger.debug("Mark all entries as read for category %s (%s)", category.id(), category.accountId());

        setEntriesUnreadState(category.accountId(), ids, false);
	}

	/**
	 * entry is used only in the log line; ids already holds the older matches.
	 */
	private void markUnreadOlderThanEntryAsRead(FeedEntry entry, String accountId, List<String> ids) {

		Logger.debug("Mark all unread entries older than %s as read for account %s", entry.id(), accountId);

       setEntriesUnreadState(accountId, ids, false);
	}

	private void markSubscriptionOlderAsRead(Subscription subscription, List<String> ids) {
		Logger.debug("Mark older entries as read for subscription %s (%s)", subscription.id(), subscription.accountId());

		setEntriesUnreadState(subscription.accountId(), ids, false);
	}

	private void markCategoryOlderAsRead(Category category, List<String> ids) {

		Logger.debug("Mark older entries as read for category %s (%s)", category.id(), category.accountId());

		setEntriesUnreadState(category.accountId(), ids, false);
	}

	/**
	 * entry is used only in the log line; the newer matches arrive in ids.
	 */
	private void markUnreadNewerThanEntryAsRead(FeedEntry entry, String accountId, List<String> ids) {

		Logger.debug("Mark all unread entries newer than %s as read for account %s", entry.id(), accountId);

        setEntriesUnreadState(accountId,ids,false);
	}

	private void markSubscriptionNewerAsRead(Subscription subscription, List<String> ids) {

		Logger.debug("Mark newer entries as read for subscription %s (%s)", subscription.id(), subscription.accountId());

        setEntriesUnreadState(subscription.accountId(), ids, false);
	}

	private void markCategoryNewerAsRead(Category category, List<String> ids) {
		Logger.debug("Mark newer entries as read for category %s (%s)", category.id(), category.accountId());

        setEntriesUnreadState(category.accountId(), ids, false);
	}

	/**
	 * Deferred: starred is written only when the returned observable is subscribed, once per
	 * subscription, then the entry id is emitted and the stream completes.
	 */
	public Observable<String> setEntryStarredObservable(String accountId, String entryId, boolean isStarred) {
		return Observable.create(subscriber -> {

			Logger.debug("Update starred status for %s = %b", entryId, isStarred);

			ContentValues values = new ContentValues();
			// The boolean goes into SQLite as 1 or 0, which is what the starred = 1 filters in the
			// queries below test.
			values.put("starred", isStarred);
			db.update("entry", values, "account_id = ? AND id = ?", accountId, entryId);
			// Emitted after the update, even when no row matched the account and id.
			subscriber.onNext(entryId);
			subscriber.onCompleted();
		});
	}

	/**
	 * isUnRead selects both the log word and the value written; the write goes through
	 * setEntryUnreadState and so through the transactional batch path.
	 */
	private Observable<String> setEntryReadStatusObservable(boolean isUnRead, String accountId, String entryId) {

		return Observable.create(subscriber -> {
			Logger.debug("Marking entry as %s %s", isUnRead ? "unread" : "read", entryId);
			setEntryUnreadState(accountId, entryId, isUnRead);

			subscriber.onNext(entryId);
			subscriber.onCompleted();
		});
	}

	/**
	 * Wraps the single id in a list so single and bulk updates share one code path, including the
	 * read_timestamp stamping.
	 */
	public void setEntryUnreadState(String accountId, String id, boolean isUnRead) {
		setEntriesUnreadState(accountId, ListUtils.asList(new String[]{id}), isUnRead);
	}

	/**
	 * Updates each id in turn inside one transaction. An empty list commits an empty transaction
	 * and changes nothing, and a repeated id is simply written twice with the same values.
	 */
	public void setEntriesUnreadState(String accountId, List<String> ids, boolean isUnread) {

		ContentValues values = new ContentValues();
		// Stored as 1 or 0 to match the unread = 1 filters used by the searches and counts.
		values.put("unread", isUnread);
		// Only marking read stamps read_timestamp, with the current time in milliseconds. Marking
		// unread keeps the old stamp, which is harmless for the 'unread = 1 OR read_timestamp > ?'
		// filters because the unread test already matches.
		if (!isUnread) {
			values.put("read_timestamp", new Date().getTime());
		}

		// sqlbrite holds the entry-table notification until the transaction ends, so live queries
		// see the whole batch as one change.
		BriteDatabase.Transaction transaction = db.newTransaction();
		try {
			// The same ContentValues is reused for every id, so all rows in one call get the same
			// read_timestamp.
			for (String id : ids) {
				db.update("entry", values,
						"account_id = ? AND id = ?",
						accountId, id);
			}


			// If an update throws, this line is skipped, and end then rolls the whole batch back
			// instead of keeping part of it.
			transaction.markSuccessful();
		} finally {
			// In finally, so the transaction is closed on both success and failure.
			transaction.end();
		}
	}

	/**
	 * The keyword is bound three times, then the account id, and queryEntriesPage appends count
	 * and startIndex for LIMIT and OFFSET. The result is a live page that re-emits on entry
	 * changes.
	 */
	public Observable<List<FeedEntry>> queryEntriesWithSearch(Account account, int count, int startIndex, ReadingGroup.ReadingOrder order, String keyword, boolean groupByFeed) {

		// With groupByFeed and newest-first order, the ORDER BY becomes 'subscription_title asc,
		// published DESC', so entries cluster by feed title and are time-ordered within each feed.
		return queryEntriesPage("    SELECT e.*, fc.get_fulltext, fc.get_aitext,fc.ai_config,fc.filter_enabled_type,fc.filter_enabled,fc.open_in_browser,fc.get_fulltext_use_feedbin,fc.get_fulltext_auto," +
										"fc.suspend_sync,fc.use_inoreader_icon, " +
										" ee.full_text,ee.ai_text,ee.progress, "+
										"sub.title AS subscription_title, "
										+ "sub.visual_url AS subscription_visual_url "
										+",sub.website AS subscription_website_url  "+
										" FROM entry AS e  " +
										" LEFT JOIN subscription AS sub ON e.subscription_id = sub.id AND e.account_id = sub.account_id" +
										" LEFT JOIN entry_extra As ee ON ee.id = e.id "
									    + "LEFT JOIN feed_config As fc ON fc.id = sub.id AND fc.account_id = sub.account_id"+
										" WHERE (e.title like '%'||?||'%' or e.content like '%'||?||'%' or ee.full_text like '%'||?||'%')"+
										" AND e.account_id = ?   " +
										" ORDER BY #{orderByFeed} published #{sort} " +
										"   LIMIT ? OFFSET ?", count, startIndex, order, groupByFeed, keyword, keyword, keyword,
				account.id());

	}

	/**
	 * Lists entries that are unread or were read after timestamp, so entries read since then stay
	 * in the page; timestamp is bound as text after the account id.
	 */
	public Observable<List<FeedEntry>> queryUnreadEntriesSince(Account account, int count, int offset, long timestamp, ReadingGroup.ReadingOrder readingOrder, String keyword, boolean groupByFeed) {
		return queryEntriesPage("    SELECT e.*, fc.get_fulltext, fc.get_aitext,fc.ai_config,fc.filter_enabled_type,fc.filter_enabled,fc.open_in_browser,fc.get_fulltext_use_feedbin,fc.get_fulltext_auto," +
										"fc.suspend_sync,fc.use_inoreader_icon,"
										+ "ee.full_text,ee.ai_text,ee.progress, " +
										"sub.title AS subscription_title, "
										+ "sub.visual_url AS subscription_visual_url "
										+",sub.website AS subscription_website_url  "+
										" FROM entry AS e" +
										" LEFT JOIN subscription AS sub ON e.subscription_id = sub.id AND e.account_id = sub.account_id" +
										" LEFT JOIN entry_extra As ee ON ee.id = e.id "
										+ "LEFT JOIN feed_config As fc ON fc.id = sub.id AND fc.account_id = sub.account_id " +
										" WHERE (e.title like '%'||?||'%' or e.content like '%'||?||'%' or ee.full_text like '%'||?||'%')" +
										" AND e.account_id = ?" +
										"    AND (e.unread = 1 OR e.read_timestamp > ?)" +
										"    ORDER BY #{orderByFeed} published #{sort}" +
										"    LIMIT ? OFFSET ?", count, offset, readingOrder, groupByFeed, keyword, keyword, keyword,
				account.id(), String.valueOf(timestamp));
	}

	/**
	 * Feed grouping is fixed to false because all rows share one subscription, and the SQL has
	 * only the #{sort} placeholder.
	 */
	public Observable<List<FeedEntry>> querySubscriptionEntries(Subscription subscription, int count, int offset,
													   boolean includeRead, long timestamp, ReadingGroup.ReadingOrder readingOrder, String keyword) {

		// includeRead drops the unread-or-recently-read condition and pages through every entry of
		// the subscription.
		if (includeRead) {
			return queryEntriesPage("    SELECT e.*, fc.get_fulltext, fc.get_aitext,fc.ai_config,fc.filter_enabled_type,fc.filter_enabled,fc.open_in_browser,fc.get_fulltext_use_feedbin,fc.get_fulltext_auto," +
											"fc.suspend_sync,fc.use_inoreader_icon,"
											+ " ee.full_text,ee.ai_text,ee.progress," +
											"sub.title AS subscription_title, "
											+ "sub.visual_url AS subscription_visual_url "
											+",sub.website AS subscription_website_url  "+
											" FROM entry AS e " +
											"   LEFT JOIN subscription AS sub ON e.subscription_id = sub.id AND e.account_id = sub.account_id" +
											"  LEFT JOIN entry_extra As ee ON ee.id = e.id "
											+ "LEFT JOIN feed_config As fc ON fc.id = sub.id AND fc.account_id = sub.account_id " +
											"WHERE e.subscription_id = ?" +
											"    AND e.account_id = ? " +
											"AND (e.title like '%'||?||'%' or e.content like '%'||?||'%' or ee.full_text like '%'||?||'%') "+
											"  ORDER BY published #{sort}" +
											"    LIMIT ? OFFSET ?", count, offset, readingOrder, false, subscription.id(),
					subscription.accountId(), keyword, keyword, keyword);
		} else {
			// Here timestamp is bound before the keywords because its placeholder comes before the
			// search clause.
			return queryEntriesPage("    SELECT e.*, fc.get_fulltext, fc.get_aitext,fc.ai_config,fc.filter_enabled_type,fc.filter_enabled,fc.open_in_browser,fc.get_fulltext_use_feedbin,fc.get_fulltext_auto," +
											"fc.suspend_sync,fc.use_inoreader_icon, "
											+ " ee.full_text,ee.ai_text,ee.progress," +
											"sub.title AS subscription_title, " +
											"sub.visual_url AS subscription_visual_url" +
											",sub.website AS subscription_website_url " +
											"   FROM entry AS e " +
											"   LEFT JOIN subscription AS sub ON e.subscription_id = sub.id AND e.account_id = sub.account_id" +
											" LEFT JOIN entry_extra As ee ON ee.id = e.id "
											+ "LEFT JOIN feed_config As fc ON fc.id = sub.id AND fc.account_id = sub.account_id " +
											" WHERE e.subscription_id = ?" +
											"    AND e.account_id = ?" +
											"    AND (e.unread = 1 OR e.read_timestamp  > ?) "
											+ "AND (e.title like '%'||?||'%' or e.content like '%'||?||'%' or ee.full_text like '%'||?||'%') "+
											"  ORDER BY published #{sort}" +
											"    LIMIT ? OFFSET ?", count, offset, readingOrder, false, subscription.id(),
					subscription.accountId(), String.valueOf(timestamp), keyword, keyword, keyword);
		}
	}

	/**
	 * Returns entries of feeds with automatic full text whose full text isn't cached yet, newest first.
	 */
	public Observable<List<FeedEntry>> getAutoFullTextEntries() {
		// The WHERE test on fc.get_fulltext_auto drops entries that have no feed_config row,
		// because the NULL from the LEFT JOIN never equals 1; the join acts as an inner join here.
		String sql = " SELECT e.*," +
							 "fc.get_fulltext, fc.get_aitext,fc.ai_config,fc.filter_enabled_type,fc.filter_enabled,fc.open_in_browser,fc.get_fulltext_use_feedbin,fc.get_fulltext_auto," +
							 "fc.suspend_sync    FROM entry as e " +
							 "  LEFT JOIN feed_config As fc ON fc.id = e.subscription_id AND fc.account_id = e.account_id " +
							 "  WHERE( e.full_text_cached != 1 OR e.full_text_cached is NULL)  " +
							 "AND fc.get_fulltext_auto = 1 "
							 + " ORDER " +
							 "BY e.published DESC";
		// Runs synchronously at call time, not on subscription; the returned observable only
		// replays this snapshot and does not react to later changes.
		Cursor cursor = db.query(sql);

		List<FeedEntry> entries = new ArrayList<>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				FeedEntry alternate = FeedEntry.from(cursor);
				entries.add(alternate);
			}
			cursor.close();
		}
		return Observable.just(entries);
	}

	/**
	 * Returns entries whose full text isn't cached yet, newest first.
	 */
	public Observable<List<FeedEntry>> getUncachedFullTextEntries() {
		// Same query without the feed_config filter, so entries of every account and feed are
		// included, with NULL fc columns where no config row exists.
		String sql = " SELECT e.*," +
							 "fc.get_fulltext, fc.get_aitext,fc.ai_config,fc.filter_enabled_type,fc.filter_enabled,fc.open_in_browser,fc.get_fulltext_use_feedbin,fc.get_fulltext_auto," +
							 "fc.suspend_sync    FROM entry as e " +
							 "  LEFT JOIN feed_config As fc ON fc.id = e.subscription_id AND fc.account_id = e.account_id " +
							 "  WHERE( e.full_text_cached != 1 OR e.full_text_cached is NULL)  "
							 + "ORDER " +
							 "BY e.published DESC";
		// Also synchronous; the list is complete before the observable is built.
		Cursor cursor = db.query(sql);

		List<FeedEntry> entries = new ArrayList<>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				FeedEntry alternate = FeedEntry.from(cursor);
				entries.add(alternate);
			}
			cursor.close();
		}
		return Observable.just(entries);
	}

	public Observable<Integer> countUnreadUncached() {
		// Counts across all accounts. cached is a separate flag from full_text_cached and is set
		// by markEntryCached.
		String sql = "    SELECT COUNT(id)" +
							 "    FROM entry" +
							 "    WHERE unread = 1 AND (cached != 1 OR cached is NULL)";
		// A null cursor or an empty result leaves the count at 0.
		Cursor cursor = db.query(sql);
		int count = 0;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return Observable.just(count);
	}

	/**
	 * Pages the same set countUnreadUncached counts, newest first. offset is a row offset: with
	 * count 50, offset 100 returns the third page.
	 */
	public Observable<List<FeedEntry>> getUnreadUncachedPage(int count, int offset) {
		String sql = "    SELECT *" +
							 "    FROM entry" +
							 "    WHERE unread = 1 AND (cached != 1 OR cached is NULL)" +
							 "    ORDER BY published DESC" +
							 "    LIMIT ? OFFSET ?";
		Cursor cursor = db.query(sql, String.valueOf(count), String.valueOf(offset));

		List<FeedEntry> entries = new ArrayList<>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				FeedEntry alternate = FeedEntry.from(cursor);
				entries.add(alternate);
			}
			cursor.close();
		}
		return Observable.just(entries);
	}
	/**
	 * Sets the flag that removes the entry from countUnreadUncached and getUnreadUncachedPage; the
	 * row is found by account and id.
	 */
	public void markEntryCached(FeedEntry entry) {
		ContentValues values = new ContentValues();
		values.put("cached",true);
		db.update("entry", values,
				"account_id = ? AND id = ?",
				entry.accountId(), entry.id());
	}

	/**
	 * Sets the flag tested by getAutoFullTextEntries and getUncachedFullTextEntries, so the entry
	 * drops out of both lists.
	 */
	public void markFullTextCached(FeedEntry entry) {
		ContentValues values = new ContentValues();
		values.put("full_text_cached",true);
		db.update("entry", values,
				"account_id = ? AND id = ?",
				entry.accountId(), entry.id());
	}

	/**
	 * Unstars every entry of the account in one statement, whatever its current state.
	 */
	public void clearStarredEntries(Account account) {
		ContentValues values = new ContentValues();
		values.put("starred", false);
		db.update("entry", values, "account_id = ?", account.id());
	}

	/**
	 * Selects the entry columns plus ee.full_text only, unlike the page queries, which also select
	 * feed_config and subscription columns. Returns null when no row matches.
	 */
	public FeedEntry getEntry(String accountId, String entryId) {
		Cursor cursor = db.query("SELECT e.*,ee.full_text FROM entry AS e  LEFT JOIN entry_extra As ee ON ee.id= e.id  WHERE e.account_id = ?   AND e.id=?",
				accountId, entryId);
		// The cursor is closed on both the found and the not-found path.
		if (cursor != null) {
			if (cursor.moveToNext()) {
				FeedEntry entry = FeedEntry.from(cursor);
				cursor.close();
				return entry;
			}
			cursor.close();
		}
		return null;
	}

	/**
	 * CONFLICT_REPLACE makes SQLite delete the conflicting row before inserting, so for a replaced
	 * row any column not supplied by toContentValues falls back to its default. All entries are
	 * written in one transaction.
	 */
	public void replaceEntries(List<FeedEntry> entries) {
		BriteDatabase.Transaction transaction = db.newTransaction();
		try {
			for (FeedEntry entry : entries) {
				db.insert("entry", entry.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
			}
			transaction.markSuccessful();
		} finally {
			transaction.end();
		}
	}

	/**
	 * Unlike replaceEntries, an existing row is kept and updated, so its columns that
	 * toContentValues does not supply keep their stored values.
	 */
	public void insertOrUpdateEntries(List<FeedEntry> entries) {
		BriteDatabase.Transaction transaction = db.newTransaction();
		try {
			for (FeedEntry entry : entries) {
				// already stored entries are updated in place
				if (db.insert("entry", entry.toContentValues(), SQLiteDatabase.CONFLICT_IGNORE) == -1L) {
					// insert with CONFLICT_IGNORE returns -1 when a constraint blocked the row;
					// the update then writes the same values, matched by id and account.
					db.update("entry", entry.toContentValues(), "id=? AND account_id=?", entry.id(), entry.accountId());
				}
			}
			transaction.markSuccessful();
		} finally {
			transaction.end();
		}
	}

	/**
	 * Groups by exact title within the account.
	 */
	public HashMap<String, List<FeedEntry>> findDuplicatesByTitle(String accountId) {
		return findDuplicateEntries(accountId, true);
	}

	/**
	 * Groups by exact url within the account.
	 */
	public HashMap<String, List<FeedEntry>> findDuplicatesByUrl(String accountId) {
		return findDuplicateEntries(accountId, false);
	}

	/**
	 * Maps each repeated title or url to every entry of the account that carries it; values held
	 * by only one entry, and null or empty keys, are left out. For example, three entries titled A
	 * and one titled B give a single key, A, holding three entries.
	 */
	public HashMap<String, List<FeedEntry>> findDuplicateEntries(String accountId, boolean byTitle) {
		HashMap<String, List<FeedEntry>> entries = new HashMap<>();

		// The HAVING clause keeps only values that occur more than once in the account.
		String sql = byTitle ? "    SELECT title" +
									   "    FROM entry WHERE account_id = ?" +
									   "   group by title having count(*) > 1 " :
							   "    SELECT url" +
							   "    FROM entry WHERE account_id = ?" +
							   " group by url having count(*) > 1 ";
		Cursor cursor = db.query(sql, accountId);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String param = cursor.getString(0);
				// TextUtils.isEmpty also covers null, which GROUP BY returns as its own group, so
				// entries lacking a title or url are never grouped together.
				if (!TextUtils.isEmpty(param)) {
					String sqlInner = byTitle ? "    SELECT *" +
												"    FROM entry " +
												"    WHERE account_id = ?" +
												"    AND title = ?" :
										"    SELECT *" +
										"    FROM entry " +
										"    WHERE account_id = ?" +
										"    AND url = ?";
					// One extra query per duplicate key; each inner cursor is closed before the
					// next key is read.
					Cursor cursorInner = db.query(sqlInner, accountId, param);
					if (cursorInner != null) {
						List<FeedEntry> duplicates = new ArrayList<>();
						while (cursorInner.moveToNext()) {
							FeedEntry entry = FeedEntry.from(cursorInner);
							duplicates.add(entry);
						}
						cursorInner.close();
						entries.put(param, duplicates);
					}
				}
			}
			cursor.close();
		}
		return entries;
	}


	/**
	 * Only read entries with a positive read_timestamp, ordered by when they were read rather than
	 * published. The SQL has no #{orderByFeed} placeholder, and groupByFeed is passed as false.
	 */
	public Observable<List<FeedEntry>> queryReadEntries(Account account, int count, int offset, ReadingGroup.ReadingOrder readingOrder,String keyword) {
		return queryEntriesPage("    SELECT e.*,fc.get_fulltext, fc.get_aitext,fc.ai_config,fc.filter_enabled_type,fc.filter_enabled,fc.open_in_browser,fc.get_fulltext_use_feedbin,fc.get_fulltext_auto," +
										"fc.suspend_sync,fc.use_inoreader_icon," +
										" ee.full_text,ee.ai_text,ee.progress, " +
										"sub.title AS subscription_title, "
										+ "sub.visual_url AS subscription_visual_url  " +
										",sub.website AS subscription_website_url  " +
										"FROM entry AS e" +
										" LEFT JOIN subscription AS sub ON e.subscription_id = sub.id AND e.account_id = sub.account_id" +
										" LEFT JOIN entry_extra As ee ON ee.id = e.id " +
										"LEFT JOIN feed_config As fc ON fc.id = sub.id AND fc.account_id = sub.account_id "+
										" WHERE (e.title like '%'||?||'%' or e.content like '%'||?||'%' or ee.full_text like '%'||?||'%') "+
										"AND e.account_id = ?" +
										"    AND e.unread = 0 AND e.read_timestamp > 0" +
										"    ORDER BY read_timestamp #{sort}" +
										"    LIMIT ? OFFSET ?", count, offset, readingOrder, false,keyword,keyword,keyword, account.id());

	}


	/**
	 * Starred entries of the account in any read state, with the same keyword and feed-grouping
	 * options as the other pages.
	 */
	public Observable<List<FeedEntry>> queryStarredEntries(Account account, int count, int offset, ReadingGroup.ReadingOrder readingOrder, String keyword, boolean groupByFeed) {
		return queryEntriesPage("    SELECT e.*, fc.get_fulltext, fc.get_aitext,fc.ai_config,fc.filter_enabled_type,fc.filter_enabled,fc.open_in_browser,fc.get_fulltext_use_feedbin,fc.get_fulltext_auto," +
										"fc.suspend_sync,fc.use_inoreader_icon, " +
										"ee.full_text,ee.ai_text,ee.progress," +
										"sub.title AS subscription_title, "
										+ "sub.visual_url AS subscription_visual_url "
										+",sub.website AS subscription_website_url  "+
										" FROM entry AS e " +
										" LEFT JOIN subscription AS sub ON e.subscription_id = sub.id AND e.account_id = sub.account_id"
										+ " LEFT JOIN entry_extra As ee ON ee.id = e.id " +
										" LEFT JOIN feed_config As fc ON fc.id = sub.id AND fc.account_id = sub.account_id "+
										"WHERE (e.title like '%'||?||'%' or e.content like '%'||?||'%' or ee.full_text like '%'||?||'%') "+
										"AND e.account_id = ?" +
										"    AND e.starred = 1" +
										"    ORDER BY #{orderByFeed} published #{sort}" +
										"    LIMIT ? OFFSET ?", count, offset, readingOrder, groupByFeed, keyword,keyword,keyword,
				account.id());

	}

	/**
	 * Starred entries whose subscription is in the category; category.accountId() is bound for
	 * both the subquery and the outer filter.
	 */
	public Observable<List<FeedEntry>> queryStarredCategoryEntries(Category category, int count, int offset,
													ReadingGroup.ReadingOrder order, String keyword, boolean groupByFeed) {
		return queryEntriesPage("    SELECT e.*, fc.get_fulltext, fc.get_aitext,fc.ai_config,fc.filter_enabled_type,fc.filter_enabled,fc.open_in_browser,fc.get_fulltext_use_feedbin,fc.get_fulltext_auto," +
										"fc.suspend_sync,fc.use_inoreader_icon," +
										"ee.full_text,ee.ai_text,ee.progress, " +
										"sub.title AS subscription_title, " +
										"sub.visual_url AS subscription_visual_url " +
										",sub.website AS subscription_website_url  " +
										" FROM entry AS e " +
										"   LEFT JOIN subscription AS sub ON e.subscription_id = sub.id AND e.account_id = sub.account_id" +
										"  LEFT JOIN entry_extra As ee ON ee.id = e.id " +
										"LEFT JOIN feed_config As fc ON fc.id = sub.id AND fc.account_id = sub.account_id " +
										"WHERE e.starred = 1" +
										"    AND e.subscription_id IN (" +
										"    SELECT subscription_id" +
										"    FROM subscription_categories" +
										"    WHERE category_id = ?" +
										"    AND account_id = ?)" +
										"    AND e.account_id = ? " +
										"AND (e.title like '%'||?||'%' or e.content like '%'||?||'%' or ee.full_text like '%'||?||'%')" +
										"   ORDER BY #{orderByFeed} published #{sort}" +
										"    LIMIT ? OFFSET ?",
				count, offset, order, groupByFeed, category.id(), category.accountId(), category.accountId(), keyword, keyword, keyword);
	}

	/**
	 * Four query shapes: isTag picks entry_tag or subscription_categories membership, and
	 * includeRead decides whether the unread-or-recently-read filter applies; fastSyncTimestamp is
	 * bound only when that filter is present.
	 */
	public Observable<List<FeedEntry>> queryCategoryEntries(Category category, int count, int offset,
												   boolean includeRead, long fastSyncTimestamp, ReadingGroup.ReadingOrder order, String keyword, boolean groupByFeed, boolean isTag) {

		// Tag form: membership comes from entry_tag rows for this id and account.
		if (isTag) {
			if (includeRead) {
				return queryEntriesPage("    SELECT e.*, fc.get_fulltext, fc.get_aitext,fc.ai_config,fc.filter_enabled_type,fc.filter_enabled,fc.open_in_browser,fc.get_fulltext_use_feedbin,fc.get_fulltext_auto," +
												"fc.suspend_sync,fc.use_inoreader_icon, " +
												"ee.full_text,ee.ai_text,ee.progress, " +
												"sub.title AS subscription_title, " +
												"sub.visual_url AS subscription_visual_url " +
												",sub.website AS subscription_website_url  " +
												" FROM entry AS e " +
												"   LEFT JOIN subscription AS sub ON e.subscription_id = sub.id AND e.account_id = sub.account_id" +
												"  LEFT JOIN entry_extra As ee ON ee.id = e.id " +
												"LEFT JOIN feed_config As fc ON fc.id = sub.id AND fc.account_id = sub.account_id " +
												"WHERE e.id IN (" +
												"    SELECT entry_id" +
												"    FROM entry_tag" +
												"    WHERE tag_id = ?" +
												"    AND account_id = ?)" +
												"    AND e.account_id = ? " +
												"AND (e.title like '%'||?||'%' or e.content like '%'||?||'%' or ee.full_text like '%'||?||'%')" +
												"   ORDER BY #{orderByFeed} published #{sort}" +
												"    LIMIT ? OFFSET ?",
						count, offset, order, groupByFeed, category.id(), category.accountId(), category.accountId(), keyword, keyword, keyword);
			}
			return queryEntriesPage("    SELECT e.*, fc.get_fulltext, fc.get_aitext,fc.ai_config,fc.filter_enabled_type,fc.filter_enabled,fc.open_in_browser,fc.get_fulltext_use_feedbin,fc.get_fulltext_auto," +
											"fc.suspend_sync,fc.use_inoreader_icon, " +
											"ee.full_text,ee.ai_text,ee.progress," +
											"sub.title AS subscription_title, " +
											"sub.visual_url AS subscription_visual_url " +
											",sub.website AS subscription_website_url  " +
											" FROM entry AS e " +
											"   LEFT JOIN subscription AS sub ON e.subscription_id = sub.id AND e.account_id = sub.account_id" +
											" LEFT JOIN entry_extra As ee ON ee.id = e.id " +
											"LEFT JOIN feed_config As fc ON fc.id = sub.id AND fc.account_id = sub.account_id " +
											" WHERE e.id IN (" +
											"    SELECT entry_id" +
											"    FROM entry_tag" +
											"    WHERE tag_id = ?" +
											"    AND account_id = ?)" +
											"    AND e.account_id = ?" +
											"    AND (e.unread = 1 OR e.read_timestamp  > ?) " +
											" AND (e.title like '%'||?||'%' or e.content like '%'||?||'%' or ee.full_text like '%'||?||'%')" +
											"   ORDER BY #{orderByFeed} published #{sort}" +
											"    LIMIT ? OFFSET ?",
					count, offset, order, groupByFeed, category.id(), category.accountId(), category.accountId(),
					String.valueOf(fastSyncTimestamp), keyword, keyword, keyword);
		}
		// Category form through subscription membership, in all read states.
		if (includeRead) {
			return queryEntriesPage("    SELECT e.*, fc.get_fulltext, fc.get_aitext,fc.ai_config,fc.filter_enabled_type,fc.filter_enabled,fc.open_in_browser,fc.get_fulltext_use_feedbin,fc.get_fulltext_auto," +
											"fc.suspend_sync,fc.use_inoreader_icon, " +
											"ee.full_text,ee.ai_text,ee.progress, " +
											"sub.title AS subscription_title, " +
											"sub.visual_url AS subscription_visual_url " +
											",sub.website AS subscription_website_url  " +
											" FROM entry AS e " +
											"   LEFT JOIN subscription AS sub ON e.subscription_id = sub.id AND e.account_id = sub.account_id" +
											"  LEFT JOIN entry_extra As ee ON ee.id = e.id " +
											"LEFT JOIN feed_config As fc ON fc.id = sub.id AND fc.account_id = sub.account_id " +
											"WHERE e.subscription_id IN (" +
											"    SELECT subscription_id" +
											"    FROM subscription_categories" +
											"    WHERE category_id = ?" +
											"    AND account_id = ?)" +
											"    AND e.account_id = ? " +
											"AND (e.title like '%'||?||'%' or e.content like '%'||?||'%' or ee.full_text like '%'||?||'%')" +
											"   ORDER BY #{orderByFeed} published #{sort}" +
											"    LIMIT ? OFFSET ?",
					count, offset, order, groupByFeed, category.id(), category.accountId(), category.accountId(), keyword, keyword, keyword);
		}
		// Category form through subscriptions, limited to unread entries or those read after
		// fastSyncTimestamp.
		return queryEntriesPage("    SELECT e.*, fc.get_fulltext, fc.get_aitext,fc.ai_config,fc.filter_enabled_type," +
										"fc.filter_enabled,fc.open_in_browser,fc.get_fulltext_use_feedbin,fc.get_fulltext_auto," +
										"fc.suspend_sync,fc.use_inoreader_icon, " +
										"ee.full_text,ee.ai_text,ee.progress," +
										"sub.title AS subscription_title, " +
										"sub.visual_url AS subscription_visual_url " +
										",sub.website AS subscription_website_url  " +
										" FROM entry AS e " +
										"   LEFT JOIN subscription AS sub ON e.subscription_id = sub.id AND e.account_id = sub.account_id" +
										" LEFT JOIN entry_extra As ee ON ee.id = e.id " +
										"LEFT JOIN feed_config As fc ON fc.id = sub.id AND fc.account_id = sub.account_id " +
										" WHERE e.subscription_id IN (" +
										"    SELECT subscription_id" +
										"    FROM subscription_categories" +
										"    WHERE category_id = ?" +
										"    AND account_id = ?)" +
										"    AND e.account_id = ?" +
										"    AND (e.unread = 1 OR e.read_timestamp  > ?) " +
										" AND (e.title like '%'||?||'%' or e.content like '%'||?||'%' or ee.full_text like '%'||?||'%')" +
										"   ORDER BY #{orderByFeed} published #{sort}" +
										"    LIMIT ? OFFSET ?",
				count, offset, order, groupByFeed, category.id(), category.accountId(), category.accountId(),
				String.valueOf(fastSyncTimestamp), keyword, keyword, keyword);

	}

	/**
	 * Entries published after the start of today; timestamp is used only when includeRead is
	 * false.
	 */
	public Observable<List<FeedEntry>> queryTodayEntries(Account account, int count, int offset, ReadingGroup.ReadingOrder order,
												boolean includeRead, long timestamp, String keyword, boolean groupByFeed) {
		// All read states, so timestamp is not bound in this branch.
		if (includeRead) {
			return queryEntriesPage("    SELECT e.*, fc.get_fulltext, fc.get_aitext,fc.ai_config,fc.filter_enabled_type,fc.filter_enabled,fc.open_in_browser,fc.get_fulltext_use_feedbin,fc.get_fulltext_auto," +
											"fc.suspend_sync,fc.use_inoreader_icon, " +
											"ee.full_text,ee.ai_text,ee.progress," +
											"sub.title AS subscription_title, " +
											"sub.visual_url AS subscription_visual_url  " +
											",sub.website AS subscription_website_url  " +
											"FROM entry AS e" +
											" LEFT JOIN subscription AS sub ON e.subscription_id = sub.id AND e.account_id = sub.account_id" +
											" LEFT JOIN entry_extra As ee ON ee.id = e.id " +
											"LEFT JOIN feed_config As fc ON fc.id = sub.id AND fc.account_id = sub.account_id " +
											" WHERE (e.title like '%'||?||'%' or e.content like '%'||?||'%' or ee.full_text like '%'||?||'%')" +
											" AND e.account_id = ?" +
											"    AND e.published > ?" +
											"    ORDER BY #{orderByFeed} published #{sort}" +
											"    LIMIT ? OFFSET ?",
					count, offset, order, groupByFeed, keyword, keyword, keyword, account.id(), DateFormatter.todayStartTimestamp());
		}
		// Adds the unread-or-recently-read filter; the start of today is bound before timestamp to
		// follow the placeholder order.
		return queryEntriesPage("    SELECT e.*, fc.get_fulltext, fc.get_aitext,fc.ai_config,fc.filter_enabled_type,fc.filter_enabled,fc.open_in_browser,fc.get_fulltext_use_feedbin,fc.get_fulltext_auto," +
										"fc.suspend_sync,fc.use_inoreader_icon, " +
										"ee.full_text,ee.ai_text,ee.progress," +
										"sub.title AS subscription_title, " +
										"sub.visual_url AS subscription_visual_url " +
										",sub.website AS subscription_website_url  " +
										" FROM entry AS e " +
										" LEFT JOIN subscription AS sub ON e.subscription_id = sub.id AND e.account_id = sub.account_id" +
										" LEFT JOIN entry_extra As ee ON ee.id = e.id " +
										"LEFT JOIN feed_config As fc ON fc.id = sub.id AND fc.account_id = sub.account_id " +
										" WHERE (e.title like '%'||?||'%' or e.content like '%'||?||'%' or ee.full_text like '%'||?||'%')" +
										" AND e.account_id = ?" +
										"  AND e.published > ?" +
										" AND (e.unread = 1 OR e.read_timestamp  > ?)" +
										"    ORDER BY #{orderByFeed} published #{sort}" +
										"    LIMIT ? OFFSET ?",
				count, offset, order, groupByFeed, keyword, keyword, keyword, account.id(), DateFormatter.todayStartTimestamp(),
				String.valueOf(timestamp));
	}

	/**
     * Creates an observable that queries entries in a paged way.
     */
    private Observable<List<FeedEntry>> queryEntriesPage(final String sql, final int count, final int listPage, final ReadingGroup.ReadingOrder readingOrder, final boolean groupByFeed, final String... args) {

        // Only NEWEST_TO_OLDEST gives DESC. Any other value, including null, falls to ASC, because
        // the enum is compared by reference.
        String sort = readingOrder == ReadingGroup.ReadingOrder.NEWEST_TO_OLDEST
							  ? "DESC"
							  : "ASC";

        // Both placeholders are replaced as text; SQL without #{orderByFeed} is not affected by
        // groupByFeed.
        String sqlReplaced = sql.replace("#{sort}", sort).replace("#{orderByFeed}", groupByFeed
																							? "subscription_title asc,"
																							: "");

        // The reference comparison treats an unchanged string instance as no placeholder having
        // been found, and throws before any query is created.
        if (sqlReplaced == sql) {
            throw new IllegalArgumentException("Sort placeholder not found => " + sql);
        }

        // Copies the caller's arguments into an array two slots longer, leaving the caller's array
        // unchanged.
        String[] moreargs = Arrays.copyOf(args, args.length + 2);

        // count and listPage fill the last two slots, so LIMIT ? OFFSET ? must be the final
        // placeholders in the SQL. For keyword, keyword, keyword, account with count 20 and
        // listPage 40, the query ends LIMIT 20 OFFSET 40 and skips the first 40 rows.
        moreargs[moreargs.length - 2] = String.valueOf(count);
        moreargs[moreargs.length - 1] = String.valueOf(listPage);

        // No take(1) here, so the page re-emits whenever the entry table changes. Changes to
        // subscription, entry_extra or feed_config alone do not trigger it, because only entry is
        // registered.
        return db.createQuery("entry", sqlReplaced, moreargs)
                       .mapToList(FeedEntry::from);
    }

	/**
	 * Live count that re-emits on every entry-table change; COUNT always yields exactly one row,
	 * which mapToOne needs.
	 */
	public Observable<Integer> countAllEntries(Account account) {
		String sql = "    SELECT COUNT (id)" +
							 "    FROM entry" +
							 "    WHERE account_id = ? ";

		return db.createQuery("entry", sql, account.id()).mapToOne(c -> c.getInt(0));
	}

	/**
	 * Live unread count for the account.
	 */
	public Observable<Integer> countUnread(Account account) {
		String sql = "    SELECT COUNT (id)" +
							 "    FROM entry" +
							 "    WHERE account_id = ?" +
							 "    AND unread = 1";
		return db.createQuery("entry", sql, account.id()).mapToOne(c -> c.getInt(0));
		}

	/**
	 * Unread entries published after the start of today, the same bound the today queries use.
	 */
	public Observable<Integer> countTodayUnread(Account account) {
		String sql = "    SELECT COUNT (id)" +
							 "    FROM entry" +
							 "    WHERE account_id = ? "+

							 " AND unread = 1 "+

							 " AND published > ? ";
		// The start-of-today value is computed once, when this query is created, not on each
		// re-emission.
		return db.createQuery("entry", sql, account.id(), DateFormatter.todayStartTimestamp()).mapToOne(c -> c.getInt(0));
	}


	/**
     * Returns the number of starred articles in the subscriptions of a category.
     *
     * @param account The account the articles belong to.
     * @param tag     The category whose subscriptions the articles belong to.
     * @return A count of the articles.
     */
    public Observable<Integer> countStarredCategoryEntries(Account account, Category tag) {
        // The account id is bound twice: once for the outer entry filter and once inside the
        // subscription_categories subquery.
        String sql = "    SELECT COUNT (e.id)" +
							 "    FROM entry e" +
							 "    WHERE account_id = ?" +
							 "    AND subscription_id IN (" +
							 "            SELECT subscription_id" +
							 "    FROM subscription_categories" +
							 "    WHERE category_id = ?" +
							 "    AND account_id = ?" +
							 "    )" +
							 "    AND starred = 1";
        return db.createQuery("entry", sql, account.id(), tag.id(), account.id())
                       .mapToOne(c -> c.getInt(0));
    }

	/**
     * Returns the number of articles in the subscriptions of a category.
     *
     * @param account The account the articles belong to.
     * @param tag     The category whose subscriptions the articles belong to.
     * @return A count of the articles.
     */
    public Observable<Integer> countCategoryEntries(Account account, Category tag) {
        // Same query without the starred filter.
        String sql = "    SELECT COUNT (e.id)" +
							 "    FROM entry e" +
							 "    WHERE account_id = ?" +
							 "    AND subscription_id IN (" +
							 "            SELECT subscription_id" +
							 "    FROM subscription_categories" +
							 "    WHERE category_id = ?" +
							 "    AND account_id = ?" +
							 "    )";
        return db.createQuery("entry", sql, account.id(), tag.id(), account.id())
                       .mapToOne(c -> c.getInt(0));
    }

	/**
     * Returns the number of starred articles of an account.
     *
     * @param account The account the articles belong to.
     * @return A count of the articles.
     */
    public Observable<Integer> countStarredEntries(Account account) {
        // Account-wide starred count, live like the other counts.
        String sql = "    SELECT COUNT (id)" +
							 "    FROM entry" +
							 "    WHERE account_id = ?" +
							 "    AND starred = 1";

        return db.createQuery("entry", sql, account.id()).mapToOne(c -> c.getInt(0));
    }

	/**
	 * Counts unread entries through subscription membership only; entry_tag rows are not consulted
	 * here.
	 */
	public Observable<Integer> countCategoryUnread(Account account, Category tag) {

		String sql = "    SELECT COUNT (e.id)" +
							 "    FROM entry e" +
							 "    WHERE account_id = ?" +
							 "    AND subscription_id IN (" +
							 "            SELECT subscription_id" +
							 "    FROM subscription_categories" +
							 "    WHERE category_id = ?" +
							 "    AND account_id = ?" +
							 "    )" +
							 "    AND unread = 1";
		return db.createQuery("entry", sql, account.id(), tag.id(), account.id())
					   .mapToOne(c -> c.getInt(0));
	}

	/**
	 * Deletes read, unstarred and untagged entries published before the cutoff, then the extras left without an entry.
	 */
	public void deleteOldReadEntries(int keep) {
		// keep is passed to DateFormatter together with a log message, and the result is the
		// cutoff string used by both passes below.
		String timestamp = DateFormatter.cutoffTimestamp(keep,"remove read entries older than");
		// Entries referenced in entry_tag survive even when read, unstarred and older than the
		// cutoff. execute sends no table notification, so live entry queries do not re-run after
		// this delete.
		db.execute(
				"DELETE FROM entry" +
						" WHERE unread = 0 AND " +
						"starred = 0 AND " +
						"published < " + timestamp
						+" AND id not in (select entry_id from entry_tag)");

		// Second pass: entry_extra rows published before the same cutoff are checked one by one,
		// and each whose id no longer has an entry row is deleted. Extras of entries that were
		// kept, such as starred or tagged ones, stay.
		Cursor staredQuery = db.query("select id from entry_extra where published < ?", timestamp);
		while (staredQuery!=null&&staredQuery.moveToNext()){
			String id = staredQuery.getString(staredQuery.getColumnIndex("id"));
			// Matches on id alone, across all accounts, so an extra is kept while any account
			// still has an entry with that id.
			Cursor staredItemQuery = db.query("select count(*) from entry where id = ?",id);
			if(staredItemQuery!=null){
				if(staredItemQuery.moveToNext()){
					// Deleted only when the count is 0; a missing result row leaves the extra in
					// place.
					if(staredItemQuery.getInt(0)==0){
						db.delete("entry_extra","id = ?",id);
					}
				}
				staredItemQuery.close();
			}
		}
		// The outer cursor is closed only after the loop has finished.
		if(staredQuery!=null){staredQuery.close();}
	}

	/**
	 * Deletes every entry of the account through db.delete, which notifies entry-table queries;
	 * entry_extra rows for those ids are left in place.
	 */
	public void deleteEntriesForAccount(String accountId) {
		db.delete("entry", "account_id = ?", accountId);
	}

	/**
	 * Removes unstarred entries whose subscription id matches no subscription row in any account.
	 * A NULL subscription_id makes NOT IN unknown, so such rows are kept.
	 */
	public void deleteOrphanedEntries() {
		Logger.debug("remove orphaned entries");
		// As in deleteOldReadEntries, execute sends no change notification to live entry queries.
		db.execute("DELETE FROM entry" +
					 " WHERE subscription_id" +
					 " NOT IN (SELECT id FROM subscription)" +
							" AND starred = 0");
	}
}
