/*
 * Shared base of the sync classes; forAccount picks the concrete class from the account's type.
 * The base holds the context, the current account and the database that the subclasses work
 * through. Fetched entries pass through saveEntries, which applies each feed's filter and then the
 * global filter before writing. A subclass calls onStreamContentSynced after storing new content,
 * so duplicates can be marked read. The abstract methods each do one operation per service;
 * several return Rx functions, and FeedSubscriber plugs unsubscribeFunction into a flatMap step.
 */
package allen.town.focus.reader.service;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.SyncApi;
import allen.town.focus.reader.api.ApiRequestException;
import allen.town.focus.reader.api.bazqux.BazquxService;
import allen.town.focus.reader.api.feedbin.FeedBinService;
import allen.town.focus.reader.api.feedly.FeedlySync;
import allen.town.focus.reader.api.fever.FeverSync;
import allen.town.focus.reader.api.freshRss.FreshRssApiClient;
import allen.town.focus.reader.api.inoreader.InoreaderSync;
import allen.town.focus.reader.api.localRss.LocalRssSyncManager;
import allen.town.focus.reader.api.ttrss.TTRssSyncManager;
import allen.town.focus.reader.data.AccessToken;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.FeedConfig;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.FeedFilter;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.settings.SyncStatePreferences;
import allen.town.focus.reader.ui.reading.CategoryGroup;
import allen.town.focus.reader.util.JsonHelper;
import allen.town.focus_common.util.Logger;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.functions.Func1;

/**
 * Base of the per-service sync classes. It holds the account and the database, stores fetched
 * entries through the feed filters, renews tokens through the service's SyncApi, and picks the
 * subclass for an account.
 */
public abstract class SyncService {
    private final Context context;
    /**
     * Not final: renewAccessToken swaps in a copy that carries the new token, and getAccount
     * returns whichever copy is current.
     */
    private Account account;
    private final ReaderDatabase database;

    public SyncService(Context context, Account account) {
        this.context = context;
        this.account = account;
        this.database = MyApp.getDatabase(context);
    }

    public static SyncService forAccount(Context context, String accountId) {
        return forAccount(context, MyApp.getDatabase(context).getAccountStore().getAccountById(accountId));
    }

    public static SyncService forAccount(Context context, Account account) {
        // INOREADER and INOREADER2 share one class, as do BAZQUX and THEOLDREADER. Any type
        // without a case throws IllegalArgumentException, so each new account type needs a case
        // here.
        switch (account.type()) {
            case FEEDLY:
                return new FeedlySync(context, account);
            case INOREADER:
            case INOREADER2:
                return new InoreaderSync(context, account);
            case FRESHRSS:
                return new FreshRssApiClient(context, account);
            case TTRSS:
                return new TTRssSyncManager(context, account);
            case LOCALRSS:
                return new LocalRssSyncManager(context, account);
            case FEVER:
                return new FeverSync(context, account);
            case FEEDBIN:
                return new FeedBinService(context, account);
            case BAZQUX:
            case THEOLDREADER:
                return new BazquxService(context, account);
            default:
                throw new IllegalArgumentException("no sync service for account type " + account.type());
        }
    }

    public Context getContext() {
        return context;
    }

    public Account getAccount() {
        return account;
    }

    public ReaderDatabase getDatabase() {
        return database;
    }

    public SyncStatePreferences getSyncPreferences() {
        return MyApp.getPrefs(context).feedPreferences;
    }

    /**
     * Feed settings of the given subscriptions, keyed by subscription id.
     */
    public HashMap<String, FeedConfig> getFeedConfigs(List<Subscription> subscriptions) {
        // Subscriptions with a null feedConfig get no key here. The lookup in saveEntries then
        // returns null, which passesFilter treats as a pass.
        HashMap<String, FeedConfig> configs = new HashMap<>();
        for (Subscription subscription : subscriptions) {
            if (subscription.feedConfig() != null) {
                configs.put(subscription.id(), subscription.feedConfig());
            }
        }
        return configs;
    }

    /**
     * Stores entries that pass their feed's filters and the global filter, and returns how many
     * were stored.
     */
    public int saveEntries(List<FeedEntry> entries, HashMap<String, FeedConfig> feedConfigs) {
        // The global filter is read and parsed once per call, not once per entry.
        FeedConfig globalConfig = getGlobalFilterConfig();
        List<FeedEntry> kept = new ArrayList<>();
        for (FeedEntry entry : entries) {
            // An entry is stored only if it passes both its own feed's filters and the global
            // filter.
            if (passesFilter(entry, feedConfigs.get(entry.subscriptionId())) && passesFilter(entry, globalConfig)) {
                kept.add(entry);
            }
        }
        Logger.info("save %d of %d entries", kept.size(), entries.size());
        // Skips the database write when nothing is kept; the method then returns 0.
        if (!kept.isEmpty()) {
            database.getItemStore().insertOrUpdateEntries(kept);
        }
        return kept.size();
    }

    /**
     * Stores the entries of one feed that pass its filters and the global filter, and returns how
     * many were stored.
     */
    public int saveEntries(List<FeedEntry> entries, Subscription subscription) {
        return saveEntries(entries, getFeedConfigs(Collections.singletonList(subscription)));
    }

    private FeedConfig getGlobalFilterConfig() {
        String json = MyApp.getPrefs(context).globalFilter.getValue();
        // An empty or unset preference means there is no global filter; passesFilter treats the
        // null as a pass.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return JsonHelper.fromJson(json, FeedConfig.class);
    }

