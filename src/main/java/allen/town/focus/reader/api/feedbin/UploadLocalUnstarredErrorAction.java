/*
 * Implements RxJava's Action1: call casts the received object to Throwable and passes it, together
 * with the held service, to FeedbinSyncService.forwardUploadLocalUnstarredError.
 */
package allen.town.focus.reader.api.feedbin;

import rx.functions.Action1;

public final class UploadLocalUnstarredErrorAction implements Action1 {
    public final FeedbinSyncService service;

    public UploadLocalUnstarredErrorAction(FeedbinSyncService feedbinSyncService) {
        this.service = feedbinSyncService;
    }

    @Override
    public final void call(Object obj) {
        FeedbinSyncService.forwardUploadLocalUnstarredError(this.service, (Throwable) obj);
    }
}
