/*
 * Implements RxJava's Action1: call casts the received object to Throwable and passes it, with the
 * held service, to FeedbinSyncService.forwardUnsubscribeError.
 */
package allen.town.focus.reader.api.feedbin;

import rx.functions.Action1;

public final class UnsubscribeErrorAction implements Action1 {
    public final FeedbinSyncService service;

    public UnsubscribeErrorAction(FeedbinSyncService feedbinSyncService) {
        this.service = feedbinSyncService;
    }

    @Override
    public final void call(Object obj) {
        FeedbinSyncService.forwardUnsubscribeError(this.service, (Throwable) obj);
    }
}
