/*
 * Keeps a local RSS account up to date by fetching each subscribed feed over HTTP, parsing it with
 * Rome and storing the entries not already in the database. A sync runs sync, then
 * syncSubscriptions, then syncFeedsConcurrently, which runs syncFeedTask for each feed on a thread
 * pool; each task calls refreshFeed, which uses fetchFeed, parseEntries and saveEntries. All tasks
 * share the feedsFetched counter, and syncPreferences holds one last-sync time for the account and
 * one for each feed. Folder and rename operations write the category, subscription_categories and
 * subscription tables directly. The read and star functions only wrap the given ids in observables
 * from localApi.
 */
package allen.town.focus.reader.api.localRss

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus.reader.SyncApi
import allen.town.focus.reader.api.ApiRequestException
import allen.town.focus.reader.api.feedly.FeedlySearchResponse
import allen.town.focus.reader.api.feedly.FeedlySearchResponse.FeedlySearchResult
import allen.town.focus.reader.data.Account
import allen.town.focus.reader.data.Category
import allen.town.focus.reader.data.FeedEntry
import allen.town.focus.reader.data.Subscription
import allen.town.focus.reader.event.InfoMessageEvent
import allen.town.focus.reader.event.ResetEvent
import allen.town.focus.reader.event.TitleEvent
import allen.town.focus.reader.event.UrlEvent
import allen.town.focus.reader.service.SyncService
import allen.town.focus.reader.ui.reading.CategoryGroup
import allen.town.focus.reader.util.DateFormatter
import allen.town.focus.reader.util.HtmlUtils
import allen.town.focus.reader.util.NotificationUtils
import allen.town.focus.reader.util.UuidGenerator
import allen.town.focus_common.util.Logger

import android.content.ContentValues
import android.content.Context
import android.os.SystemClock
import android.text.TextUtils

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rometools.rome.feed.synd.SyndEntry
import com.rometools.rome.feed.synd.SyndFeed
import com.rometools.rome.io.SyndFeedInput
import com.rometools.rome.io.XmlReader
import com.squareup.sqlbrite.BriteDatabase

import java.io.IOException
import java.io.StringReader
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CompletionService
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers

/**
 * Both constructor arguments are passed on to SyncService, and the init block applies !! to
 * account, so a null account throws while the object is being built.
 */
class LocalRssSyncManager(context: Context?, account: Account?) : SyncService(context, account) {
    private val localApi: OpmlManager
    private val httpClient: OkHttpClient
    /**
     * The number of feeds refreshed before premium is checked, and the count above which the limit
     * warning is posted.
     */
    private val freeFeedLimit = 50

    /**
     * Never reset, so the count keeps growing across later syncs run by the same instance.
     */
    private val feedsFetched = AtomicInteger()

    /**
     * Any exception from syncSubscriptions ends here. Because setLastSync is the last step there,
     * a failed sync leaves the account's last-sync time unchanged.
     */
    override fun sync() {
        try {
            syncSubscriptions()
        } catch (e: Exception) {
            // Each failure is recorded in Crashlytics and logged, and the user sees the sync_error
            // string through a UrlEvent.
            FirebaseCrashlytics.getInstance().recordException(e)
            Logger.error("sync local account failed $e")
            MyApp.getEventBus(context)
                .post(UrlEvent(context.getString(R.string.sync_error)))
        }
    }

    @Throws(IOException::class)
    private fun syncSubscriptions() {
        // Suspended feeds are still part of this list. syncFeedsConcurrently removes them before
        // starting any work.
        val feeds: List<Subscription> = database.entryStore.getSubscriptions(account)
        var lastSync: Long =
            if (syncPreferences.hasLastSync(account.id())) syncPreferences.getLastSync(account.id())
                .time else 0
        lastSync *= 1000
        // The account-level time is passed along, but feeds are filtered by their own per-feed
        // time from feedCacheKey in refreshFeed.
        syncFeedsConcurrently(lastSync, feeds)
        // Runs only after every feed task has been collected, because syncFeedsConcurrently blocks
        // until all results are taken.
        onStreamContentSynced()
        // Stamped with the current time after the feeds are processed, not with a time taken
        // before the fetch started.
        syncPreferences.setLastSync(account.id(), Date())
    }