    /**
     * With a REMOVE config an entry matching the filters is dropped; with a KEEP config only
     * matching entries stay. Only the filters of the config's enabled type count.
     */
    private static boolean passesFilter(FeedEntry entry, FeedConfig config) {
        if (config == null || !config.needUseFilter()) {
            return true;
        }
        // matched stays null until a filter applies. Each later filter joins the running result
        // through its own condition, from left to right with no precedence, so the first filter's
        // condition is never used. Example: A true, then B (AND) false, then C (OR) true gives
        // true, then false, then true.
        Boolean matched = null;
        for (FeedFilter filter : config.getFeedFilter()) {
            if (filter.filterType != config.filterEnabledType || TextUtils.isEmpty(filter.filterStr)) {
                continue;
            }
            boolean match = matches(entry, filter);
            if (matched == null) {
                matched = match;
            } else if (filter.filterCondition == FeedFilter.FilterCondition.AND.ordinal()) {
                matched = matched && match;
            } else {
                matched = matched || match;
            }
        }
        // When no filter applies, hit is false. A KEEP config then drops the entry, and a REMOVE
        // config keeps it.
        boolean hit = matched != null && matched;
        return config.filterEnabledType == FeedFilter.FilterType.KEEP.ordinal() ? hit : !hit;
    }

    private static boolean matches(FeedEntry entry, FeedFilter filter) {
        // Both sides are lower-cased with Locale.ROOT, so matching does not depend on the device
        // language; case conversion in Turkish, for example, maps "I" differently.
        String keyword = filter.filterStr.toLowerCase(Locale.ROOT);
        boolean inTitle = entry.title() != null && entry.title().toLowerCase(Locale.ROOT).contains(keyword);
        boolean inContent = entry.content() != null && entry.content().toLowerCase(Locale.ROOT).contains(keyword);
        if (filter.filterConditionType == FeedFilter.FilterConditionType.TITLE.ordinal()) {
            return inTitle;
        } else if (filter.filterConditionType == FeedFilter.FilterConditionType.CONTENT.ordinal()) {
            return inContent;
        }
        // Any other condition type matches when the keyword is in either the title or the content.
        return inTitle || inContent;
    }

    /**
     * Called by the subclasses once the new stream content is stored, before the read markers are
     * downloaded. With pro and Remove duplicates set, the first stored entry of each title (or link)
     * stays and the other unread ones are marked read.
     */
    public void onStreamContentSynced() {
        Logger.info("stream content synced for %s", account.id());
        String removeDuplicate = Prefs.getRemoveDuplicate(context);
        // Nothing happens when the preference equals the "never" value, or when the purchase check
        // fails.
        if (removeDuplicate.equals(context.getString(R.string.pref_remove_duplicate_values_never))
                || !MyApp.getInstance().isPurchase(context, false)) {
            return;
        }
        List<String> ids = new ArrayList<>();
        // The value "title" groups entries by title; any other value groups them by URL. Only the
        // map's groups are used.
        for (List<FeedEntry> same : ("title".equals(removeDuplicate) ? database.getItemStore().findDuplicatesByTitle(account.id())
                : database.getItemStore().findDuplicatesByUrl(account.id())).values()) {
            // subList(1, size) skips the first entry of each group. A group of one yields an empty
            // list, so its entry is never marked.
            for (FeedEntry entry : same.subList(1, same.size())) {
                // Only unread entries are collected, so entries that are already read are not sent
                // again.
                if (entry.unread()) {
                    ids.add(entry.id());
                }
            }
        }
        if (!ids.isEmpty()) {
            // All collected ids go out in one call; subscribe() starts the work.
            ArticleMarker.markDuplicatesAsRead(database, account, this, ids).subscribe();
        }
    }

    /**
     * Asks the service for a new token, stores it with the account and returns it. A refused
     * refresh goes to onApiError and is thrown on.
     */
    public AccessToken renewAccessToken() throws IOException {
        try {
            AccessToken token = getApi().refreshAccessToken(account.accessToken());
            // The account is rebuilt with the new token and persisted before returning, so later
            // reads of the account from the store get the renewed token.
            account = Account.builder(account).accessToken(token).build();
            database.getAccountStore().updateAccount(account);
            return token;
        } catch (ApiRequestException e) {
            // The subclass handles the refused refresh first, then the same exception reaches the
            // caller.
            onApiError(e);
            throw e;
        }
    }

    public abstract void sync();

    /**
     * Meant for flatMap in Rx chains: it takes a subscription and returns the service call as an
     * Observable.
     */
    public abstract Func1<Subscription, Observable<Subscription>> unsubscribeFunction();

    public abstract void deleteFolder(CategoryGroup group);

    public abstract void onApiError(ApiRequestException exception);

    public abstract void chooseFolder(String subscriptionId, String subscriptionTitle, List<String> addedCategoryIds,
                                      List<String> removedCategoryIds, String newFolderName,
                                      List<String> removedCategorySubIds, List<String> addedCategoryNames);

    public abstract SyncApi getApi();

    /**
     * Takes a batch of entry ids and returns the service call as an Observable of String arrays,
     * for use in Rx chains.
     */
    public abstract Func1<List<String>, Observable<String[]>> markReadFunction();

    public abstract Func1<List<String>, Observable<String[]>> markUnreadFunction();

    /**
     * Works on one entry id at a time, unlike the list-based read functions.
     */
    public abstract Func1<String, Observable<String>> starFunction();

    public abstract Func1<String, Observable<String>> unstarFunction();

    public abstract void renameFolder(CategoryGroup group, String newName);

    public abstract void renameSubscription(Subscription subscription, String newTitle);

    public abstract Observable<Void> subscribe(String feedId, String title);
}
