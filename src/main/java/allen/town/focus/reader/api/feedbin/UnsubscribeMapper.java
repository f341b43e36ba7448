/*
 * Implements RxJava's Func1 by casting each input to a Subscription and returning the result of
 * FeedbinSyncService.forwardUnsubscribe, called with that subscription and the held service
 * instance.
 */
package allen.town.focus.reader.api.feedbin;

import allen.town.focus.reader.data.Subscription;

import rx.functions.Func1;

public final class UnsubscribeMapper implements Func1 {
    public final FeedbinSyncService service;

    public UnsubscribeMapper(FeedbinSyncService feedbinSyncService) {
        this.service = feedbinSyncService;
    }

    @Override
    public final Object call(Object obj) {
        return FeedbinSyncService.forwardUnsubscribe(this.service, (Subscription) obj);
    }
}
