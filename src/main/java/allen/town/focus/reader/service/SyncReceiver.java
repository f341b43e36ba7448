/*
 * Reacts to a broadcast by starting a sync of every account through WorkScheduler, unless no
 * account has been set up yet.
 */
package allen.town.focus.reader.service;

import allen.town.focus.reader.MyApp;
import allen.town.focus_common.util.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("Action %s broadcasted", intent.getAction());

        // An empty account store means there is nothing to sync, so the broadcast is logged and
        // dropped.
        if (MyApp.getDatabase(context).getAccountStore().getAllAccounts().length == 0) {
            Logger.debug("No account has been set up. Ignoring broadcast");
            return;
        }

        WorkScheduler.startSyncForAll(context);
    }
}
