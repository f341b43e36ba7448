/*
 * Keeps one Fever account's local database in step with the server and supplies the mark and star
 * functions used for single changes. sync runs fixed steps in order. It reads the old
 * subscriptions, replaces groups and feeds, and uploads pending local changes. It then fetches
 * unseen unread items and resets unread flags to the server's list. Finally it records the sync
 * time and replaces the local stars with the saved items. Each database step commits in its own
 * transaction, so a failure stops the later steps but keeps the earlier ones. Operations the API
 * lacks either fail with code 400 or do nothing.
 */
package allen.town.focus.reader.api.fever;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.SyncApi;
import allen.town.focus.reader.api.ApiRequestException;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.event.ResetEvent;
import allen.town.focus.reader.event.UrlEvent;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.ui.reading.CategoryGroup;
import allen.town.focus_common.util.Logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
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

/**
 * Sync service for a Fever account: groups and feeds, unread and saved items, and read and star
 * changes. The Fever API has no calls to subscribe, unsubscribe, rename or move feeds.
 */
public class FeverSync extends SyncService {
    private final FeverClient api;

    public FeverSync(Context context, Account account) {
        super(context, account);
        // FeverClient(Account) reuses the stored key, so the account must already carry an access
        // token.
        api = new FeverClient(account);
    }

    @Override
    public void sync() {
        // Any failure lands here: the remaining steps are skipped, the error goes to Crashlytics
        // and the log, and the UI gets a UrlEvent with the sync error text.
        try {
            performSync();
        } catch (Exception e) {
            // Only ApiRequestException reaches onApiError, where code 401 resets the account.
            if (e instanceof ApiRequestException) {
                onApiError((ApiRequestException) e);
            }
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.error("syncing Fever account failed " + e);
            MyApp.getEventBus(getContext()).post(new UrlEvent(getContext().getString(R.string.sync_error)));
        }
    }

    private void performSync() throws IOException {
        // Read before syncSubscriptions replaces the list, so getFeedConfigs works from the
        // subscriptions as they stood before this sync.
        List<Subscription> oldSubscriptions = getDatabase().getEntryStore().getSubscriptions(getAccount());
        syncSubscriptions();
        uploadLocalChanges();
        List<String> unreadIds = api.getUnreadItemIds();
        syncUnreadEntries(unreadIds, oldSubscriptions);
        onStreamContentSynced();
        // Runs after the new items are saved, so they too take their flag from the server's list.
        updateUnreadMarkers(unreadIds);
        // Recorded before the starred step, so a failure while fetching saved items still leaves
        // this run counted as a sync.
        getSyncPreferences().setLastSync(getAccount().id(), new Date());
        syncStarredEntries(unreadIds);
    }

