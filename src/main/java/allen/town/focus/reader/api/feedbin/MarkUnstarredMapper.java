/*
 * Implements RxJava's Func1 by casting each input to a String and returning what
 * FeedbinSyncService.forwardMarkUnstarredRequest produces for that string and the held service.
 */
package allen.town.focus.reader.api.feedbin;

import rx.functions.Func1;

public final class MarkUnstarredMapper implements Func1 {
    public final FeedbinSyncService service;

    public MarkUnstarredMapper(FeedbinSyncService feedbinSyncService) {
        this.service = feedbinSyncService;
    }

    @Override
    public final Object call(Object obj) {
        return FeedbinSyncService.forwardMarkUnstarredRequest(this.service, (String) obj);
    }
}