    /**
     * Feed images given as data URIs are dropped so they are never stored as visual_url. Any other
     * value, including null, is returned unchanged.
     */
    private fun filterVisualUrl(visualUrl: String?): String? {
        return if (HtmlUtils.isDataUri(visualUrl)) {
            null
        } else visualUrl
    }

    /**
     * Builds a per-feed key in the same syncPreferences key space as the account id. For example,
     * account "a1" and feed "f9" give "a1_f9".
     */
    private fun feedCacheKey(feed: Subscription): String {
        return account.id() + "_" + feed.id()
    }

    /**
     * Blocks the calling thread until every submitted feed task has finished, then stops the pool.
     */
    @Throws(IOException::class)
    private fun syncFeedsConcurrently(
        lastSyncStream: Long,
        localSubscriptions: List<Subscription>
    ) {
        // Use a fixed thread pool for background work
        val executor: ExecutorService = Executors.newFixedThreadPool(
            if (Runtime.getRuntime().availableProcessors() > 2)
                Runtime.getRuntime().availableProcessors() / 2
            else
                1,
            { r ->
                // Create low-priority threads
                Thread(r).apply { priority = Thread.MIN_PRIORITY }
            })

        // Create a CompletionService to handle results as they complete
        val completionService: CompletionService<Int> =
            ExecutorCompletionService<Int>(executor)

        // Filter out feeds with suspendSync enabled before starting tasks
        val unsuspendedFeeds: List<Subscription> =
            localSubscriptions.filter { feed -> !feed.feedConfig().suspendSync }

        // Only posts a warning here. Every unsuspended feed is still submitted, and the actual
        // limit is applied in syncFeedTask.
        if (unsuspendedFeeds.size > freeFeedLimit) {
            if (!MyApp.getInstance().isPurchase(null, false)) {
                Logger.info("premium required for $freeFeedLimit or more feeds ")
                MyApp.getEventBus(context)
                    .post(TitleEvent(context.getString(R.string.local_sub_limit_error)))
            }
        }
        val startTime = SystemClock.elapsedRealtime()
        // Submit sync tasks for each feed
        for (feed in unsuspendedFeeds) {
            // The wrapper catches everything, so a failing feed produces a result of 0 rather than
            // an exception from the future.
            completionService.submit(Callable { syncFeedTask(feed) })
        }

        // Collect results as they complete
        var totalUnreadCount: Int = 0
        // One take per submitted task, so the loop returns only when every feed has finished. The
        // total adds the new-entry counts returned by refreshFeed.
        for (i in unsuspendedFeeds.indices) {
            try {
                val result: Future<Int> = completionService.take()
                totalUnreadCount += result.get()
            } catch (e: Exception) {
                // a failed feed adds nothing to the count
            }
        }

        // Shutdown executor
        executor.shutdownNow()

        // Log the result
        val endTime = SystemClock.elapsedRealtime()
        // The elapsed time is whole seconds from integer division, so a sync under 1 second logs
        // 0.
        Logger.info(
            "get %d unread items in %d sec",
            totalUnreadCount,
            (endTime - startTime) / 1000
        )
    }


    /**
     * Returns the number of entries this feed added. It returns 0 when the feed is skipped by the
     * limit or when any exception occurs, including network or parse errors from fetchFeed.
     */
    private fun syncFeedTask(feed: Subscription): Int {
        return try {
            // feedsFetched is shared by all tasks of this instance, and getAndIncrement
            // compares the old value: the tasks that see 0 through 49 pass, so 50 feeds are
            // refreshed before premium is checked. Tasks run concurrently, so which feeds get
            // through depends on start order, not list order.
            if (feedsFetched.getAndIncrement() < freeFeedLimit || MyApp.getInstance()
                    .isPurchase(null, false)
            ) {
                // Runs on a pool thread, so everything inside refreshFeed, including database
                // writes, happens off the caller's thread.
                refreshFeed(feed)
            } else {
                0
            }
        } catch (e: Exception) {
            Logger.warn(e, "Can't fetch feed " + feed.feedUrl())
            0
        }
    }

