package allen.town.focus.reader.service;

import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus_common.util.Logger;

import rx.Observable;

/**
 * Unsubscribes a feed: it is deleted locally at once, queued as a pending unsubscribe, sent to
 * the service, and taken off the queue once the service accepts it. A failed request stays
 * queued and is sent again by the next sync.
 */
public class FeedSubscriber {
    public static Observable<Subscription> unsubscribe(Subscription subscription, ReaderDatabase database,
                                                       SyncService syncService) {
        return database.getEntryStore().deleteSubscription(subscription)
                .map(database.getLocalActionStore().addUnsubscribeOpCallback())
                .flatMap(syncService.unsubscribeFunction())
                .doOnNext(database.getLocalActionStore().removeUnsubscribeMarkerCallback())
                .doOnError(throwable -> Logger.error(throwable, "unsubscribe %s failed", subscription.id()))
                .onErrorReturn(throwable -> null);
    }
}
