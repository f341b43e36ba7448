/*
 * Keeps one account's local database in step with a TTRss server through TTRssClient. sync() runs
 * performSync. That first pushes queued unsubscribes and pulls categories and subscriptions. Then,
 * inside one transaction, it uploads queued read, unread and star changes and downloads unread
 * headlines. Last it refreshes starred entries and labels. The subscription list stored before the
 * pull is compared with the fresh one, so feeds new since the previous sync get their unread
 * entries fetched again one by one. The remaining overrides map single read and star actions,
 * subscribing and folder choice onto the client's observables.
 */
package allen.town.focus.reader.api.ttrss;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.SyncApi;
import allen.town.focus.reader.api.ApiRequestException;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedConfig;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.event.ErrorMessageEvent;
import allen.town.focus.reader.event.InfoMessageEvent;
import allen.town.focus.reader.event.ResetEvent;
import allen.town.focus.reader.event.UrlEvent;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.ui.reading.CategoryGroup;
import allen.town.focus.reader.util.ListUtils;
import allen.town.focus_common.util.Logger;

import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.sqlbrite.BriteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class TTRssSyncManager extends SyncService {
    /**
     * Built once per manager from the account and this manager; every server call in this class
     * goes through it.
     */
    private final TTRssClient api;

    public TTRssSyncManager(Context context, Account account) {
        super(context, account);
        api = new TTRssClient(account, this);
    }

    private void performSync() throws IOException {
        // Read before syncSubscriptions replaces the stored list, so it still holds the previous
        // sync's subscriptions. syncStreamContent uses it to load feed configs and to spot new
        // feeds.
        List<Subscription> subscriptions = getDatabase().getEntryStore().getSubscriptions(getAccount());

        List<Subscription> freshSubscriptions = syncSubscriptions();

        // Covers both the upload and the stream download; the later steps run after this
        // transaction has ended.
        BriteDatabase.Transaction newTransaction2 = getDatabase().getTransaction();
        try {
            uploadLocalChanges();
            syncStreamContent(subscriptions, freshSubscriptions);
            newTransaction2.markSuccessful();
            newTransaction2.end();

            // Runs only after the transaction is committed.
            onStreamContentSynced();

            // The last-sync time is stored before starred entries and labels are fetched, so a
            // failure in those two steps still leaves it updated.
            getSyncPreferences().setLastSync(getAccount().id(), new Date());

            syncStarredEntries();

            syncCategories();
        } catch (Throwable throwable) {
            // end the transaction without marking it successful, then rethrow
            try {
                newTransaction2.end();
            } catch (Exception endException) {
                // A failure while ending is only logged, so the original throwable is the one that
                // reaches sync().
                Logger.error(endException, "newTransaction2.end()");
            }
            throw throwable;
        }
    }

    private void syncCategories() throws IOException {
        List<Category> categories;

        // Server labels are stored as the account's tags.
        categories = api.getLabels();

        getDatabase().getTagStore().replaceTags(getAccount(), categories);
        // replaceTags runs even for an empty list, but tag entries are refreshed only when at
        // least one label exists; the client is passed along so the store can fetch them.
        if (!categories.isEmpty()) getDatabase().getTagStore().refreshTagEntries(getDatabase(), getAccount(), categories, api);
    }

    private void syncStarredEntries() throws IOException {
        // Every headline returned here is stored with starred set to true.
        List<TTRssEntry> starredArticles = api.getAllHeadlines();
        List<FeedEntry> feedEntries = ListUtils.newArrayList();
        for (TTRssEntry entry : starredArticles) {
            feedEntries.add(
                    FeedEntry.builder(entry).accountId(getAccount().id())
                            .starred(true).build());
        }

        BriteDatabase.Transaction transaction = getDatabase().getTransaction();
        try {
            // Clearing and inserting share one transaction, so the local starred set is replaced
            // by the server's list as a whole, or left as it was if either step fails.
            getDatabase().getItemStore().clearStarredEntries(getAccount());
            getDatabase().getItemStore().insertOrUpdateEntries(feedEntries);
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
    }

    /**
     * Fetches one feed's unread headlines, stores them as unread and returns how many came back;
     * an empty result writes nothing and returns 0.
     */
    private int syncSubscriptionEntries(Subscription subscription) throws IOException {
        List<TTRssEntry> entryRefs = api.getUnreadHeadlines(subscription.id());
        List<FeedEntry> feedEntries = ListUtils.newArrayList();
        for (TTRssEntry entryRef : entryRefs) {
            feedEntries.add(FeedEntry.builder(entryRef).accountId(getAccount().id()).unread(true).build());
        }

        if (!feedEntries.isEmpty()) getDatabase().getItemStore().insertOrUpdateEntries(feedEntries);
        return entryRefs.size();
    }

    private List<Subscription> syncSubscriptions() throws IOException {
        // Queued unsubscribes are sent first on the immediate scheduler, so they run on this
        // thread before the server's subscription list is fetched. Each queued item is cleared
        // only in doOnNext, that is, on success.
        api.unsubscribeAll(getDatabase().getLocalActionStore().listOpItems2(getAccount().id()))
                .doOnNext(getDatabase().getLocalActionStore().clearOpType2Callback(getAccount().id()))
                .subscribeOn(Schedulers.immediate())
                .subscribe();

        List<Category> categories = ListUtils.newArrayList();
        Set<Category> categorySet = new HashSet<>();
        for (CategoryItem apiCategory : api.getCategories()) {
            // Categories with negative ids are skipped. A non-numeric id makes parseInt throw
            // NumberFormatException, which aborts the whole sync.
            if (Integer.parseInt(apiCategory.getId()) >= 0) {
                categories.add(Category.from(apiCategory.getId(), getAccount().id(), apiCategory.getTitle(), String.valueOf(apiCategory.getOrder_id()), null));
                // The whole list is re-added on each pass, but the set keeps one of each equal
                // Category, so earlier ones are not duplicated.
                categorySet.addAll(categories);
            }
        }

        List<Subscription> subscriptions = ListUtils.newArrayList();
        for (TTSubscription apiSubscription : api.getSubscriptions()) {
            subscriptions.add(
                    Subscription.builder(apiSubscription.getId(), getAccount().id())
                            .title(apiSubscription.getTitle())
                            .feedUrl(apiSubscription.getFeedUrl())
                            .website(!TextUtils.isEmpty(apiSubscription.getSiteUrl()) ? apiSubscription.getSiteUrl() : apiSubscription.getFeedUrl())
                            .visualUrl("")
                            .categories(new ArrayList<Category>() {{
                                // Each subscription gets exactly one category, carrying only the
                                // cat_id; its title and order are left empty here.
                                add(Category.from(apiSubscription.getCatId(), getAccount().id(), "", ""));
                            }})
                            .unread(0)
                            .build());
        }

        // Categories are upserted but subscriptions replaced. The returned list becomes
        // freshSubscriptions in performSync.
        getDatabase().getCategoryStore().upsertSyncedCategories(getAccount(), new ArrayList<>(categorySet));
        getDatabase().getEntryStore().replaceSubscriptions(getAccount(), subscriptions);
        return subscriptions;
    }

    private void syncStreamContent(List<Subscription> subs,
                                   List<Subscription> freshSubs)
            throws IOException {

        long continuation = 0;
        Logger.info("sync stream content newer than %s", continuation);

        // Built from the previous subscriptions and passed to saveEntries below.
        HashMap<String, FeedConfig> feedConfigs = getFeedConfigs(subs);

        long startTime = SystemClock.elapsedRealtime();
        int itemCount = 0;
        List<FeedEntry> feedEntries = ListUtils.newArrayList();
        for (Subscription subscription : freshSubs) {
            // Pages each feed by passing the id of the last headline received, starting from "0".
            // For example, 450 unread headlines come back as pages of 200, 200 and 50, which is
            // three requests. A feed with exactly 200 costs one more request that returns nothing.
            // A null result counts as an empty page and ends the loop.
            String lastArticleId = "0";
            while (true) {
                List<TTRssEntry> itemRefs = api.getUnreadHeadlinesSince(subscription.id(), lastArticleId);
                int itemRefSize = 0;

                if (itemRefs != null) {
                    itemRefSize = itemRefs.size();
                    for (TTRssEntry entry : itemRefs) {
                        lastArticleId = entry.getId();
                        feedEntries.add(FeedEntry.builder(entry).accountId(getAccount().id()).unread(true).build());
                    }
                }

                // a full page of 200 means more headlines may follow
                if (itemRefs != null && itemRefSize == 200) {
                    continue;
                }

                break;
            }
        }

        BriteDatabase.Transaction transaction = getDatabase().getTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("unread", false);
            // Every entry of the account is first set to read. The headlines collected above, all
            // built as unread, are saved only afterwards, so only what the server currently
            // reports unread stays unread locally. This reset runs even when nothing was fetched,
            // leaving all of the account's entries read. Swapping the order would undo the save.
            int rows = getDatabase().getDatabase().update("entry", values,
                    "account_id = ?",
                    getAccount().id());
            Logger.info("update unread count %d", rows);
            transaction.markSuccessful();
        } finally {
            long endTime = SystemClock.elapsedRealtime();
            // Measured from startTime, so it covers the paging loop as well as the reset.
            long duration = (endTime - startTime) / 1000;
            Logger.info("-------- downloadMarkers finish in %d sec", duration);
            transaction.end();
        }

        if (!feedEntries.isEmpty()) saveEntries(feedEntries, feedConfigs);
        itemCount += feedEntries.size();

        Logger.info("sync entries for new subscriptions");
        for (Subscription freshSub : freshSubs) {
            // A subscription counts as new when the previous list has no equal element. Its unread
            // headlines are fetched once more through syncSubscriptionEntries, and that count is
            // added to itemCount.
            if (!subs.contains(freshSub)) {
                Logger.info("new subscription found %s, force sync", freshSub.id());
                long subStart = SystemClock.elapsedRealtime();
                int subItemCount = syncSubscriptionEntries(freshSub);
                long subDuration = (SystemClock.elapsedRealtime() - subStart) / 1000;
                itemCount += subItemCount;
                Logger.info("get %d items for sub %s in %d sec", subItemCount, freshSub.id(), subDuration);
            }
        }

        long endTime = SystemClock.elapsedRealtime();
        long duration = (endTime - startTime) / 1000;
        Logger.info("get %d unread items in %d sec", itemCount, duration);
    }

    /**
     * Sends four queues to the server: read, unread, star and unstar. Each is sent only when
     * non-empty and runs synchronously on the immediate scheduler. Queued items are cleared only
     * in doOnNext, so a failed call is logged and leaves its items queued for the next sync.
     */
    private void uploadLocalChanges() {
        long startTime = SystemClock.elapsedRealtime();
        List<String> read = getDatabase().getLocalActionStore().listOpItems0(getAccount().id());
        Logger.info("upload %d remote entries as read", read.size());
        if (!read.isEmpty()) {
            api.markArticlesRead(read)
                    .doOnNext(getDatabase().getLocalActionStore().clearOpType0Callback(getAccount().id()))
                    .doOnError(throwable -> onUploadReadFailed(throwable))
                    .subscribeOn(Schedulers.immediate())
                    .subscribe();
        }

        List<String> unread = getDatabase().getLocalActionStore().listOpItems1(getAccount().id());
        long endTimestamp = SystemClock.elapsedRealtime();
        long duration = (endTimestamp - startTime) / 1000;
        Logger.info("upload %d remote entries as unread in %d sec", unread.size(), duration);
        if (!unread.isEmpty()) {
            api.markArticlesUnread(unread)
                    .doOnNext(getDatabase().getLocalActionStore().clearOpType1Callback(getAccount().id()))
                    .doOnError(throwable -> onUploadUnreadFailed(throwable))
                    .subscribeOn(Schedulers.immediate())
                    .subscribe();
        }

        // Reset so the second logged duration covers only the star uploads.
        startTime = SystemClock.elapsedRealtime();
        // Items listed by listUnstarred are sent with starArticles and cleared through
        // removeStarCallback.
        List<String> starred = getDatabase().getStarredStore().listUnstarred(getAccount().id());
        Logger.info("upload %d remote entries as starred", starred.size());
        if (!starred.isEmpty()) {
            api.starArticles(starred)
                    .doOnNext(getDatabase().getStarredStore().removeStarCallback(getAccount().id()))
                    .doOnError(throwable -> onUploadStarredFailed(throwable))
                    .subscribeOn(Schedulers.immediate())
                    .subscribe();
        }

        // Items listed by listStarred are sent with unstarArticles and cleared through
        // removeUnstarCallback.
        List<String> unstarred = getDatabase().getStarredStore().listStarred(getAccount().id());
        endTimestamp = SystemClock.elapsedRealtime();
        duration = (endTimestamp - startTime) / 1000;
        Logger.info("upload %d remote entries as unstarred in %d sec", unstarred.size(), duration);
        if (!unstarred.isEmpty()) {
            api.unstarArticles(unstarred)
                    .doOnNext(getDatabase().getStarredStore().removeUnstarCallback(getAccount().id()))
                    .doOnError(throwable -> onUploadUnstarredFailed(throwable))
                    .subscribeOn(Schedulers.immediate())
                    .subscribe();
        }
    }

    /**
     * Catches any Exception from performSync. A 401 or 403 only adds a warning. Every caught
     * failure is recorded with Crashlytics and posted on the app's event bus as a UrlEvent
     * carrying the sync error text.
     */
    @Override
    public void sync() {
        try {
            performSync();
        } catch (Exception e) {
            if (e instanceof ApiRequestException) {
                ApiRequestException re = (ApiRequestException) e;
                if (re.getErrorCode() == 401 || re.getErrorCode() == 403) {
                    Logger.warn("Expired access token");
                }
            }
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.error("syncing TTRss account failed " + e);
            MyApp.getEventBus(getContext()).post(new UrlEvent(getContext().getString(R.string.sync_error)));
        }
    }

    @Override
    public Func1<Subscription, Observable<Subscription>> unsubscribeFunction() {
        return subscription -> unsubscribeFrom(subscription);
    }

    private Observable markReadAsync(List articleIds) {
        return markEntriesRead(articleIds);
    }

    @Override
    public Observable<Void> subscribe(String url, String title) {
        return api.subscribe(url);
    }

    /**
     * No-op: nothing is sent to the server or changed locally.
     */
    @Override
    public void deleteFolder(CategoryGroup group) {
    }

    @Override
    public void onApiError(ApiRequestException lastException) {
        // Only code 400 reacts: it posts a ResetEvent. Every other code is ignored here.
        if (lastException.getErrorCode() == 400) {
            MyApp.getEventBus(getContext()).post(new ResetEvent());
            Logger.error("refreshing TTRss token failed because refresh token is expired");
        }
    }

    /**
     * Runs on the io scheduler, so it returns at once; the outcome arrives later as an info or
     * error event.
     */
    @Override
    public void chooseFolder(String url, String title, List<String> extraKeys, List<String> extraTitles, String folderId, List<String> extraIds, List<String> extraNames) {
        // the server takes the feed's URL and one folder id: the one checked last
        String feedUrl = url;
        for (Subscription subscription : getDatabase().getEntryStore().getSubscriptions(getAccount())) {
            // The url may be a subscription id; if a stored subscription has that id, its feed URL
            // is used, otherwise url itself is sent. If several match, the last one wins.
            feedUrl = subscription.id().equals(url) ? subscription.feedUrl() : feedUrl;
        }
        api.subscribeToCategory(feedUrl, extraKeys, extraTitles, extraKeys.isEmpty() ? null : extraKeys.get(extraKeys.size() - 1))
                .doOnNext(unused -> onChooseFolderSuccess(unused))
                .doOnError(throwable -> onChooseFolderFailed(throwable))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    @Override
    public SyncApi getApi() {
        return api;
    }

    @Override
    public Func1<List<String>, Observable<String[]>> markReadFunction() {
        return articleIds -> markReadAsync(articleIds);
    }

    @Override
    public Func1<String, Observable<String>> starFunction() {
        return id -> markStarredAsync(id);
    }

    @Override
    public Func1<List<String>, Observable<String[]>> markUnreadFunction() {
        return articleIds -> markUnreadAsync(articleIds);
    }

    @Override
    public Func1<String, Observable<String>> unstarFunction() {
        return id -> markUnstarredAsync(id);
    }

    /**
     * No-op, like renameSubscription below: nothing is sent or stored.
     */
    @Override
    public void renameFolder(CategoryGroup group, String title) {

    }

    @Override
    public void renameSubscription(Subscription sub, String title) {

    }

    private Observable markStarredAsync(String id) {
        return markEntryStarred(id);
    }

    private Observable markUnreadAsync(List articleIds) {
        return markEntriesUnread(articleIds);
    }

    private Observable markUnstarredAsync(String id) {
        return markEntryUnstarred(id);
    }

    private Observable unsubscribeFrom(Subscription subscription) {
        Logger.info("unsubscribe from %s", subscription);
        return api.unsubscribe(subscription);
    }

    private void onChooseFolderSuccess(Void aVoid) {
        MyApp.getEventBus(getContext()).post(new InfoMessageEvent(getContext().getString(R.string.choose_folder_success)));
    }

    private void onChooseFolderFailed(Throwable throwable) {
        Logger.error(throwable, getContext().getString(R.string.choose_folder_failed));
        MyApp.getEventBus(getContext()).post(new ErrorMessageEvent(getContext().getString(R.string.choose_folder_failed)));
    }

    public Observable markEntriesRead(List<String> articleIds) {
        Logger.info("make TTRss server %d entries as READ", articleIds.size());
        // An empty list returns Observable.empty() without contacting the server.
        if (articleIds.isEmpty()) return Observable.empty();
        return api.markArticlesRead(articleIds);
    }

    private void onUploadReadFailed(Throwable throwable) {
        Logger.error(throwable, getContext().getString(R.string.upload_local_read_failed));
    }

    public Observable markEntryStarred(String id) {
        // Sends a single article; unlike the list methods, there is no empty check.
        Logger.info("make TTRss server entry %s as STARRED", id);
        return api.starArticle(id);
    }

    private void onUploadStarredFailed(Throwable throwable) {
        Logger.error(throwable, getContext().getString(R.string.upload_local_starred_failed));
    }

    public Observable markEntriesUnread(List<String> articleIds) {
        Logger.info("make TTRss server %d entries as UNREAD", articleIds.size());
        // An empty list returns Observable.empty() without contacting the server.
        if (articleIds.isEmpty()) return Observable.empty();

        return api.markArticlesUnread(articleIds);
    }

    private void onUploadUnreadFailed(Throwable throwable) {
        Logger.error(throwable, getContext().getString(R.string.upload_local_unread_failed));
    }

    public Observable markEntryUnstarred(String id) {
        Logger.info("make TTRss server entry %s as UNSTARRED", id);
        return api.unstarArticle(id);
    }

    private void onUploadUnstarredFailed(Throwable throwable) {
        Logger.error(throwable, getContext().getString(R.string.upload_local_unstarred_failed));
    }
}