    /**
     * Fetches one feed, keeps the entries newer than the feed's stored time, updates the feed's
     * metadata, saves the entries not already stored, and returns how many were added.
     */
    private fun refreshFeed(feed: Subscription): Int {
        val itemsToCheck = ArrayList<FeedEntry>()
        val itemsToSave = ArrayList<FeedEntry>()

        // get since when we want to have articles
        val start = Date()
        // With no stored time, lastSync is 0, so on the first sync every entry that has a date
        // passes the filter in parseEntries.
        val lastSync: Long = if (syncPreferences.hasLastSync(feedCacheKey(feed))) {
            syncPreferences.getLastSync(feedCacheKey(feed)).time
        } else {
            0
        }

        Logger.info(
            "sync stream content newer for %s than %s",
            feed.title(),
            DateFormatter.format(lastSync, "yyyy-MM-dd HH:mm:ss")
        )
        // Blocking network call. Its exceptions escape refreshFeed and become 0 in syncFeedTask.
        val romeFeed: SyndFeed = fetchFeed(feed.feedUrl())
        Logger.debug("sync entries for %s", romeFeed.entries.size)
        // When an entry's date is not above lastSync it is dropped before any database work. For
        // example, with a stored time of 1000, an entry published at 900 is skipped.
        val entries = parseEntries(romeFeed, feed, start, true, lastSync)
        itemsToCheck.addAll(entries)

        Logger.debug("after filter entries for %s", itemsToCheck.size)

        // Sort entries by published date, newest first
        if (itemsToCheck.size > 1) {
            // Newest first. Entries without a published date sort to the end, because
            // compareValues treats null as smallest and the comparator reverses it.
            itemsToCheck.sortWith(PublishedDateComparator())
        }

        // Remember the latest published date of the current feed
        val first = itemsToCheck.firstOrNull()
        if (first != null) {
            // The stored per-feed time becomes the newest published date among the filtered
            // entries, not the fetch time. The next sync therefore keeps only entries published
            // after it.
            val pub: Date = first.published()
            // This is written before saveEntries runs. If no entry passed the filter, the previous
            // time stays.
            syncPreferences.setLastSync(feedCacheKey(feed), pub)
            Logger.info(
                "set last sync time for %s , %s",
                feed.title(),
                DateFormatter.format(pub.time, "yyyy-MM-dd HH:mm:ss")
            )
        }

        // Prepare content values for updating the feed metadata
        val values = ContentValues()
        // The feed's own title is used only when the local title is empty, so a title set through
        // renameSubscription is kept.
        if (TextUtils.isEmpty(feed.title())) {
            values.put("title", romeFeed.getTitle())
        }
        // The image URL is stored only when the feed has an image and its URL is not a data URI.
        romeFeed.getImage()?.let { image ->
            filterVisualUrl(image.url)?.let { visualUrl ->
                values.put("visual_url", visualUrl)
            }
        }
        if (!TextUtils.isEmpty(romeFeed.getLink())) {
            values.put("website", romeFeed.getLink())
        }
        // Skips the database update when the feed gave no title to fill, no usable image and no
        // link.
        if (values.size() > 0) {
            // Update the feed metadata in the database
            database.entryStore.updateSubscription(account, values, feed.id())
        }
        // Ids already stored for this feed. Removing them means a re-fetched entry with a newer
        // date is not inserted a second time.
        val unreadIds =
            database.entryStore.getEntryIds(account, feed.id())
        // only leave articles which wasn't fetched before
        itemsToCheck.removeAll { entry -> unreadIds.contains(entry.id()) }
        for (entry in itemsToCheck) {
            itemsToSave.add(entry)
        }

        // Insert remaining items and trigger notifications if necessary
        val added = saveEntries(itemsToSave, feed)

        // The notification is not part of the return value. The lookup runs on the io scheduler
        // and the callback on the main thread, possibly after this method and the executor have
        // finished.
        if (added > 0) {
            database.entryStore.observeFeedConfig(account, feed.id())
                .first()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { feedConfig ->
                    if (feedConfig.showNewNotify) {
                        // The notification id is the sum of the feed id's character codes. For
                        // example, "ab" gives 97 + 98 = 195. Feed ids whose characters add up to
                        // the same total get the same id.
                        var sum = 0
                        for (c in feed.id().toCharArray()) {
                            sum += c.code
                        }
                        Logger.debug("show new notify for feed id: $sum count: $added")
                        NotificationUtils.showNotification(
                            context,
                            feed.title(),
                            context.getString(R.string.sync_feed_notification, added),
                            sum
                        )
                    }
                }
        }
        return added
    }


