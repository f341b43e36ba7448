/*
 * Implements RxJava's Action1: call casts the received object to Throwable and passes it, with the
 * held service, to FeedbinSyncService.forwardRenameFolderError.
 */
package allen.town.focus.reader.api.feedbin;

import rx.functions.Action1;

public final class RenameFolderErrorAction implements Action1 {
    public final FeedbinSyncService service;

    public RenameFolderErrorAction(FeedbinSyncService feedbinSyncService) {
        this.service = feedbinSyncService;
    }

    @Override
    public final void call(Object obj) {
        FeedbinSyncService.forwardRenameFolderError(this.service, (Throwable) obj);
    }
}
