/*
 * Adapts GrApi into the calls GoogleReaderApi makes. Stream, id and tag-list reads run blocking
 * through NetworkUtils.execute. Edits stay Observables, mapped so they emit the ids or the
 * subscription they acted on. Where services differ, the runtime type of the SyncService picks the
 * endpoint variant or the filtering, for FreshRssApiClient, BazquxService or neither. getItemIds
 * loops on the continuation token itself; the other paged reads return one page and leave the
 * token to the caller.
 */
package allen.town.focus.reader.api.Gr;

import allen.town.focus.reader.api.inoreader.InoreaderTag;
import allen.town.focus.reader.api.inoreader.InoreaderTags;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.util.NetworkUtils;
import allen.town.focus.reader.util.ListUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

import allen.town.focus.reader.api.bazqux.BazquxService;
import allen.town.focus.reader.api.freshRss.FreshRssApiClient;

public class GrClient {
    protected GrApi api;
    /**
     * Used only for its runtime type, which selects service-specific endpoints and filtering.
     */
    private SyncService accountService;

    public GrClient(SyncService localService, GrApi api) {
        this.accountService = localService;
        this.api = api;
    }

    /**
     * Emits the same subscription object it was given once the server accepts the unsubscribe.
     */
    public Observable<Subscription> unsubscribe(final Subscription subscription) {
        return api.unsubscribe(subscription.id())
                .map(new Func1<Void, Subscription>() {
                    @Override
                    public Subscription call(Void v) {
                        return subscription;
                    }
                });
    }