    /**
     * Only logs and emits the same subscription again. No database row is removed here.
     */
    override fun unsubscribeFunction(): Func1<Subscription, Observable<Subscription>> {
        return Func1 { subscription ->
            Logger.info("unsubscribe %s", subscription)
            Observable.just(subscription)
        }
    }

    /**
     * Nothing runs until the observable is subscribed. The insert then happens on whatever
     * scheduler the subscriber uses, and the single emitted value is null.
     */
    override fun subscribe(feedId: String, title: String): Observable<Void?> {
        return Observable.just(0).map<Void?> { integer ->
            val values: ContentValues = ContentValues()
            values.put("account_id", account.id())
            values.put("title", title)
            // feedId must contain "http". Any prefix before it, such as "feed:", is cut off.
            // Without "http", indexOf gives -1 and substring throws.
            values.put(
                "feed_url",
                feedId.substring(feedId.indexOf("http"))
            )
            // Local subscriptions get a fresh UUID as their id, so subscribing to the same URL
            // twice creates two rows with different ids.
            values.put("id", UuidGenerator.generateUuid())
            database.database
                .insert("subscription", values, 4)
            null
        }
    }

    override fun getApi(): SyncApi {
        return localApi
    }

    /**
     * Applies folder changes for one subscription in a fixed order: remove the listed links,
     * create and link an optional new folder, then add links to the existing folders.
     */
    override fun chooseFolder(
        id: String,
        feedTitle: String,
        addList: MutableList<String>,
        removeList: MutableList<String>,
        newFolderName: String,
        removeSubCatList: MutableList<String>,
        addSubCatNameList: MutableList<String>
    ) {
        // The writes below go through database.database while this transaction is open.
        // markSuccessful followed by end commits them together.
        val db: BriteDatabase.Transaction = database.transaction
        //delete first
        if (removeList.size > 0) {
            // Builds one placeholder for each removed category. For example, removeList
            // ["c1","c2"] gives "category_id IN (?,?)" with args [accountId, id, "c1", "c2"].
            val sb: StringBuilder =
                StringBuilder()
                    .append("account_id = ? AND subscription_id = ? AND category_id IN (")
            for (catId: String in removeList) {
                sb.append("?,")
            }
            // Removes the trailing comma left by the loop before closing the parenthesis. This
            // runs only when the list is not empty, so there is always a comma to remove.
            sb.deleteCharAt(sb.length - 1).append(")")
            val whereArgs: Array<String> = arrayOf(account.id(), id) + removeList
            database.database.delete(
                "subscription_categories",
                sb.toString(),
                *whereArgs
            )
        }
        if (!TextUtils.isEmpty(newFolderName)) {
            // The new folder gets its own UUID, and that same id is used for the link row right
            // after it.
            val newCategoryId: String = UuidGenerator.generateUuid()
            database.database.insert(
                "category",
                Category.from(
                    newCategoryId,
                    account.id(),
                    newFolderName,
                    ""
                ).toContentValues(System.currentTimeMillis(), ""),
                5
            )
            val subCatValues: ContentValues =
                ContentValues()
            subCatValues.put("account_id", account.id())
            subCatValues.put("category_id", newCategoryId)
            subCatValues.put("subscription_id", id)
            database.database.insert(
                "subscription_categories",
                subCatValues,
                4
            )
        }
        if (addList.size > 0) {
            for (catId: String in addList) {
                val values: ContentValues = ContentValues()
                values.put("account_id", account.id())
                values.put("category_id", catId)
                values.put("subscription_id", id)
                database.database.insert(
                    "subscription_categories",
                    values,
                    4
                )
            }
        }

        // Commits the transaction. The event is posted only after end returns.
        db.markSuccessful()
        db.end()
        MyApp.getEventBus(context)
            .post(InfoMessageEvent(context.getString(R.string.choose_folder_success)))
    }

    /**
     * Each Func1 here delegates to the matching request method below.
     */
    override fun markReadFunction(): Func1<List<String>, Observable<Array<String>>> {
        return Func1 { articleIds -> markReadRequest(articleIds) }
    }

    override fun starFunction(): Func1<String, Observable<String>> {
        return Func1 { id -> starRequest(id) }
    }

    override fun markUnreadFunction(): Func1<List<String>, Observable<Array<String>>> {
        return Func1 { articleIds -> markUnreadRequest(articleIds) }
    }

    override fun unstarFunction(): Func1<String, Observable<String>> {
        return Func1 { id -> unstarRequest(id) }
    }

