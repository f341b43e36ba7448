/*
 * Implements RxJava's Action1: call casts the received object to Throwable and hands it, with the
 * held service, to FeedbinSyncService.forwardRenameFeedError.
 */
package allen.town.focus.reader.api.feedbin;

import rx.functions.Action1;

public final class RenameFeedErrorAction implements Action1 {
    public final FeedbinSyncService service;

    public RenameFeedErrorAction(FeedbinSyncService feedbinSyncService) {
        this.service = feedbinSyncService;
    }

    @Override
    public final void call(Object obj) {
        FeedbinSyncService.forwardRenameFeedError(this.service, (Throwable) obj);
    }
}
