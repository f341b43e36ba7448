/*
 * Implements rx.c.a: call casts its argument to rx.i and starts FeedlyClient.searchLocalAsync with
 * the stored LocalRssSyncManager and query string, so one instance binds both values to a later
 * invocation.
 */
package allen.town.focus.reader.api.feedly;

import allen.town.focus.reader.api.localRss.LocalRssSyncManager;

public final class LocalRssSyncAction implements rx.c.a {
    public final LocalRssSyncManager manager;
    public final String query;

    public LocalRssSyncAction(LocalRssSyncManager localRssSyncManager, String str) {
        this.manager = localRssSyncManager;
        this.query = str;
    }

    @Override
    public final void call(Object obj) {
        FeedlyClient.searchLocalAsync(this.manager, this.query, (rx.i) obj);
    }
}