    /**
     * Deletes the folder row and every link to it in one transaction. The subscriptions themselves
     * stay. If categoryGroup or its category is null, the id argument is null.
     */
    override fun deleteFolder(categoryGroup: CategoryGroup?) {
        val db: BriteDatabase.Transaction = database.transaction
        database.database
            .delete(
                "category",
                "account_id=? AND id=?",
                account.id(),
                categoryGroup?.category?.id()
            )
        database.database.delete(
            "subscription_categories",
            "account_id=? AND category_id=?",
            account.id(),
            categoryGroup?.category?.id()
        )

        db.markSuccessful()
        db.end()
        MyApp.getEventBus(context)
            .post(InfoMessageEvent(context.getString(R.string.delete_folder_success)))
    }

    override fun onApiError(error: ApiRequestException) {
        // Only error code 400 posts a ResetEvent. All other codes are ignored here.
        if (error.errorCode == 400) {
            MyApp.getEventBus(context)
                .post(ResetEvent())
            Logger.error("refreshing local token failed because refresh token is expired")
        }
    }

    /**
     * Changes only the label column, as a single update outside any transaction.
     */
    override fun renameFolder(categoryGroup: CategoryGroup?, newName: String?) {
        val values: ContentValues = ContentValues()
        values.put("label", newName)
        database.database
            .update(
                "category",
                values,
                "account_id=? AND id=?",
                account.id(),
                categoryGroup?.category?.id()
            )


        MyApp.getEventBus(context)
            .post(InfoMessageEvent(context.getString(R.string.rename_folder_success)))
    }

    /**
     * The new title is kept through later syncs, because refreshFeed writes the title only when it
     * is empty.
     */
    override fun renameSubscription(subscription: Subscription?, newName: String?) {
        val values: ContentValues = ContentValues()
        values.put("title", newName)
        database.entryStore
            .updateSubscription(account, values, subscription?.id())


        MyApp.getEventBus(context)
            .post(InfoMessageEvent(context.getString(R.string.rename_feed_success)))
    }

    /**
     * Changes only feed_url. The next refreshFeed fetches from the new URL, but the per-feed
     * last-sync time stays the same because its key uses the subscription id.
     */
    fun renameFeedUrl(subscription: Subscription?, newUrl: String?) {
        val values = ContentValues()
        values.put("feed_url", newUrl)
        database.entryStore.updateSubscription(account, values, subscription?.id())


        MyApp.getEventBus(context)
            .post(InfoMessageEvent(context.getString(R.string.rename_feed_success)))
    }

    /**
     * An empty list gives an empty observable, so downstream steps receive no array at all. No
     * network request is made here.
     */
    fun markReadRequest(list: List<String>): Observable<Array<String>> {
        Logger.info("make local server %d entries as READ", list.size)
        return if (list.isEmpty()) Observable.empty() else localApi.toStringArrayObservable(
            list
        )
    }

    fun starRequest(articleId: String?): Observable<String> {
        Logger.info("make local server entry %s as STARRED", articleId)
        // A null articleId throws here through !!, before localApi is called.
        return localApi.stringToObservable(articleId!!)
    }

    /**
     * Same shape as markReadRequest: the ids are only turned into an observable, and an empty list
     * emits nothing.
     */
    fun markUnreadRequest(list: List<String>): Observable<Array<String>> {
        Logger.info("make local server %d entries as UNREAD", list.size)
        return if (list.isEmpty()) Observable.empty() else localApi.toStringArrayObservable(
            list
        )
    }

    fun unstarRequest(articleId: String?): Observable<String> {
        Logger.info("make local server entry %s as UNSTARRED", articleId)
        return localApi.stringToObservable(articleId!!)
    }

    init {
        // Both connect and read time out after 30 seconds. A timeout surfaces as an IOException
        // from execute in fetchFeed.
        httpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        // localApi receives this manager while it is still being constructed.
        localApi = OpmlManager(account!!, this)
    }


    /**
     * Every feed fetch goes through this call, with a fixed browser-like User-agent and a wildcard
     * accept header.
     */
    fun newRequest(url: String): Call {
        return httpClient.newCall(
            Request.Builder()
                .url(url)
                .header("User-agent", "Mozilla/5.0 (compatible) AppleWebKit Chrome Safari")
                .addHeader("accept", "*/*")
                .build()
        )
    }