    /**
     * Sends one unsubscribe per id, merged by flatMap, so requests may overlap and finish in any
     * order. toList waits for all of them before the original ids are emitted as one array. Any
     * failed request ends the stream with an error and no array, and an empty list emits an empty
     * array.
     */
    public Observable<String[]> unsubscribeAll(final List<String> subscriptionIds) {
        return Observable.from(subscriptionIds)
                .flatMap(new Func1<String, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(String subscriptionId) {
                        return api.unsubscribe(subscriptionId);
                    }
                })
                .toList()
                .map(new Func1<List<Void>, String[]>() {
                    @Override
                    public String[] call(List<Void> v) {
                        return subscriptionIds.toArray(new String[subscriptionIds.size()]);
                    }
                });
    }

    public Observable<Void> deleteTag(String tagId) {
        return api.disableTag(tagId);
    }

    public Observable<Void> editSubscription(String subscriptionId, List<String> labelsToAdd,
                                    List<String> labelsToRemove) {
        return api.editSubscriptionLabelsOnServer(subscriptionId, labelsToAdd, labelsToRemove);
    }

    /**
     * Calls getReadStream, whose query excludes read items.
     */
    public GrStreamContent getUnreadItems(int limitCount) throws IOException {
        return NetworkUtils.execute(api.getReadStream(limitCount));
    }

    public GrStreamContent getItemsSince(int limitCount, long unixTimestamp) throws IOException {
        return NetworkUtils.execute(api.getReadStreamSinceFirst(limitCount, unixTimestamp));
    }

    public GrStreamContent getItemsSinceContinuation(int limitCount,
                                                     long unixTimestamp, String continuation) throws IOException {
        return NetworkUtils.execute(api.getReadStreamSince(limitCount, unixTimestamp, continuation));
    }

    public GrStreamContent getItemsContinuation(int limitCount, String continuation) throws IOException {
        return NetworkUtils.execute(api.getReadStreamContinuation(limitCount, continuation));
    }

    /**
     * Collects unread item ids across pages of 5000, passing each page's continuation token to get
     * the next, until none comes back. A null reply ends the loop. A page with null itemRefs adds
     * nothing but still follows its token.
     */
    public List<String> getItemIds() throws IOException {
        List<String> result = ListUtils.newArrayList();
        GrItemsIds response = null;

        do {
            response = NetworkUtils.execute(api.getItemIdsPage(response != null ? response.continuation() : null));
            if (response != null && response.itemRefs() != null) {
                for (GrItemRefs i : response.itemRefs()) {
                    try {
                        // A numeric id becomes the long-form item id with 16 hex digits: 255 gives
                        // reader/item/00000000000000ff and -1 gives ffffffffffffffff. An id that
                        // is not numeric, or is too large for a long, throws NumberFormatException
                        // and is kept as the prefix plus its raw text.
                        long longId = Long.valueOf(i.getId());
                        result.add(String.format("tag:google.com,2005:reader/item/%016x", longId));
                    } catch (NumberFormatException e) {
                        result.add(String.format("tag:google.com,2005:reader/item/%s", i.getId()));
                    }
                }
            }
        } while (response != null && response.continuation() != null);

        return result;
    }

    /**
     * FreshRSS gets the starred stream in the path, other services as an s query.
     */
    public GrStreamContent getStarredItems(int limitCount) throws IOException {
        if (accountService instanceof FreshRssApiClient) {
            return NetworkUtils.execute(api.getStarredStreamFirstPage(limitCount));
        } else {
            return NetworkUtils.execute(api.getStarredStreamFirst(limitCount));
        }
    }

    public GrStreamContent getStarredItemsContinuation(int limitCount,
                                                       String continuation) throws IOException {
        if (accountService instanceof FreshRssApiClient) {
            return NetworkUtils.execute(api.getStarredStreamContinuation(limitCount, continuation));
        } else {
            return NetworkUtils.execute(api.getStarredStreamPage(limitCount, continuation));
        }
    }

    /**
     * FreshRSS gets the subscription id percent-encoded, slashes included. Other services get it
     * inserted as given, so for them the id must already fit in a path.
     */
    public GrStreamContent getFeedItems(String subscriptionId, int limitCount) throws IOException {
        if (accountService instanceof FreshRssApiClient) {
            return NetworkUtils.execute(api.getReadStreamForFeed(subscriptionId, limitCount));
        } else {
            return NetworkUtils.execute(api.getReadStreamForFeedFirst(subscriptionId, limitCount));
        }
    }

    /**
     * Same encoding split as getFeedItems, with the continuation token added.
     */
    public GrStreamContent getFeedItemsContinuation(String subscriptionId,
                                                    int limitCount, String continuation) throws IOException {
        if (accountService instanceof FreshRssApiClient) {
            return NetworkUtils.execute(api.getReadStreamForFeedContinuation(subscriptionId, limitCount, continuation));
        } else {
            return NetworkUtils.execute(api.getReadStreamForFeedEncoded(subscriptionId, limitCount, continuation));
        }
    }

    public List<GrSubscription> getSubscriptions() throws IOException {
        return NetworkUtils.execute(api.getSubscriptionList()).subscriptions();
    }

    public GrStreamContent getStreamPage(String streamId, String continuation) throws IOException {
        return NetworkUtils.execute(api.getStreamContentsById(streamId, continuation));
    }

    /**
     * Returns two lists in a raw array. Index 0 holds labels chosen per service: for FreshRSS,
     * only tags of type "tag"; for Bazqux, ids containing /label/ that match no id in stateLabels;
     * for any other service the list stays empty. Index 1 holds every tag, with its id used as
     * both id and title, plus its sort id. A null tag list or tag array gives empty lists.
     */
    @SuppressWarnings("unchecked")
    public List<Category>[] getCategories(Account account, ArrayList<Category> stateLabels) throws IOException {
        List<Category> labels = ListUtils.newArrayList();
        List<Category> categories = ListUtils.newArrayList();
        InoreaderTags grTagList = NetworkUtils.execute(api.getTagList());
        if (accountService instanceof FreshRssApiClient) {
            if (grTagList != null) {
                if (grTagList.getTags() != null) {
                    for (InoreaderTag t : grTagList.getTags()) {
                        if ("tag".equals(t.getType())) {
                            int slashIndex = t.getId().lastIndexOf("/");
                            // The title is the text after the last slash, so user/-/label/News
                            // becomes News; an id with no slash is used whole.
                            String title = t.getId().substring(slashIndex + 1);
                            labels.add(Category.from(t.getId(), account.id(), title, ""));
                        }
                    }
                }
            }
        } else if (accountService instanceof BazquxService) {
            if (grTagList != null) {
                if (grTagList.getTags() != null) {
                    for (InoreaderTag t : grTagList.getTags()) {
                        if (t.getId().contains("/label/")) {
                            boolean exists = false;
                            if (stateLabels != null) {
                                // An exact id match keeps the tag out of labels; a null
                                // stateLabels excludes nothing.
                                for (Category c : stateLabels) {
                                    if (c.id().equals(t.getId())) {
                                       exists = true;
                                    }
                                }
                            }
                            if (!exists) {
                                int slashIndex = t.getId().lastIndexOf("/");
                                String title = t.getId().substring(slashIndex + 1);
                                labels.add(Category.from(t.getId(), account.id(), title, ""));
                            }
                        }
                    }
                }
            }
        }

        if (grTagList != null) {
            if (grTagList.getTags() != null) {
                for (InoreaderTag t : grTagList.getTags()) {
                    categories.add(Category.from(t.getId(), account.id(), t.getId(), t.getSortId(), null));
                }
            }
        }
        return new List[]{labels, categories};
    }

    public GrStreamContent getItemsByIds(List<String> articleIds) throws IOException {
        return NetworkUtils.execute(api.getItemContents(articleIds));
    }

    /**
     * The ids are copied to an array before the request, and that array is emitted once the
     * edit-tag post succeeds.
     */
    public Observable<String[]> addTagsToItems(final String tagId, final List<String> fullItemIds) {
        final String[] itemIds = fullItemIds.toArray(new String[fullItemIds.size()]);
        return api.addTagToItems(tagId, fullItemIds)
                .flatMap(v -> Observable.just(itemIds));
    }

    public Observable<String> addTagToItem(final String tagId, final String fullItemId) {
        return api.addTagToItem(tagId, fullItemId)
                .flatMap(new Func1<Void, Observable<String>>() {
                    @Override
                    public Observable<String> call(Void v) {
                        return Observable.just(fullItemId);
                    }
                });
    }

    /**
     * Same request and result as addTagsToItems.
     */
    public Observable<String[]> addItemsToTag(final String tagId, final List<String> fullItemIds) {
        final String[] itemIds = fullItemIds.toArray(new String[fullItemIds.size()]);
        return api.addTagToItems(tagId, fullItemIds)
                .flatMap(v -> Observable.just(itemIds));
    }

    /**
     * Removes tagId from all ids in one edit-tag post and emits the ids as an array on success.
     */
    public Observable<String[]> removeItemsFromTag(final String tagId, final List<String> fullItemIds) {
        final String[] itemIds = fullItemIds.toArray(new String[fullItemIds.size()]);
        return api.removeTagFromItems(tagId, fullItemIds)
                .flatMap(new Func1<Void, Observable<String[]>>() {
                    @Override
                    public Observable<String[]> call(Void v) {
                        return Observable.just(itemIds);
                    }
                });
    }

    public Observable<String> removeTagFromItem(final String tagId, final String fullItemId) {
        return api.removeTagFromItem(tagId, fullItemId)
                .flatMap(new Func1<Void, Observable<String>>() {
                    @Override
                    public Observable<String> call(Void v) {
                        return Observable.just(fullItemId);
                    }
                });
    }

    /**
     * Same request and result as removeItemsFromTag.
     */
    public Observable<String[]> removeTagsFromItems(final String tagId, final List<String> fullItemIds) {
        final String[] itemIds = fullItemIds.toArray(new String[fullItemIds.size()]);
        return api.removeTagFromItems(tagId, fullItemIds)
                .flatMap(new Func1<Void, Observable<String[]>>() {
                    @Override
                    public Observable<String[]> call(Void v) {
                        return Observable.just(itemIds);
                    }
                });
    }

    public Observable<Void> renameSubscription(final String subscriptionId, final String newName) {
        return api.editSubscriptionTitle(subscriptionId, newName);
    }

    public Observable<Void> renameTag(String oldLabelId, String newLabelId) {
        return api.renameTagOnServer(oldLabelId, newLabelId);
    }

    /**
     * For Bazqux the URL is cut to begin at its first "http", dropping anything before it such as
     * a feed: prefix. A URL without "http" makes substring(-1) throw
     * StringIndexOutOfBoundsException. Other services get the URL unchanged.
     */
    public Observable<Void> quickAddSubscription(String url) {
        if (accountService instanceof BazquxService) {
            url = url.substring(url.indexOf("http"));
        }
        return api.quickAddSubscription(url);
    }
}
