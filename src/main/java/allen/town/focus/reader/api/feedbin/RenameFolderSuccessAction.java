/*
 * Implements RxJava's Action1: call casts the received value to Void and passes it, with the held
 * service, to FeedbinSyncService.forwardRenameFolderSuccess.
 */
package allen.town.focus.reader.api.feedbin;

import rx.functions.Action1;

public final class RenameFolderSuccessAction implements Action1 {
    public final FeedbinSyncService service;

    public RenameFolderSuccessAction(FeedbinSyncService feedbinSyncService) {
        this.service = feedbinSyncService;
    }

    @Override
    public final void call(Object obj) {
        FeedbinSyncService.forwardRenameFolderSuccess(this.service, (Void) obj);
    }
}