    private class PublishedDateComparator : Comparator<FeedEntry?> {
        override fun compare(o1: FeedEntry?, o2: FeedEntry?): Int {
            // The arguments are swapped so the list sorts newest first. For example, dates 5 and 9
            // order as 9, 5.
            return compareValues(o2?.published(), o1?.published())
        }
    }

    /**
     * When limitSyncDate is false, every entry is kept. The date argument is passed unchanged to
     * toFeedEntry for each entry.
     */
    fun parseEntries(
        romeFeed: SyndFeed,
        feed: Subscription,
        date: Date,
        limitSyncDate: Boolean,
        lastSyncDate: Long
    ): List<FeedEntry> {
        // The sequence is lazy, so filtering and conversion run only when addAll consumes it.
        val list: ArrayList<FeedEntry> = ArrayList<FeedEntry>()
        val filtered: Sequence<FeedEntry> =
            romeFeed.entries.asSequence()
                .filter { entry ->
                    if (!limitSyncDate) {
                        return@filter true
                    }
                    // Uses the published date, then the updated date. An entry with neither keeps
                    // Long.MAX_VALUE, so it always passes and is converted on every sync.
                    var entryTimestamp = Long.MAX_VALUE
                    val publishedDate: Date? = entry.getPublishedDate()
                    if (publishedDate != null) {
                        entryTimestamp = publishedDate.time
                    } else {
                        val updatedDate: Date? = entry.getUpdatedDate()
                        if (updatedDate != null) {
                            entryTimestamp = updatedDate.time
                        }
                    }
                    return@filter entryTimestamp > lastSyncDate
                }
                .map { entry ->
                    entry!!.toFeedEntry(
                        context,
                        account,
                        feed,
                        date
                    )
                }
        list.addAll(filtered)
        return list
    }

    /**
     * use closes the response once the feed is built, on both branches. HTTP or parse failures are
     * thrown to the caller.
     */
    fun fetchFeed(feedUrl: String): SyndFeed {
        newRequest(feedUrl).execute().use { response ->
            val input = SyndFeedInput()
            val userCountry: String = Locale.getDefault().getLanguage()
            // getLanguage() returns a language code, not a country. For "zh", the raw byte stream
            // goes to Rome's XmlReader. Other languages read the body to a string through
            // HtmlUtils.readResponseBody first.
            if (userCountry == "zh") {
                return input.build(XmlReader(response.body?.byteStream()))
            } else {
                Logger.debug("not zh use string reader")
                return input.build(
                    StringReader(
                        HtmlUtils.readResponseBody(
                            response,
                            feedUrl
                        )
                    )
                )
            }
        }
    }

    /**
     * Fetches the feed once and returns a response with exactly one result describing it.
     */
    fun searchFeed(feedUrl: String): FeedlySearchResponse {
        //http://www.zhihu.com/rss
        //feed:http://www.zhihu.com/rss
        val realFeedUrl: String = feedUrl.substring(feedUrl.indexOf("http"))
        // The fetch uses the stripped URL, but the result keeps the original feedUrl as its feed
        // id.
        val romeFeed: SyndFeed = fetchFeed(realFeedUrl)

        val results: ArrayList<FeedlySearchResult> = ArrayList<FeedlySearchResult>()
        val response: FeedlySearchResponse = FeedlySearchResponse()
        val result: FeedlySearchResult = FeedlySearchResult()
        result.setFeedId(feedUrl)
        result.setWebsite(romeFeed.getLink())
        result.setTitle(romeFeed.getTitle())
        result.setDescription(romeFeed.getDescription())
        result.setVisualUrl(filterVisualUrl(romeFeed.getImage()?.getUrl()))
        // lastUpdated comes from the feed's published date. Failing that, it comes from the first
        // entry's published date, then that entry's updated date. With no entries, it is left
        // unset.
        if (romeFeed.getPublishedDate() != null)
            result.setLastUpdated(romeFeed.getPublishedDate()?.getTime())
        else {
            val entries: List<SyndEntry>? = romeFeed.getEntries()
            if (entries != null && entries.size > 0) {
                var date: Date? = entries.get(0).getPublishedDate()
                if (date == null) {
                    date = entries.get(0).getUpdatedDate()
                }

                result.setLastUpdated(date?.getTime())
            }
        }
        results.add(result)
        response.setResults(results)
        return response
    }
}
