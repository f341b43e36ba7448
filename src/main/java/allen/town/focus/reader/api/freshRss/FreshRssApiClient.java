/*
 * Builds the FreshRSS sync client. The parent constructor runs first, and then its api field is
 * replaced by a FreshRssApi that is given this client as its SyncService.
 */
package allen.town.focus.reader.api.freshRss;

import allen.town.focus.reader.api.Gr.FreshRssSync;
import allen.town.focus.reader.data.Account;

import android.content.Context;

public class FreshRssApiClient extends FreshRssSync {
    public FreshRssApiClient(Context context, Account account) {
        super(context, account);
        api = new FreshRssApi(account, this);
    }
}