    /**
     * Groups become folders; each feed lists the groups that hold it.
     */
    private void syncSubscriptions() throws IOException {
        Groups groups = api.getGroups();
        Feeds feeds = api.getFeeds();
        List<Category> categories = new ArrayList<>();
        HashMap<String, Category> categoryById = new HashMap<>();
        // Missing groups, feeds_groups or feeds arrays are treated as empty.
        if (groups.getGroups() != null) {
            for (Group group : groups.getGroups()) {
                Category category = Category.from(String.valueOf(group.getId()), getAccount().id(), group.getTitle(), "");
                categories.add(category);
                categoryById.put(category.id(), category);
            }
        }
        HashMap<String, List<Category>> feedCategories = new HashMap<>();
        if (feeds.getFeeds_groups() != null) {
            for (FeedGroup feedGroup : feeds.getFeeds_groups()) {
                // Worked example: group 5 with feed_ids "1,2" adds category 5 to feeds 1 and 2. A
                // feed listed in two groups gets both, and a group id with no matching group is
                // skipped.
                Category category = categoryById.get(String.valueOf(feedGroup.getGroup_id()));
                if (category == null || TextUtils.isEmpty(feedGroup.getFeed_ids())) {
                    continue;
                }
                for (String feedId : feedGroup.getFeed_ids().split(",")) {
                    List<Category> list = feedCategories.get(feedId.trim());
                    if (list == null) {
                        list = new ArrayList<>();
                        feedCategories.put(feedId.trim(), list);
                    }
                    list.add(category);
                }
            }
        }
        List<Subscription> subscriptions = new ArrayList<>();
        if (feeds.getFeeds() != null) {
            for (Feed feed : feeds.getFeeds()) {
                String id = String.valueOf(feed.getId());
                List<Category> subCategories = feedCategories.get(id);
                // A feed with no title is stored with an empty one. The website falls back to the
                // feed URL, and unread starts at 0.
                subscriptions.add(Subscription.builder(id, getAccount().id())
                        .title(feed.getTitle() == null ? "" : feed.getTitle())
                        .website(!TextUtils.isEmpty(feed.getSite_url()) ? feed.getSite_url() : feed.getUrl())
                        .feedUrl(feed.getUrl())
                        .visualUrl("")
                        .categories(subCategories == null ? new ArrayList<>() : subCategories)
                        .unread(0)
                        .build());
            }
        }
        // Categories and subscriptions commit together: markSuccessful is reached only when both
        // writes return, and otherwise end rolls the transaction back.
        BriteDatabase.Transaction transaction = getDatabase().getTransaction();
        try {
            getDatabase().getCategoryStore().upsertSyncedCategories(getAccount(), categories);
            getDatabase().getEntryStore().replaceSubscriptions(getAccount(), subscriptions);
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
    }

    /**
     * Fetches the unread items that are not stored yet and saves them through the feed filters.
     */
    private void syncUnreadEntries(List<String> unreadIds, List<Subscription> oldSubscriptions) throws IOException {
        Set<String> storedIds = new HashSet<>();
        // Loads every stored entry id of the account, read or unread, so only items not yet stored
        // are downloaded.
        Cursor cursor = getDatabase().getDatabase().query("SELECT id FROM entry WHERE account_id = ?", getAccount().id());
        try {
            while (cursor.moveToNext()) {
                storedIds.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        List<String> missing = new ArrayList<>();
        // Example: server unread [1, 2, 3] with 2 already stored fetches 1 and 3. Entry 2 gets its
        // unread flag later, from updateUnreadMarkers.
        for (String id : unreadIds) {
            if (!storedIds.contains(id)) {
                missing.add(id);
            }
        }
        List<FeedEntry> entries = new ArrayList<>();
        for (FeverEntry item : api.getItems(missing)) {
            entries.add(FeedEntry.builder(item).accountId(getAccount().id()).unread(true).build());
        }
        Logger.info("get %d new unread Fever items", entries.size());
        // With nothing new, saveEntries is not called.
        if (!entries.isEmpty()) {
            saveEntries(entries, getFeedConfigs(oldSubscriptions));
        }
    }

    /**
     * Sets every entry of the account read, then the server's unread ids unread again.
     */
    private void updateUnreadMarkers(List<String> unreadIds) {
        // Both updates share one transaction, so an interrupted run cannot leave every entry read.
        // Example: stored unread {1, 4} and server unread {1, 2} end with 1 and 2 unread and 4
        // read.
        BriteDatabase.Transaction transaction = getDatabase().getTransaction();
        try {
            ContentValues read = new ContentValues();
            read.put("unread", false);
            getDatabase().getDatabase().update("entry", read, "account_id = ?", getAccount().id());
            getDatabase().getItemStore().setEntriesUnreadState(getAccount().id(), unreadIds, true);
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
    }

    /**
     * Replaces the local starred set with the server's saved items.
     */
    private void syncStarredEntries(List<String> unreadIds) throws IOException {
        List<FeedEntry> entries = new ArrayList<>();
        // All saved items are downloaded on each sync, stored or not, in batches of 50 through
        // getItems.
        for (FeverEntry item : api.getItems(api.getSavedItemIds())) {
            // An item that is saved and still unread on the server keeps its unread flag here.
            entries.add(FeedEntry.builder(item).accountId(getAccount().id()).starred(true)
                    .unread(unreadIds.contains(String.valueOf(item.getId()))).build());
        }
        BriteDatabase.Transaction transaction = getDatabase().getTransaction();
        try {
            // Clearing and re-inserting run in one transaction, so the starred set changes as a
            // whole or not at all.
            getDatabase().getItemStore().clearStarredEntries(getAccount());
            getDatabase().getItemStore().insertOrUpdateEntries(entries);
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
    }

    /**
     * Runs before the unread ids are fetched, so the server's lists already hold these changes.
     */
    private void uploadLocalChanges() {
        String accountId = getAccount().id();
        List<String> read = getDatabase().getLocalActionStore().listOpItems0(accountId);
        if (!read.isEmpty()) {
            // toBlocking waits for each upload before the next kind starts. The clear callback
            // runs only after every mark in the batch succeeds, so after an error the pending ids
            // stay for a later sync. The error is logged and the sync carries on.
            api.markItems(read, "read")
                    .toBlocking()
                    .subscribe(getDatabase().getLocalActionStore().clearOpType0Callback(accountId),
                            e -> Logger.error(e, getContext().getString(R.string.upload_local_read_failed)));
        }
        List<String> unread = getDatabase().getLocalActionStore().listOpItems1(accountId);
        if (!unread.isEmpty()) {
            api.markItems(unread, "unread")
                    .toBlocking()
                    .subscribe(getDatabase().getLocalActionStore().clearOpType1Callback(accountId),
                            e -> Logger.error(e, getContext().getString(R.string.upload_local_unread_failed)));
        }
        // listUnstarred holds the pending stars (type 3), listStarred the pending unstars (type 4).
        List<String> starred = getDatabase().getStarredStore().listUnstarred(accountId);
        if (!starred.isEmpty()) {
            api.markItems(starred, "saved")
                    .toBlocking()
                    .subscribe(getDatabase().getStarredStore().removeStarCallback(accountId),
                            e -> Logger.error(e, getContext().getString(R.string.upload_local_starred_failed)));
        }
        List<String> unstarred = getDatabase().getStarredStore().listStarred(accountId);
        if (!unstarred.isEmpty()) {
            api.markItems(unstarred, "unsaved")
                    .toBlocking()
                    .subscribe(getDatabase().getStarredStore().removeUnstarCallback(accountId),
                            e -> Logger.error(e, getContext().getString(R.string.upload_local_unstarred_failed)));
        }
    }

    @Override
    public Func1<Subscription, Observable<Subscription>> unsubscribeFunction() {
        // Code 400 rather than 401, so onApiError does not take it for a refused key.
        return subscription -> Observable.error(new ApiRequestException("Fever cannot unsubscribe", 400));
    }

    @Override
    public void deleteFolder(CategoryGroup group) {
    }

    /**
     * A refused api key posts ResetEvent, so the user signs in again.
     */
    @Override
    public void onApiError(ApiRequestException exception) {
        // Other codes change nothing here; sync still logs them and posts its error event.
        if (exception.getErrorCode() == 401) {
            MyApp.getEventBus(getContext()).post(new ResetEvent());
            Logger.error("Fever api key refused");
        }
    }

    @Override
    public void chooseFolder(String subscriptionId, String subscriptionTitle, List<String> addedCategoryIds,
                             List<String> removedCategoryIds, String newFolderName,
                             List<String> removedCategorySubIds, List<String> addedCategoryNames) {
    }

    @Override
    public SyncApi getApi() {
        // Callers get the FeverClient, whose fetchTagEntries throws UnsupportedOperationException.
        return api;
    }

    @Override
    public Func1<List<String>, Observable<String[]>> markReadFunction() {
        // An empty list completes at once, with no request and no emission.
        return ids -> ids.isEmpty() ? Observable.empty() : api.markItems(ids, "read");
    }

    @Override
    public Func1<List<String>, Observable<String[]>> markUnreadFunction() {
        return ids -> ids.isEmpty() ? Observable.empty() : api.markItems(ids, "unread");
    }

    @Override
    public Func1<String, Observable<String>> starFunction() {
        // Emits the id once the single saved mark succeeds. A refused key arrives as an error.
        return id -> api.markItem(id, "saved");
    }

    @Override
    public Func1<String, Observable<String>> unstarFunction() {
        return id -> api.markItem(id, "unsaved");
    }

    @Override
    public void renameFolder(CategoryGroup group, String newName) {
    }

    @Override
    public void renameSubscription(Subscription subscription, String newTitle) {
    }

    @Override
    public Observable<Void> subscribe(String feedId, String title) {
        return Observable.error(new ApiRequestException("Fever cannot subscribe", 400));
    }
}
