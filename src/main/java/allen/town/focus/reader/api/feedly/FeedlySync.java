/*
 * Synchronises one Feedly account with the local database and pushes local edits back to the
 * server. performSync runs a fixed sequence: labels and subscriptions are replaced in one
 * transaction, entries newer than the last sync are saved in a second, and then pending read,
 * unread and star changes are uploaded before server state is pulled back down. The tags field
 * carries the label list from syncTags to syncCategories, so those two must run in that order. The
 * public overrides send single folder, feed, read and star changes, either as background requests
 * or as functions for callers to subscribe to.
 */
package allen.town.focus.reader.api.feedly;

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
import allen.town.focus_common.util.Logger;

import android.content.Context;
import android.os.SystemClock;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.sqlbrite.BriteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FeedlySync extends SyncService {
    /**
     * Built in the constructor with this instance passed in; every network call in the class goes
     * through it.
     */
    private FeedlyProvider api;
    /**
     * Label list from the latest syncTags call, held so that syncCategories later in the same run
     * can refresh tag entries without fetching labels again.
     */
    private List<Category> tags;

    public FeedlySync(Context context, Account account) {
        super(context, account);
        api = new FeedlyProvider(context, account, this);
    }

    /**
     * Throws on any failure in the first two phases; sync() catches it and reports it. The
     * last-sync time is read before new entries are fetched and written only after markers are
     * downloaded.
     */
    private void performSync() throws IOException {
        // Snapshot taken before syncSubscriptions replaces the stored list, so syncStreamContent
        // can tell which subscriptions are new in this run.
        List<Subscription> oldSubscriptions = getDatabase().getEntryStore().getSubscriptions(getAccount());
        BriteDatabase.Transaction newTransaction = getDatabase().getTransaction();
        try {
            syncTags();
            List<Subscription> newSubscriptions = syncSubscriptions();
            // Commits labels and subscriptions before the long entry download, so they are kept
            // even if fetching entries fails later.
            newTransaction.markSuccessful();
            newTransaction.end();
            // Stays 0 when this account has never synced, which makes syncStreamContent fetch
            // every entry and skip its per-subscription backfill.
            long refreshedDate = 0l;
            if (getSyncPreferences().hasLastSync(getAccount().id())) {
                refreshedDate = getSyncPreferences().getLastSync(getAccount().id()).getTime();
            }
            // Covers only syncStreamContent; the uploads and downloads after it manage their own
            // transactions.
            BriteDatabase.Transaction newTransaction2 = getDatabase().getTransaction();
            try {
                syncStreamContent(refreshedDate, oldSubscriptions, newSubscriptions);
                newTransaction2.markSuccessful();
                newTransaction2.end();
                onStreamContentSynced();
                syncReadActions();
                downloadMarkers(refreshedDate);
                // Set before the starred and category steps, so a failure in either of those still
                // advances the next run's start time.
                getSyncPreferences().setLastSync(getAccount().id(), new Date());
                syncStarredEntries();
                syncCategories();
            } catch (Throwable error) {
                // end the stream transaction before passing the failure on
                try {
                    newTransaction2.end();
                } catch (Exception e) {
                    Logger.error(e, "newTransaction2.end()");
                }
                throw error;
            }
        } catch (Throwable error) {
            // Ends the first transaction and rethrows the failure, so sync() sees the original
            // error.
            try {
                newTransaction.end();
            } catch (Exception e) {
                Logger.error(e, "newTransaction.end()");
            }
            throw error;
        }
    }

    /**
     * Applies server read state since refreshedDate: feed-level markers mark a feed read up to
     * asOf, then single entries are marked read or unread. Any error is logged and swallowed, so
     * performSync carries on, and because markSuccessful was not reached, ending the transaction
     * rolls back the partial changes.
     */
    private void downloadMarkers(long refreshedDate) {
        BriteDatabase.Transaction transaction = getDatabase().getTransaction();
        try {
            FeedlyReadOperations feedReadMarkers = api.fetchReadMarkers(refreshedDate);
            // Each marker list may be absent from the response, so each one is null-checked on its
            // own.
            if (feedReadMarkers.feeds != null) {
                for (FeedlyReadOperations.FeedReadMarker e : feedReadMarkers.feeds) {
                    getDatabase().getEntryStore().markEntriesRead(getAccount(), e.id, e.asOf);
                }
            }
            if (feedReadMarkers.entries != null) {
                for (String id : feedReadMarkers.entries) {
                    getDatabase().getItemStore().markEntryRead(getAccount().id(), id);
                }
            }
            if (feedReadMarkers.unread != null) {
                for (String id : feedReadMarkers.unread) {
                    getDatabase().getItemStore().markEntryUnread(getAccount().id(), id);
                }
            }
            transaction.markSuccessful();
        } catch (Exception e) {
            Logger.error(e, "downloadMarkers");
        } finally {
            transaction.end();
        }
    }

    @Override
    public void sync() {
        try {
            performSync();
        } catch (Exception error) {
            // A 401 is only logged here; the token reset is left to onApiError.
            if (error instanceof ApiRequestException && ((ApiRequestException) error).getErrorCode() == 401) {
                Logger.warn("Expired access token");
            }
            FirebaseCrashlytics.getInstance().recordException(error);
            Logger.error("sync feedly account failed " + error);
            MyApp.getEventBus(getContext()).post(new UrlEvent(getContext().getString(R.string.sync_error)));
        }
    }

    @Override
    public Func1<Subscription, Observable<Subscription>> unsubscribeFunction() {
        // Returns a function rather than making the call, so the caller decides when to subscribe
        // and on which thread.
        return sub -> {
            Logger.debug("unsubscribe %s", sub);
            return api.deleteSubscription(sub);
        };
    }

    @Override
    public void deleteFolder(CategoryGroup category) {
        Logger.info("deleteFolder %s", category.category.id());
        // Fire and forget: the request runs on the io scheduler, this method returns at once, and
        // the outcome reaches the UI only through the event-bus messages in the handlers below.
        api.deleteCategory(category.category.id())
                .doOnNext(v -> onDeleteFolderSuccess(v))
                .doOnError(e -> onDeleteFolderFailed(e))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    @Override
    public void onApiError(ApiRequestException error) {
        // Both 401 and 403 post a ResetEvent; other codes are ignored here.
        if (error.getErrorCode() == 401 || error.getErrorCode() == 403) {
            MyApp.getEventBus(getContext()).post(new ResetEvent());
            Logger.error("refreshing feedly token failed because refresh token is expired");
        }
    }

    @Override
    public void chooseFolder(String entryId, String subTitle, List<String> affectedFolderIds, List<String> affectedFeedIds,
                             String newFolderTitle, List<String> oldFeedCategoriesIds, List<String> newFeedCategoriesIds) {
        // Only the first five arguments are sent to the server; it works like deleteFolder,
        // running in the background and reporting through events.
        api.updateSubscription(entryId, subTitle, affectedFolderIds, affectedFeedIds, newFolderTitle)
                .doOnNext(v -> onChooseFolderSuccess(v))
                .doOnError(e -> onChooseFolderFailed(e))
                .subscribeOn(Schedulers.io()).subscribe();
    }

    @Override
    public SyncApi getApi() {
        return api;
    }

    @Override
    public Func1<List<String>, Observable<String[]>> markReadFunction() {
        // An empty list yields Observable.empty(), so no request is made and subscribers get
        // completion without an item.
        return entriesIds -> {
            Logger.debug("make feedly server %d entries as read", entriesIds.size());
            if (entriesIds.isEmpty()) {
                return Observable.empty();
            } else {
                return api.markRead(entriesIds);
            }
        };
    }

    @Override
    public Func1<String, Observable<String>> starFunction() {
        return entryId -> {
            Logger.debug("make feedly server entry %s as starred", entryId);
            return api.starEntry(entryId);
        };
    }

    @Override
    public Func1<List<String>, Observable<String[]>> markUnreadFunction() {
        return entriesIds -> {
            Logger.debug("make feedly server %d entries as unread", entriesIds.size());
            if (entriesIds.isEmpty()) {
                return Observable.empty();
            } else {
                return api.markUnread(entriesIds);
            }
        };
    }

    @Override
    public Func1<String, Observable<String>> unstarFunction() {
        return entryId -> {
            Logger.debug("make feedly server entry %s as unstarred", entryId);
            return api.unstarEntry(entryId);
        };
    }

    @Override
    public void renameFolder(CategoryGroup category, String newTitle) {
        Logger.info("renameFolder %s to %s", category.category.id(), newTitle);
        api.renameCategory(category.category.id(), newTitle)
                .doOnNext(v -> onRenameFolderSuccess(v))
                .doOnError(e -> onRenameFolderFailed(e))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    @Override
    public void renameSubscription(Subscription subscription, String newTitle) {
        // The request is rebuilt with the subscription's current local categories, so it carries
        // both the new title and the existing folder ids. For example, a feed in two folders is
        // sent with both folder ids and the new title.
        List<Category> categories = getDatabase().getCategoryStore().getCategoriesForSubscription(getAccount(), subscription.id());
        FeedlySubscription fs = new FeedlySubscription();
        fs.setId(subscription.id());
        fs.setTitle(newTitle);
        List<FeedlySubscription.Categories> collect = new ArrayList<>();
        for (Category category : categories) {
            collect.add(new FeedlySubscription.Categories().setId(category.id()));
        }

        fs.setCategories(collect);
        Logger.info("renameSubscription %s to %s", subscription.id(), newTitle);
        api.addSubscription(fs)
                .doOnNext(v -> onRenameFeedSuccess(v))
                .doOnError(e -> onRenameFeedFailed(e))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    @Override
    public Observable<Void> subscribe(String id, String title) {
        return api.subscribeById(id);
    }

    /**
     * These handlers run on the io thread through doOnNext or doOnError; failures log and post an
     * ErrorMessageEvent, and successes post an InfoMessageEvent.
     */
    private void onRenameFeedFailed(Throwable e) {
        Logger.error(e, getContext().getString(R.string.choose_folder_failed));
        MyApp.getEventBus(getContext()).post(new ErrorMessageEvent(getContext().getString(R.string.rename_feed_failed)));
    }

    private void onRenameFeedSuccess(Void v) {
        MyApp.getEventBus(getContext()).post(new InfoMessageEvent(getContext().getString(R.string.rename_feed_success)));
    }

    private void onRenameFolderFailed(Throwable e) {
        Logger.error(e, getContext().getString(R.string.choose_folder_failed));
        MyApp.getEventBus(getContext()).post(new ErrorMessageEvent(getContext().getString(R.string.rename_folder_failed)));
    }

    private void onRenameFolderSuccess(Void v) {
        MyApp.getEventBus(getContext()).post(new InfoMessageEvent(getContext().getString(R.string.rename_folder_success)));
    }

    /**
     * Handlers for the starred and unstarred uploads in syncStarredEntries only log; no message is
     * shown to the user.
     */
    private void onUploadUnstarredFailed(Throwable e) {
        Logger.error(e, getContext().getString(R.string.upload_local_unstarred_failed));
    }

    private void onUploadStarredFailed(Throwable e) {
        Logger.error(e, getContext().getString(R.string.upload_local_starred_failed));
    }

    private void onChooseFolderFailed(Throwable e) {
        Logger.error(e, getContext().getString(R.string.choose_folder_failed));
        MyApp.getEventBus(getContext()).post(new ErrorMessageEvent(getContext().getString(R.string.choose_folder_failed)));
    }

    private void onChooseFolderSuccess(Void v) {
        MyApp.getEventBus(getContext()).post(new InfoMessageEvent(getContext().getString(R.string.choose_folder_success)));
    }

    private void onDeleteFolderFailed(Throwable e) {
        Logger.error(e, getContext().getString(R.string.choose_folder_failed));
        MyApp.getEventBus(getContext()).post(new ErrorMessageEvent(getContext().getString(R.string.delete_folder_failed)));
    }

    private void onDeleteFolderSuccess(Void v) {
        MyApp.getEventBus(getContext()).post(new InfoMessageEvent(getContext().getString(R.string.delete_folder_success)));
    }

    private void syncTags() throws IOException {
        // Replaces the stored labels and keeps the same list in tags for syncCategories.
        getDatabase().getTagStore().replaceTags(getAccount(), tags = api.fetchLabels());
    }

    private void syncStreamContent(long lastSync, List<Subscription> existingSubs, List<Subscription> newSubs)
            throws IOException {
        Logger.info("sync stream content newer than %d", lastSync);
        int unreadItems = 0;
        FeedlyProvider.FeedEntryPage result = null;
        HashMap<String, FeedConfig> feedConfigs = getFeedConfigs(existingSubs);
        // Pages through entries using the continuation token: the first call passes null, and each
        // later call passes the token from the previous page until the server returns none.
        do {
            result = api.fetchAllEntries(lastSync, result != null ? result.continuation : null);
            saveEntries(result.entries, feedConfigs);
            // Counts every saved entry as unread for the log, whatever its read state.
            unreadItems += result.entries.size();
            if (result.continuation == null) {
                break;
            }
        } while (true);
        // Runs only after a first sync (lastSync 0 already fetched everything). Each subscription
        // not present in existingSubs by equals gets its whole stream fetched from time 0.
        if (lastSync > 0l) {
            Logger.info("sync entries for new subscriptions");
            for (Subscription sub : newSubs) {
                if (!existingSubs.contains(sub)) {
                    Logger.debug("new subscription found %s, force sync", sub.id());
                    List<FeedEntry> entries = api.fetchStreamEntries(sub.id(), 0l);
                    getDatabase().getItemStore().insertOrUpdateEntries(entries);
                    unreadItems += entries.size();
                    Logger.debug("get %d entries for sub %s", entries.size(), sub.id());
                }
            }
        }
        Logger.info("get %d unread items", unreadItems);
    }

    private void syncStarredEntries() throws IOException {
        // Uploads pending star and unstar changes, then overwrites local starred state with the
        // server list. Because of Schedulers.immediate, each upload runs synchronously on this
        // thread before the next step starts.
        long startTime = SystemClock.elapsedRealtime();
        List<String> starredEntriesIds = getDatabase().getStarredStore().listUnstarred(getAccount().id());
        Logger.info("upload %d remote entries as starred", starredEntriesIds.size());
        if (!starredEntriesIds.isEmpty()) {
            // The store callback in doOnNext runs only when the request emits, so after a failure
            // the pending ids stay queued for the next sync.
            api.starEntries(starredEntriesIds)
                    .doOnNext(getDatabase().getStarredStore().removeStarCallback(getAccount().id()))
                    .doOnError(e -> onUploadStarredFailed(e))
                    .subscribeOn(Schedulers.immediate()).subscribe();
        }

        List<String> unstarredEntriesIds = getDatabase().getStarredStore().listStarred(getAccount().id());
        // Elapsed time uses integer division, so 2500 ms is logged as 2 sec.
        Logger.info("upload %d remote entries as unstarred in %d sec", unstarredEntriesIds.size(), (SystemClock.elapsedRealtime() - startTime) / 1000);

        if (!unstarredEntriesIds.isEmpty()) {
            api.unstarEntries(unstarredEntriesIds)
                    .doOnNext(getDatabase().getStarredStore().removeUnstarCallback(getAccount().id()))
                    .doOnError(e -> onUploadUnstarredFailed(e))
                    .subscribeOn(Schedulers.immediate()).subscribe();
        }

        List<FeedEntry> starredEntries = api.fetchStarredEntries();
        Logger.info("get %d starred entries", starredEntries.size());

        // The clear and the insert commit together; if the insert throws, the transaction ends
        // unmarked and the old starred entries remain.
        BriteDatabase.Transaction transaction = getDatabase().getTransaction();
        try {
            getDatabase().getItemStore().clearStarredEntries(getAccount());
            getDatabase().getItemStore().insertOrUpdateEntries(starredEntries);
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
    }

    /**
     * Uploads pending read and unread ids. Empty lists skip the request; an upload error is
     * logged and, as subscribe() has no error handler, ends the sync.
     */
    private void syncReadActions() {
        List<String> markAsRead = getDatabase().getLocalActionStore().listOpItems0(getAccount().id());
        if (!markAsRead.isEmpty()) {
            Logger.info("upload %d remote entries as read", markAsRead.size());
            // Pending ids are cleared by the callback only after the server call emits, so a
            // failed upload leaves them for the next run.
            api.markRead(markAsRead)
                    .doOnNext(getDatabase().getLocalActionStore().clearOpType0Callback(getAccount().id()))
                    .doOnError(e -> Logger.error(e, "uploading local read actions failed"))
                    .subscribeOn(Schedulers.immediate()).subscribe();
        }
        List<String> markAsUnread = getDatabase().getLocalActionStore().listOpItems1(getAccount().id());
        if (!markAsUnread.isEmpty()) {
            Logger.info("upload %d remote entries as unread", markAsUnread.size());
            api.markUnread(markAsUnread)
                    .doOnNext(getDatabase().getLocalActionStore().clearOpType1Callback(getAccount().id()))
                    .doOnError(e -> Logger.error(e, "uploading local unread actions failed"))
                    .subscribeOn(Schedulers.immediate()).subscribe();
        }
    }

    private List<Subscription> syncSubscriptions() throws IOException {
        // Sends queued subscription deletions first, so the list fetched next no longer contains
        // them. Unlike the other uploads, there is no empty-list check and no doOnError.
        api.deleteSubscriptions(getDatabase().getLocalActionStore().listOpItems2(getAccount().id()))
                .doOnNext(getDatabase().getLocalActionStore().clearOpType2Callback(getAccount().id()))
                .subscribeOn(Schedulers.immediate()).subscribe();

        List<Subscription> newSubscriptions;
        Logger.info("get new subs");
        newSubscriptions = api.fetchSubscriptions();
        // Replaces the stored subscriptions with the server list and returns the same list to
        // performSync for new-subscription detection.
        getDatabase().getEntryStore().replaceSubscriptions(getAccount(), newSubscriptions);
        return newSubscriptions;
    }

    private void syncCategories() throws IOException {
        // Upserts server categories; the tag refresh that follows depends on tags having been set
        // earlier in this run.
        List<Category> newCategories = api.fetchCategories();
        getDatabase().getCategoryStore().upsertSyncedCategories(getAccount(), newCategories);
        // The refresh runs only when the server returned at least one tag.
        if (tags.size() > 0) {
            getDatabase().getTagStore().refreshTagEntries(getDatabase(), getAccount(), tags, api);
        }
    }
}
