/*
 * Syncs a Feedbin account between the server, reached through one FeedBinRssClient, and the local
 * database, and also carries out single user actions such as marking, starring, renaming and
 * changing folders. sync() runs sync2(), which works in a fixed order: it sends pending
 * unsubscribes and replaces subscriptions and folders, downloads entries changed since the last
 * sync time, uploads local read and star changes, replaces the starred entries, and then resets
 * unread flags from the server's unread id list. The last-sync time is stored only after every one
 * of these steps returns, so a failed run starts again from the previous time. User actions run
 * their requests on the io scheduler and report the outcome as event-bus messages.
 */
package allen.town.focus.reader.api.feedbin;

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
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FeedBinService extends SyncService {
    /**
     * The one client shared by every sync step and user action, and exposed by getApi(); it
     * receives this service when it is built.
     */
    protected FeedBinRssClient rssClient;

    public FeedBinService(Context context, Account account) {
        super(context, account);
        rssClient = new FeedBinRssClient(account, this);
    }

    private void sync2() throws IOException {
        // Read before anything changes, so it holds the subscriptions as they were before this
        // sync; syncEntries compares against it to find feeds that were newly added.
        List<Subscription> localSubscriptions = getDatabase().getEntryStore().getSubscriptions(getAccount());
        BriteDatabase.Transaction newTransaction = getDatabase().getTransaction();
        try {
            List<Subscription> newSubscriptions = syncSubscriptions();
            // Subscriptions and folders are committed in their own transaction before any entries
            // are fetched, so a later failure does not roll them back.
            newTransaction.markSuccessful();
            newTransaction.end();
            long latest;
            // With no recorded sync, latest is 0. That makes syncEntries skip the new-subscription
            // pass and makes syncMarkers skip the unread reset.
            if (getSyncPreferences().hasLastSync(getAccount().id())) {
                latest = getSyncPreferences().getLastSync(getAccount().id()).getTime();
            } else {
                latest = 0L;
            }
            BriteDatabase.Transaction newTransaction2 = getDatabase().getTransaction();
            try {
                syncEntries(latest, localSubscriptions, newSubscriptions);
                newTransaction2.markSuccessful();
                newTransaction2.end();
                // Called only after the entry transaction has ended and been committed.
                onStreamContentSynced();
                // The uploads come before syncMarkers, so local read changes reach the server
                // before its unread list is fetched and applied locally.
                uploadReadState();
                uploadStarredState();
                syncMarkers(latest);
                // Reached only if every step above returned. Any throw skips it, so the next run
                // asks the server again from the old time.
                getSyncPreferences().setLastSync(getAccount().id(), new Date());
            } catch (Throwable e) {
                // Calling end() without markSuccessful() rolls the transaction back. A failure
                // inside end() is only logged, so the throwable that gets rethrown is the original
                // one.
                try {
                    newTransaction2.end();
                } catch (Exception e2) {
                    Logger.error(e2, "newTransaction2.end()");
                }
                throw e;
            }
        } catch (Throwable e) {
            // Same rollback-and-rethrow for the subscription transaction; sync() handles the
            // rethrown exception.
            try {
                newTransaction.end();
            } catch (Exception e2) {
                Logger.error(e2, "newTransaction.end()");
            }
            throw e;
        }
    }


    /**
     * Makes local unread flags match the server inside one transaction: it first marks every entry
     * of the account as read, then sets unread again for each id in the server's unread list.
     * Errors are logged and swallowed. Because the transaction is then never marked successful,
     * the blanket read reset is rolled back along with the rest, and the sync still counts as
     * finished.
     */
    private void syncMarkers(long latest) {
        // Updating whether item is unread is done here
        if (latest != 0) {
            Logger.debug("downloadMarkers");
            long start = SystemClock.elapsedRealtime();
            BriteDatabase.Transaction trans = getDatabase().getTransaction();
            try {
                int i = 0;
                List<String> unreadEntries = rssClient.getUnreadEntryIdList();
                int total = unreadEntries.size();
                // count is the exclusive end of the current batch, starting at min(100, total).
                // With total 250 the batches are [0,100), [100,200) and [200,250). With total 0
                // the loop never runs, and every entry of the account stays read.
                int count = 100 > total ? total : 100;

                ContentValues unreadCount = new ContentValues();
                unreadCount.put("unread", false);
                // The reset comes first, so any entry missing from the server's list ends up read.
                int unread = getDatabase().getDatabase().update("entry", unreadCount, "account_id = ?", getAccount().id());
                Logger.debug("update unread count %d", unread);
                ContentValues unreadC = new ContentValues();

                unreadC.put("unread", true);
                while (i < total) {
                    // Make query with unread items, ids are bound as arguments
                    List<String> args = new ArrayList<>();
                    args.add(getAccount().id());
                    // Uses one placeholder per id, so ids are bound as arguments and never spliced
                    // into the SQL. A batch of 100 keeps each statement at 101 parameters,
                    // counting the account id, which is under SQLite's limit on bound parameters.
                    StringBuilder query = new StringBuilder("account_id = ? AND id IN (");
                    for (String id : unreadEntries.subList(i, count)) {
                        query.append("?,");
                        args.add(id);
                    }
                    // Drops the trailing comma after the last placeholder. Inside the loop count
                    // is always greater than i, so a batch is never empty and there is always a
                    // comma to drop.
                    query.deleteCharAt(query.length() - 1);
                    query.append(")");

                    getDatabase().getDatabase().update("entry", unreadC, query.toString(), args.toArray(new String[0]));
                    i += 100;
                    count += 100;
                    // Clamps the batch end to total so that subList does not run past the list on
                    // the last batch.
                    count = count > total ? total : count;
                }
                trans.markSuccessful();

            } catch (Exception e) {
                Logger.error(e, "downloadMarkers");
            } finally {
                // Integer division gives the elapsed time in whole seconds, rounded down.
                Logger.debug("downloadMarkers finish in %d sec", ((SystemClock.elapsedRealtime() - start) / 1000));
                trans.end();
            }
        }
    }


    /**
     * Handlers for user actions: each posts a localized info or error message on the app event
     * bus, and the error handlers also log the throwable.
     */
    private void onDeleteFolderSuccess(Void response) {
        MyApp.getEventBus(getContext()).post(new InfoMessageEvent(getContext().getString(R.string.delete_folder_success)));
    }

    private void onDeleteFolderError(Throwable error) {
        Logger.error(error, getContext().getString(R.string.choose_folder_failed));
        MyApp.getEventBus(getContext()).post(new ErrorMessageEvent(getContext().getString(R.string.delete_folder_failed)));
    }

    private void onCreateFolderSuccess(Void response) {
        MyApp.getEventBus(getContext()).post(new InfoMessageEvent(getContext().getString(R.string.choose_folder_success)));
    }

    private void onCreateFolderError(Throwable error) {
        Logger.error(error, getContext().getString(R.string.choose_folder_failed));
        MyApp.getEventBus(getContext()).post(new ErrorMessageEvent(getContext().getString(R.string.choose_folder_failed)));
    }

    /**
     * Private wrappers called by the lambdas that markReadFunction, starFunction,
     * markUnreadFunction and unstarFunction return; each one delegates to the matching public
     * markAs method.
     */
    private Observable markReadRequest(List<String> entryIds) {
        return markAsRead(entryIds);
    }

    private Observable starRequest(String entryId) {
        return markAsStarred(entryId);
    }

    private Observable markUnreadRequest(List<String> entryIds) {
        return markAsUnread(entryIds);
    }

    private Observable unstarRequest(String entryId) {
        return markAsUnstarred(entryId);
    }

    /**
     * Upload error handlers only log; unlike the user-action handlers, they post no message.
     */
    private void onUploadStarredError(Throwable error) {
        Logger.error(error, getContext().getString(R.string.upload_local_starred_failed));
    }

    private void onUploadUnstarredError(Throwable error) {
        Logger.error(error, getContext().getString(R.string.upload_local_unstarred_failed));
    }

    private void onRenameFolderSuccess(Void response) {
        MyApp.getEventBus(getContext()).post(new InfoMessageEvent(getContext().getString(R.string.rename_folder_success)));
    }

    private void onRenameFolderError(Throwable error) {
        Logger.error(error, getContext().getString(R.string.choose_folder_failed));
        MyApp.getEventBus(getContext()).post(new ErrorMessageEvent(getContext().getString(R.string.rename_folder_failed)));
    }

    private void onRenameFeedSuccess(Void response) {
        MyApp.getEventBus(getContext()).post(new InfoMessageEvent(getContext().getString(R.string.rename_feed_success)));
    }

    private void onRenameFeedError(Throwable error) {
        Logger.error(error, getContext().getString(R.string.choose_folder_failed));
        MyApp.getEventBus(getContext()).post(new ErrorMessageEvent(getContext().getString(R.string.rename_feed_failed)));
    }

    /**
     * Logs the subscription, then returns the client's unsubscribe observable without subscribing
     * to it.
     */
    private Observable unsubscribe(Subscription subscription) {
        Logger.debug("unsubscribe from %s", subscription);
        return rssClient.unsubscribe(subscription);
    }


    private void onUploadReadError(Throwable error) {
        Logger.error(error, getContext().getString(R.string.upload_local_read_failed));
    }

    private void onUploadUnreadError(Throwable error) {
        Logger.error(error, getContext().getString(R.string.upload_local_unread_failed));
    }

    /**
     * Downloads every item the server reports since latest and stores them as unread, using the
     * feed settings of the pre-sync subscriptions. On a sync that is not the first, it then
     * fetches the full item list of each feed that newSubscriptions holds but localSubscriptions
     * did not. count only feeds the debug log.
     */
    private void syncEntries(long latest, List<Subscription> localSubscriptions, List<Subscription> newSubscriptions) throws IOException {
        Logger.debug("sync stream content newer than %d", latest);
        long start = SystemClock.elapsedRealtime();

        int count = 0;
        // Built only from the pre-sync subscriptions and passed to saveEntries.
        HashMap<String, FeedConfig> showImagePreview = getFeedConfigs(localSubscriptions);
        List<FeedbinItem> allEntries = rssClient.getItemsSince(latest);
        ArrayList<FeedEntry> entries = ListUtils.newArrayList();
        if (allEntries != null && allEntries.size() > 0) {
            for (FeedbinItem item : allEntries) {
                // Every downloaded item is stored as unread; syncMarkers later corrects the flag
                // from the server's unread list, except on a first sync.
                entries.add(FeedEntry.builder(item).accountId(getAccount().id()).unread(true).build());
            }
            count += allEntries.size();
        }
        if (!entries.isEmpty())
            saveEntries(entries, showImagePreview);

        if (latest > 0) {
            Logger.debug("sync entries for new subscriptions");
            for (Subscription subscription : newSubscriptions) {
                // Relies on Subscription equality: a feed counts as new when no equal subscription
                // was stored before this sync.
                if (!localSubscriptions.contains(subscription)) {
                    Logger.debug("new subscription found %s, force sync", subscription.id());
                    long startSub = SystemClock.elapsedRealtime();
                    int countSub;
                    // Assigns the feed's item count to countSub and adds it to the running total
                    // in the same expression.
                    count += countSub = syncFeedEntries(subscription.id());
                    Logger.debug("get %d items for sub %s in %d sec",
                            countSub, subscription.id(), ((SystemClock.elapsedRealtime() - startSub) / 1000));
                }
            }
        }

        Logger.debug("get %d unread items in %d sec", count,
                (SystemClock.elapsedRealtime() - start) / 1000);
    }

    /**
     * Pushes local star changes, then replaces the account's starred entries with the server's
     * starred items. Ids from listUnstarred are sent as starred and ids from listStarred as
     * unstarred. Each doOnNext callback removes the uploaded ids from the starred store once the
     * request emits. subscribeOn(Schedulers.immediate()) subscribes on the calling thread, and the
     * same no-handler subscribe() as in uploadReadState applies here.
     */
    private void uploadStarredState() throws IOException {
        long start = SystemClock.elapsedRealtime();

        List<String> localStarredOnlyIds = getDatabase().getStarredStore().listUnstarred(getAccount().id());
        Logger.debug("upload %d remote entries as starred", localStarredOnlyIds.size());
        if (!localStarredOnlyIds.isEmpty()) {
            rssClient.starEntriesObservable(localStarredOnlyIds)
                    .doOnNext(getDatabase().getStarredStore().removeStarCallback(getAccount().id()))
                    .doOnError(error -> onUploadStarredError(error))
                    .subscribeOn(Schedulers.immediate())
                    .subscribe();
        }

        List<String> localUnstarredOnlyIds = getDatabase().getStarredStore().listStarred(getAccount().id());
        // The elapsed time logged here covers only the star upload above it.
        Logger.debug("upload %d remote entries as unstarred in %d sec", localUnstarredOnlyIds.size(),
                (SystemClock.elapsedRealtime() - start) / 1000);
        if (!localUnstarredOnlyIds.isEmpty()) {
            rssClient.unstarEntriesObservable(localUnstarredOnlyIds)
                    .doOnNext(getDatabase().getStarredStore().removeUnstarCallback(getAccount().id()))
                    .doOnError(error -> onUploadUnstarredError(error))
                    .subscribeOn(Schedulers.immediate())
                    .subscribe();
        }
        List<FeedbinItem> allEntries;
        ArrayList<FeedEntry> entries = ListUtils.newArrayList();
        if ((allEntries = rssClient.getStarredItems()) != null && allEntries.size() > 0) {
            for (FeedbinItem item : allEntries) {
                // Starred items from the server are stored as both starred and read.
                entries.add(FeedEntry.builder(item).accountId(getAccount().id()).starred(true).unread(false).build());
            }
        }

        BriteDatabase.Transaction transaction = getDatabase().getTransaction();
        try {
            // Clearing and reinserting in one transaction makes the local starred set mirror the
            // server. A null or empty server list leaves no starred entries. An exception before
            // markSuccessful() rolls back both steps, so the old starred entries stay.
            getDatabase().getItemStore().clearStarredEntries(getAccount());
            getDatabase().getItemStore().insertOrUpdateEntries(entries);
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
    }

    /**
     * Fetches all items of one feed and stores them as unread with insertOrUpdateEntries, without
     * feed configs, unlike saveEntries. It returns how many items came back; a null or empty
     * result gives 0 and writes nothing.
     */
    private int syncFeedEntries(String feedId) throws IOException {
        int count = 0;

        List<FeedbinItem> allEntries;
        if ((allEntries = rssClient.getFeedItems(feedId)) != null && allEntries.size() > 0) {
            ArrayList<FeedEntry> entries = ListUtils.newArrayList();
            for (FeedbinItem item : allEntries) {
                entries.add(FeedEntry.builder(item).accountId(getAccount().id()).unread(true).build());
            }


            if (!entries.isEmpty())
                getDatabase().getItemStore().insertOrUpdateEntries(entries);

            count = allEntries.size();
        }

        return count;
    }

    /**
     * First sends the pending unsubscribes. It then rebuilds subscriptions and folders from the
     * server's subscription and tagging lists, writes both inside the transaction that sync2
     * opened, and returns the subscriptions for syncEntries.
     */
    private List<Subscription> syncSubscriptions() throws IOException {
        // Sends the ids from listOpItems2; clearOpType2Callback removes them from the local action
        // store once the request emits.
        rssClient.unsubscribeAll(getDatabase().getLocalActionStore().listOpItems2(getAccount().id()))
                .doOnNext(getDatabase().getLocalActionStore().clearOpType2Callback(getAccount().id()))
                .subscribeOn(Schedulers.immediate())
                .subscribe();

        ArrayList<Subscription> subscriptions = ListUtils.newArrayList();
        List<FeedbinSubscription> feedbinSubscriptions = rssClient.getSubscriptionList();
        List<FeedbinCategory> feedbinCategories = rssClient.getCategories();

        // Maps each folder name to the first tagging id seen for it. Later taggings with the same
        // name are given that id, so each name leads to one folder.
        HashMap<String, Integer> ids = new HashMap<>();
        for (FeedbinSubscription feed : feedbinSubscriptions) {
            ArrayList<Category> categories = ListUtils.newArrayList();
            for (FeedbinCategory category : feedbinCategories) {
                // A tagging belongs to this feed when their feed ids match.
                if (category.getFeed_id() == feed.getFeed_id()) {
                    // Captured before the id may be replaced below, so the fourth argument of
                    // Category.from keeps the tagging's own id. Example: taggings 5 and 9 are both
                    // named Tech. The first stores Tech→5; the second is given id 5 but keeps 9 in
                    // this variable.
                    String feedId = category.getId();
                    if (ids.get(category.getName()) != null)
                        category.setId(ids.get(category.getName()));
                    else
                        ids.put(category.getName(), Integer.parseInt(category.getId()));
                    categories.add(Category.from(category.getId(), getAccount().id()
                            , "", feedId));
                }
            }

            // The local subscription id is the server feed_id as a string, while feedId() holds
            // the subscription's own server id, which renameSubscription sends. The website falls
            // back to feed_url when site_url is empty, and unread starts at 0.
            subscriptions.add(Subscription.builder(String.valueOf(feed.getFeed_id()), getAccount().id())
                    .title(feed.getTitle())
                    .feedId(feed.getId())
                    .website(TextUtils.isEmpty(feed.getSite_url()) ? feed.getFeed_url() : feed.getSite_url())
                    .visualUrl(feed.getFavicon())
                    .categories(categories)
                    .unread(0)
                    .build());
        }

        Set<Category> folderCategories = new HashSet<>();
        ArrayList<Category> categories = ListUtils.newArrayList();
        // Builds one folder Category per distinct name, labelled with that name and carrying the
        // id kept in ids; per-feed categories above have an empty label instead.
        if (ids.size() > 0){
            for (Map.Entry<String, Integer> entry : ids.entrySet()) {
                categories.add(Category.from(String.valueOf(entry.getValue()), getAccount().id(), entry.getKey(), ""));
                folderCategories.addAll(categories);
            }
        }

        // Folders are written before the subscription list is replaced, and both writes are
        // committed together by sync2.
        getDatabase().getCategoryStore().upsertSyncedCategories(getAccount(), new ArrayList<>(folderCategories));
        getDatabase().getEntryStore().replaceSubscriptions(getAccount(), subscriptions);
        return subscriptions;
    }

    /**
     * Sends pending read and unread changes and returns when they are done; a failed upload is
     * logged and, as subscribe() has no error handler, ends the sync.
     */
    private void uploadReadState() {
        long start = SystemClock.elapsedRealtime();

        // listOpItems0 and listOpItems1 hold the ids changed locally to read and to unread. The
        // matching clear callbacks drop them from the local action store once the server request
        // emits.
        List<String> localReadOnlyIds = getDatabase().getLocalActionStore().listOpItems0(getAccount().id());
        Logger.debug("upload %d remote entries as read", localReadOnlyIds.size());
        if (!localReadOnlyIds.isEmpty()) {
            rssClient.markEntriesReadObservable(localReadOnlyIds)
                    .doOnNext(getDatabase().getLocalActionStore().clearOpType0Callback(getAccount().id()))
                    .doOnError(error -> onUploadReadError(error))
                    .subscribeOn(Schedulers.immediate())
                    .subscribe();
        }

        List<String> localUnreadOnlyIds = getDatabase().getLocalActionStore().listOpItems1(getAccount().id());
        Logger.debug("upload %d remote entries as unread in %d sec", localUnreadOnlyIds.size(),
                (SystemClock.elapsedRealtime() - start) / 1000);
        if (!localUnreadOnlyIds.isEmpty()) {
            rssClient.markEntriesUnreadObservable(localUnreadOnlyIds)
                    .doOnNext(getDatabase().getLocalActionStore().clearOpType1Callback(getAccount().id()))
                    .doOnError(error -> onUploadUnreadError(error))
                    .subscribeOn(Schedulers.immediate())
                    .subscribe();
        }
    }


    /**
     * Entry point for a sync. It runs sync2 and turns any Exception into a log line, a Crashlytics
     * report and a UrlEvent carrying the sync_error string, so the exception never reaches the
     * caller. A 401 or 403 is also logged as an expired token. Throwables that are not Exceptions
     * are not caught here.
     */
    @Override
    public void sync() {
        try {
            sync2();
        } catch (Exception e) {
            if (e instanceof ApiRequestException) {
                ApiRequestException ae = (ApiRequestException) e;
                if (ae.getErrorCode() == 401 || ae.getErrorCode() == 403)
                    Logger.warn("Expired access token");
            }
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.error("syncing Feedbin account failed " + e);
            MyApp.getEventBus(getContext()).post(new UrlEvent(getContext().getString(R.string.sync_error)));
        }
    }


    @Override
    public Func1<Subscription, Observable<Subscription>> unsubscribeFunction() {
        // The returned function calls unsubscribe, which logs and delegates to the client.
        return subscription -> unsubscribe(subscription);
    }

    @Override
    public void deleteFolder(CategoryGroup category) {
        // Deletes the tag by the folder's label. subscribeOn(Schedulers.io()) moves the request
        // off the calling thread, so the method returns at once and the outcome arrives later as
        // an event-bus message.
        Logger.debug("deleteFolder %s", category.category.label());
        rssClient.deleteTagByName(category.category.label())
                .doOnNext(r -> onDeleteFolderSuccess(r))
                .doOnError(error -> onDeleteFolderError(error))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    @Override
    public void onApiError(ApiRequestException exception) {
        // Only a 400 posts a ResetEvent; other codes are ignored here.
        if (exception.getErrorCode() == 400) {
            MyApp.getEventBus(getContext()).post(new ResetEvent());
            Logger.error("refreshing FreshRss token failed because refresh token is expired");
        }
    }


    // Subscriptions
    @Override
    public void chooseFolder(String url, String query, List<String> oldFolderNames, List<String> oldFeedUrls, String folder, List<String> oldFolderNames2, List<String> oldFeedUrls2) {
        // Passes the new folder and both sets of old folder names and feed URLs to createTagging.
        // The empty handlers in subscribe() keep an error, which doOnError has already reported,
        // from being rethrown as OnErrorNotImplementedException.
        rssClient.createTagging(url, oldFolderNames, oldFeedUrls, folder, oldFolderNames2, oldFeedUrls2)
                .doOnNext(r -> onCreateFolderSuccess(r))
                .doOnError(error -> onCreateFolderError(error))
                .subscribeOn(Schedulers.io())
                .subscribe(r -> { }, error -> { });
    }

    public Observable markAsRead(List<String> ids) {
        // An empty list returns Observable.empty(), which completes without sending any request.
        Logger.debug("make FreshRss server %d entries as READ", ids.size());
        if (ids.isEmpty()) {
            return Observable.empty();
        } else {
            return rssClient.markEntriesReadObservable(ids);
        }
    }

    @Override
    public SyncApi getApi() {
        // Returns the same client that every sync step uses.
        return rssClient;
    }

    public Observable markAsStarred(String entryId) {
        // There is no empty check here; exactly one id is sent.
        Logger.debug("make FreshRss server entry %s as STARRED", entryId);
        return rssClient.starEntryObservable(entryId);
    }

    public Observable markAsUnread(List<String> entryIds) {
        Logger.debug("make FreshRss server %d entries as UNREAD", entryIds.size());
        if (entryIds.isEmpty()) {
            return Observable.empty();
        } else {
            return rssClient.markEntriesUnreadObservable(entryIds);
        }
    }

    public Observable markAsUnstarred(String entryId) {
        Logger.debug("make FreshRss server entry %s as UNSTARRED", entryId);
        return rssClient.unstarEntryObservable(entryId);
    }


    @Override
    public Func1<List<String>, Observable<String[]>> markReadFunction() {
        // Each of these four overrides returns a lambda that builds its request only when invoked,
        // once per call with the given ids.
        return entryIds -> markReadRequest(entryIds);
    }

    @Override
    public Func1<String, Observable<String>> starFunction() {
        return entryId -> starRequest(entryId);
    }

    @Override
    public Func1<List<String>, Observable<String[]>> markUnreadFunction() {
        return entryIds -> markUnreadRequest(entryIds);
    }

    @Override
    public Func1<String, Observable<String>> unstarFunction() {
        return entryId -> unstarRequest(entryId);
    }

    @Override
    public void renameFolder(CategoryGroup category, String title) {
        Logger.debug("renameFolder %s to %s", category.category.label(), title);
        // Renames the tag by its current label; like deleteFolder, it returns before the request
        // finishes.
        rssClient.renameTag(category.category.label(), title)
                .doOnNext(r -> onRenameFolderSuccess(r))
                .doOnError(error -> onRenameFolderError(error))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    @Override
    public void renameSubscription(Subscription subscription, String title) {
        Logger.debug("renameSubscription %s to %s", subscription.id(), title);
        // Sends the subscription's feedId(), the server subscription id set in syncSubscriptions,
        // not the local id.
        rssClient.renameSubscription(subscription.feedId(), title)
                .doOnNext(r -> onRenameFeedSuccess(r))
                .doOnError(error -> onRenameFeedError(error))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    @Override
    public Observable<Void> subscribe(String feedId, String title) {
        // Returns the client's observable directly, with no logging or scheduler, so the caller
        // decides when and where it runs.
        return rssClient.subscribe(feedId);
    }
}
