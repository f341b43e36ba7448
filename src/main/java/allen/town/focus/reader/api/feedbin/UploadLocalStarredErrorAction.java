/*
 * Implements RxJava's Action1: call casts the received object to Throwable and passes it, together
 * with the held service, to FeedbinSyncService.forwardUploadLocalStarredError.
 */
package allen.town.focus.reader.api.feedbin;

import rx.functions.Action1;

public final class UploadLocalStarredErrorAction implements Action1 {
    public final FeedbinSyncService service;

    public UploadLocalStarredErrorAction(FeedbinSyncService feedbinSyncService) {
        this.service = feedbinSyncService;
    }

    @Override
    public final void call(Object obj) {
        FeedbinSyncService.forwardUploadLocalStarredError(this.service, (Throwable) obj);
    }
}
