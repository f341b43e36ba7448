/*
 * Sync service for Bazqux accounts that runs the FreshRssSync flow through a Bazqux API client and
 * posts a reset event when authorization fails.
 */
package allen.town.focus.reader.api.bazqux;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.api.ApiRequestException;
import allen.town.focus.reader.api.Gr.FreshRssSync;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.event.ResetEvent;
import allen.town.focus_common.util.Logger;

import android.content.Context;

public class BazquxErrorHandlingClient extends FreshRssSync {
	public BazquxErrorHandlingClient(Context context, Account account) {
		super(context, account);
		// Assigned after super() so this sync uses the Bazqux client; this object is passed as its
		// SyncService.
		api = new BazquxRssClient(account, this);
	}

	@Override
	public void onApiError(ApiRequestException e) {
		// Only HTTP 401 and 403 post a reset; other error codes are ignored.
		if (e.getErrorCode() == 403 || e.getErrorCode() == 401) {
			MyApp.getEventBus(getContext()).post(new ResetEvent());
			Logger.error("refreshing bazqux token failed because password changed");
		}
	}
}
