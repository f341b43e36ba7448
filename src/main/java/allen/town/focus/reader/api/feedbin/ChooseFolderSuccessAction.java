/*
 * Implements RxJava's Action1: call casts the received value to Void and passes it, with the held
 * service, to FeedbinSyncService.forwardChooseFolderSuccess.
 */
package allen.town.focus.reader.api.feedbin;

import rx.functions.Action1;

public final class ChooseFolderSuccessAction implements Action1 {
    public final FeedbinSyncService service;

    public ChooseFolderSuccessAction(FeedbinSyncService feedbinSyncService) {
        this.service = feedbinSyncService;
    }

    @Override
    public final void call(Object obj) {
        FeedbinSyncService.forwardChooseFolderSuccess(this.service, (Void) obj);
    }
}
