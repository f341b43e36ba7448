/*
 * Implements RxJava's Action1: call casts the received value to Void and hands it, with the held
 * service, to FeedbinSyncService.forwardRenameFeedSuccess.
 */
package allen.town.focus.reader.api.feedbin;

import rx.functions.Action1;

public final class RenameFeedSuccessAction implements Action1 {
    public final FeedbinSyncService service;

    public RenameFeedSuccessAction(FeedbinSyncService feedbinSyncService) {
        this.service = feedbinSyncService;
    }

    @Override
    public final void call(Object obj) {
        FeedbinSyncService.forwardRenameFeedSuccess(this.service, (Void) obj);
    }
}
