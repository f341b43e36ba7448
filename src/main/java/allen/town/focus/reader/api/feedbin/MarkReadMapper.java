/*
 * Implements RxJava's Func1 by casting each input to a List and returning what
 * FeedbinSyncService.forwardMarkReadRequest produces for that list and the held service.
 */
package allen.town.focus.reader.api.feedbin;

import java.util.List;

import rx.functions.Func1;

public final class MarkReadMapper implements Func1 {
    public final FeedbinSyncService service;

    public MarkReadMapper(FeedbinSyncService feedbinSyncService) {
        this.service = feedbinSyncService;
    }

    @Override
    public final Object call(Object obj) {
        return FeedbinSyncService.forwardMarkReadRequest(this.service, (List) obj);
    }
}
