/*
 * WorkManager job that downloads the images in unread entries into Glide's disk cache, then marks
 * those entries as cached. The mark goes to the item store, or to the entry-extra store when the
 * input flag is_full_text is true. startCaching checks the caching preference and the network,
 * counts the entries, loads that many and streams them one at a time. Each entry is added to a
 * shared pending list and counted in the progress notification before its images download. Entries
 * not dropped for an unknown host or an interrupt are committed in batches of ten, and the rest on
 * completion.
 */
package allen.town.focus.reader.service.work;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus.reader.util.ListUtils;
import allen.town.focus.reader.util.NetworkUtils;
import allen.town.focus_common.util.Logger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.squareup.sqlbrite.BriteDatabase;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class CacheWork extends Worker {
	private NotificationManager notificationManager;

	private Subscription imageSubscription = null;
	private Subscription textSubscription = null;
	/**
	 * completedCount rises as each entry enters the stream; totalCount is set from the count
	 * query. startCaching resets both to 0 at the start of each run.
	 */
	private final AtomicInteger completedCount = new AtomicInteger();
	private boolean showNotification = false;
	private final AtomicInteger totalCount = new AtomicInteger();
	public ReaderDatabase database;
	private RequestManager glide;
	RequestOptions requestOptions;
	/**
	 * Read once from the input data. It selects the count and page queries, the store that
	 * receives the cached mark, and the notification channel and id (100 rather than 99).
	 */
	boolean fullText = false;

	public CacheWork(@NonNull Context appContext, @NonNull WorkerParameters params) {
		super(appContext, params);
		notificationManager = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Logger.info("created");
		database = MyApp.getDatabase(appContext);
		glide = Glide.with(appContext);
		requestOptions = new RequestOptions();
		fullText = getInputData()
				.getBoolean("is_full_text", false);
	}


	private void unsubscribeOld() {
		if (imageSubscription != null && !imageSubscription
				.isUnsubscribed()) {
			Logger.info("unsubscribe old");
			imageSubscription.unsubscribe();
		}
	}

	/**
	 * Reposts under the same id each time, so the one notification updates in place. Its Stop
	 * action cancels this work through WorkManager's cancel intent for this work id.
	 */
	private void showProgressNotification() {
		if (showNotification) {
			PendingIntent cancelIntent =
					WorkManager.getInstance(getApplicationContext())
							.createCancelPendingIntent(getId());
			Notification notification = new NotificationCompat.Builder
					(getApplicationContext(),
							fullText ? "Image_full_cache" : "Image_cache")
					.setContentTitle(getApplicationContext().getString(R.string
							.caching_offline))
					.setContentText(getApplicationContext().getString(R.string
									.caching_progress, completedCount.get(),
							totalCount.get()))
					.setOngoing(true)
					.addAction(R.drawable.ic_action_clear,
							getApplicationContext().getString(R.string.stop),
							cancelIntent)
					.setProgress(totalCount.get(), completedCount.get(), false)
					.setSmallIcon(R.drawable.logo)
					.build();
			notificationManager.notify(fullText ? 100 : 99, notification);
		}
	}

	/**
	 * Takes and returns Object because the pipeline uses raw Observables. The count is passed as
	 * the page query's first argument, with 0 as the second.
	 */
	private Object loadEntries(Object t) {
		Integer needImgCount = (Integer) t;
		if (fullText) {
			return database.getEntryExtra().queryUnreadEntries
					(needImgCount, 0);
		} else {
			return database.getItemStore()
					.getUnreadUncachedPage(needImgCount, 0);
		}
	}

	/**
	 * Used as a per-entry filter in wifi-only mode. After wifi is lost, later entries are dropped
	 * while the stream still runs to its end.
	 */
	private Object isOnWifi(Object t) {
		return NetworkUtils.isWifiConnected(getApplicationContext());
	}

	/**
	 * Once WorkManager stops this worker, every later entry is filtered out, so stopping ends the
	 * downloads without an error.
	 */
	private Object notStopped(Object t) {
		return !isStopped();
	}

	/**
	 * Runs in doOnNext, before the subscriber's onNext. The entry is therefore already pending and
	 * counted when its downloads start, and onNext removes it again on an unknown host or an
	 * interrupt.
	 */
	private void collectEntry(List<FeedEntry> batch, Object t) {
		completedCount.incrementAndGet();
		showProgressNotification();
		batch.add((FeedEntry) t);
	}

	/**
	 * Opens one transaction for the whole batch and ends it in finally. The list is cleared only
	 * when every mark succeeded and the commit was reached.
	 */
	private void storeBatch(final List<FeedEntry> batch) {
		if (!batch.isEmpty()) {
			BriteDatabase.Transaction t = database.getTransaction();
			try {
				for (FeedEntry value : batch) {
					if (fullText) {
						database.getEntryExtra().markCached
								(value);
					} else {
						database.getItemStore()
								.markEntryCached(value);
					}
				}
				t.markSuccessful();
			} finally {
				t.end();
			}
			batch.clear();
		}
	}


	private void startCaching() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		showNotification = prefs
				.getBoolean(getApplicationContext().getString(R.string
								.pref_image_caching_notification_key),
						true);

		String mode = prefs.getString(getApplicationContext().getString(R
				.string.pref_cache_image_key), getApplicationContext()
				.getString(R.string.pref_image_caching_default_value));
		// "never" stops an earlier run and caches nothing. "wifi" needs wifi now and, through the
		// filter below, for each entry. Any other value caches on any network.
		if ("never".equals(mode)) {
			Logger.info("user choose never cache image");
			unsubscribeOld();
			return;
		}
		boolean isWifiOnly = "wifi".equals(mode);
		if (isWifiOnly) {
			if (!NetworkUtils.isWifiConnected(getApplicationContext())) {
				Logger.info("no wifi");
				return;
			}
		}
		// Clears the previous run's subscription, notification and counters before counting again.
		unsubscribeOld();
        cancelNotification();
        totalCount.set(0);
        completedCount.set(0);
		Observable entries;
		Observable imagesNeeded;
		if (fullText) {
			imagesNeeded = database.getEntryExtra().countUnread();
        } else {
			imagesNeeded = database.getItemStore().countUnreadUncached();
		}

        // The count both sets the notification total and becomes the page size in loadEntries. The
        // loaded list is then flattened so each entry flows through on its own.
        entries = imagesNeeded
				.doOnNext(count -> totalCount.set((Integer) count))
				.flatMap(numImages -> {
                    Logger.info("caching images for %d entries", numImages);
                    return Observable.just(numImages);
                })
                .flatMap(this::loadEntries)
                .flatMap(list -> Observable.from((List) list));
        if (isWifiOnly) {
            entries = entries.filter(this::isOnWifi);
        }
        entries = entries.filter(this::notStopped);
		final List<FeedEntry> pending = new ArrayList<>();
		imageSubscription = entries
				.doOnNext(entry -> collectEntry(pending, entry))
				.subscribeOn(Schedulers.immediate())
				.subscribe(new Subscriber<FeedEntry>() {

					@Override
					public void onNext(FeedEntry entry) {
						for (String imgUrl : extractImageUrls(entry)) {
							// Other download failures are logged and the next image is tried. An
							// unknown host or an interrupt abandons the rest of this entry's
							// images and leaves the entry uncached for the next run.
							try {
								downloadImage(imgUrl, entry.url());
							} catch (ExecutionException e) {
								Logger.error(e, "download image error");
								// Glide fails with a GlideException; the network error is among its
								// root causes, wrapped in an HttpException.
								Throwable cause = e.getCause();
								if (cause instanceof GlideException) {
									for (Throwable root : ((GlideException) cause).getRootCauses()) {
										// Walks each root cause's chain so an UnknownHostException
										// nested at any depth is found. Finding one replaces
										// cause, so the check below abandons the entry.
										for (Throwable t = root; t != null; t = t.getCause()) {
											if (t instanceof UnknownHostException) {
												cause = t;
											}
										}
									}
								}
								if (cause instanceof UnknownHostException) {
									pending.remove(entry);
									return;
								}
							} catch (InterruptedException e) {
								Logger.warn("image interrupted %s",
										e.getMessage());
								pending.remove(entry);
								return;
							}
						}
						// Flushes once 10 entries are collected; the remainder is stored in
						// onCompleted.
						if (pending.size() >= 10) {
							storeBatch(pending);
						}
					}

					@Override
					public void onCompleted() {
						Logger.info("completed");
                        // Writes the remaining fewer-than-ten entries and removes the progress
                        // notification.
                        storeBatch(pending);
                        cancelNotification();
					}

					@Override
					public void onError(Throwable e) {
						Logger.error(e, "cache image error");
						cancelNotification();
					}
				});
	}

	@NonNull
	@Override
	public Result doWork() {
		startCaching();
		return Result.success();
	}

	@Override
	public void onStopped() {
	}


	/**
	 * Blocks until Glide finishes the request, because get() waits on it; empty urls are skipped.
	 * The Referer is the article url, or the image url itself when the article has none.
	 * DiskCacheStrategy.DATA keeps the fetched source data in Glide's disk cache.
	 */
	public void downloadImage(String imageUrl, String referrer) throws
			ExecutionException, InterruptedException {
		if (!TextUtils.isEmpty(imageUrl)) {
			GlideUrl glideUrl = new GlideUrl(imageUrl,
					new LazyHeaders.Builder().addHeader("Referer", TextUtils.isEmpty(referrer) ?
							imageUrl :
							referrer).build());
			glide
					.load(glideUrl)
					.diskCacheStrategy(DiskCacheStrategy.DATA)
					.priority(Priority.LOW)
					.submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
					.get();
		}
	}

	public List<String> extractImageUrls(FeedEntry entry) {
		List<String> list = ListUtils.newArrayList();
		String
				html = entry.content();
		if (!TextUtils.isEmpty(html)) {
			// Relative sources resolve against the site root, as ArticleView's base URL does.
			Uri site = Uri.parse(TextUtils.isEmpty(entry.url()) ? "" : entry.url());
			for (Element img : Jsoup.parse(html, site.getScheme() == null ? "" : site.getScheme() + "://" + site.getAuthority() + "/").select("img")) {
				list.add(img.attr("abs:src"));
			}
		} else {
			Logger.info("not extractImage for empty content");
		}
		return list;
	}

	public void cancelNotification() {
		notificationManager.cancel(fullText ? 100 : 99);
	}
}
