/*
 * Implements RxJava's Func1 by casting each input to a String and returning what
 * FeedbinSyncService.forwardMarkStarredRequest produces for it and the held service.
 */
package allen.town.focus.reader.api.feedbin;

import rx.functions.Func1;

public final class MarkStarredMapper implements Func1 {
    public final FeedbinSyncService service;

    public MarkStarredMapper(FeedbinSyncService feedbinSyncService) {
        this.service = feedbinSyncService;
    }

    @Override
    public final Object call(Object obj) {
        return FeedbinSyncService.forwardMarkStarredRequest(this.service, (String) obj);
    }
}
