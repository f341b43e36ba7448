/*
 * Background WorkManager job that fetches full article text for the entries the preferences select
 * and saves it locally. doWork runs cacheFullText, which picks the entry query, subscribes to it
 * and loads the original content for each entry. Fetched texts collect in a shared pending list
 * and are written ten at a time in one transaction by storeBatch; the remainder is written when
 * the query completes. After cacheFullText returns, doWork schedules the extra cache work and
 * reports success regardless of outcome.
 */
package allen.town.focus.reader.service.work;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.api.mercury.OriginalContentLoader;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus.reader.service.WorkScheduler;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus_common.util.Logger;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.sqlbrite.BriteDatabase;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class CacheFullTextWork extends Worker {
	/**
	 * Holds the query subscription, so a later cacheFullText call on this worker first cancels an
	 * earlier one that is still active.
	 */
	private Subscription subscription = null;
	public ReaderDatabase database;


	public CacheFullTextWork(@NonNull Context appContext, @NonNull
			WorkerParameters workerParams) {
		super(appContext, workerParams);
		Logger.info("created");
		database = MyApp.getDatabase(appContext);
	}

	private void unsubscribeFullText() {
		if (subscription != null && !subscription.isUnsubscribed()) {
			Logger.info("unsubscribe full text old");
			subscription.unsubscribe();
		}
	}

	/**
	 * The whole batch is saved inside one transaction. end() runs even if a save throws, and markSuccessful() is
	 * reached only when every item was saved. The batch is cleared only when nothing threw.
	 */
	private void storeBatch(final List<FullTextItem> batch) {
		if (!batch.isEmpty()) {
			BriteDatabase.Transaction t = database.getTransaction();
			try {
				for (FullTextItem value : batch) {
					MyApp.getDatabase(getApplicationContext())
							.getEntryExtra()
							.saveFullText(value.entry, value.text, 0);
					database.getItemStore().markFullTextCached(value.entry);
				}
				t.markSuccessful();
			} finally {
				t.end();
			}
			batch.clear();
		}
	}

	private void cacheFullText() {
		unsubscribeFullText();
		Observable<List<FeedEntry>> entries;
		// On, the global auto-full-text preference takes every feed; off, only feeds with their own switch on.
		if (Prefs.isAutoGetFullGlobal(getApplicationContext())) {
			entries = database.getItemStore().getUncachedFullTextEntries();
		} else {
			entries = database.getItemStore().getAutoFullTextEntries();
		}

		final List<FullTextItem> pending = new ArrayList<>();


		// Schedulers.immediate() subscribes on the worker's own thread rather than on another
		// scheduler, as does each content load below.
		subscription = entries
				.subscribeOn(Schedulers.immediate())
				.subscribe(new Subscriber<List<FeedEntry>>() {
					// stores the collected texts in batches of 10
					private void addItem(List<FullTextItem> batch, FeedEntry
							entry, String text) {
						batch.add(new FullTextItem(entry, text));
						// A successful store clears the list, so each flush writes the ten items
						// gathered since the previous one.
						if (batch.size() == 10) {
							storeBatch(batch);
						}
					}

					@Override
					public void onNext(List<FeedEntry> t) {
						if (t == null) return;
						for (final FeedEntry entry : t) {
							new OriginalContentLoader().getOriginalContent
									(entry.url(),
											entry.getFullTextUseFeedbin())
									.subscribeOn(Schedulers.immediate())
									.subscribe(text -> addItem(pending,
											entry, text), throwable -> {
										// A failed load is logged and sent to Crashlytics, and
										// only that entry is left out; the other entries in the
										// list are still loaded.
										Logger.error(throwable,
												"cache full text entry error");
										FirebaseCrashlytics.getInstance()
												.recordException(throwable);
									});
						}
					}

					@Override
					public void onCompleted() {
						// Writes the last partial batch of fewer than ten items that addItem did
						// not flush.
						storeBatch(pending);
						Logger.info("cache full text completed");
					}

					@Override
					public void onError(Throwable e) {
						Logger.error(e, "cache full text error");
					}
				});
	}

	@NonNull
	@Override
	public Result doWork() {
		cacheFullText();
		WorkScheduler.startExtraCacheWork(getApplicationContext());
		return Result.success();
	}

	/**
	 * Pairs an entry with its fetched text until storeBatch saves the text and marks the entry as
	 * full-text cached.
	 */
	class FullTextItem {
		public FeedEntry entry;
		public String text;

		public FullTextItem(FeedEntry entry, String text) {
			this.entry = entry;
			this.text = text;
		}
	}
}
