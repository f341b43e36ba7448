/*
 * Sync service for Bazqux accounts that reuses the sync flow of FreshRssSync and only swaps in a
 * BazquxApi built from the account and this service. On a 401 or 403 API error it posts a
 * ResetEvent so the account is reset, and logs the failure; other codes are ignored.
 */
package allen.town.focus.reader.api.bazqux;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.api.ApiRequestException;
import allen.town.focus.reader.api.Gr.FreshRssSync;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.event.ResetEvent;
import allen.town.focus_common.util.Logger;

import android.content.Context;

public class BazquxService extends FreshRssSync {

    public BazquxService(Context context, Account account) {
        super(context, account);

        api = new BazquxApi(account, this);
    }


    // Auth
    @Override
    public void onApiError(ApiRequestException exception) {
        if (exception.getErrorCode() == 403 || exception.getErrorCode() == 401) {
            MyApp.getEventBus(getContext()).post(new ResetEvent());
            Logger.error("refreshing bazqux token failed because password changed");
        }
    }
}
