/*
 * WorkManager job that syncs one account or all accounts, then prunes local entries and queues
 * cache work when MyApp.isPurchase reports true. runSync reads the input data and gives up when a
 * background run is wifi-only but off wifi, or when there is no network. Otherwise it posts events
 * on the app bus before and after the sync. Each account goes through SyncService unless its last
 * sync is under a second old. doWork reports success regardless of outcome.
 */
package allen.town.focus.reader.service.work;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus.reader.event.NightModeEvent;
import allen.town.focus.reader.event.PageEvent;
import allen.town.focus.reader.event.UrlEvent;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.service.WorkScheduler;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.settings.SyncStatePreferences;
import allen.town.focus.reader.util.NetworkUtils;
import allen.town.focus.reader.util.NotificationUtils;
import allen.town.focus_common.util.Logger;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;
import java.util.Date;

public class SyncWork extends Worker {

	private ReaderDatabase database;

	public SyncWork(@NonNull Context appContext, @NonNull WorkerParameters
			workerParams) {
		super(appContext, workerParams);
		Logger.info("created");
	}


	/**
	 * Due when there is no recorded sync or the last one is more than a second old. Last sync at
	 * 10.5 s and now 11.2 s gives a cutoff of 10.2 s, which is not after 10.5 s, so that account
	 * is skipped.
	 */
	private boolean isSyncDue(Account account, SyncStatePreferences
			syncState) {
		Date lastSync = syncState.getLastSync(account.id());
		if (lastSync == null) {
			return true;
		}
		Calendar syncCutoff = Calendar.getInstance();
		syncCutoff.add(Calendar.SECOND, -1);
		return syncCutoff.getTime().compareTo(lastSync) > 0;
	}

	private void syncAccounts(Account... accounts) {
		SyncStatePreferences syncState = MyApp.getPrefs
				(getApplicationContext()).feedPreferences;
		for (Account account : accounts) {
			if (!isSyncDue(account, syncState)) {
				Logger.debug("sync too frequently for %s %s", account
						.label(), account.id());
				continue;
			}
			// A failing account is logged and the loop moves on to the next. The finally block
			// shows the sync notification even after a failure, passing the account type's
			// ordinal.
			try {
				Logger.debug("start syncing account %s %s", account.label
						(), account.id());
				long t = SystemClock.elapsedRealtime();
				SyncService.forAccount(getApplicationContext(), account).sync();
				Logger.debug("end syncing account %s %s in %d sec",
						account.label(), account.id(), (SystemClock
								.elapsedRealtime() - t) / 1000);
			} catch (Exception e) {
				Logger.error(e, "failed while syncing account %s %s",
						account.label(), account.id());
			} finally {
				if (Prefs.isRefreshNotification
						(getApplicationContext())) {
					Logger.info("notify %s",
							account.type().getLabel());
					NotificationUtils.showNotification
							(getApplicationContext(),
									account.type()
											.getLabel(),
									getApplicationContext()
											.getString(R.string
													.sync_notification),
									account.type().ordinal());
				}
			}
		}
	}

	public void runSync() {
		Data extras = getInputData();
		String accountId = null;
		boolean isBackground = false;
		// Without input data the run counts as a foreground sync of all accounts.
		if (extras != null) {
			isBackground = extras.getBoolean("arg_background_sync",
					false);
			accountId = extras.getString("arg_account_id");
		}

		Logger.debug("syncWork start");

		if (isBackground) {

			if (Prefs.isRefreshOnlyOnWifi(getApplicationContext()) &&
					!NetworkUtils.isWifiConnected
							(getApplicationContext())) {
				Logger.debug("we are not on wifi and wifi-only " +
						"selected");
				return;
			}
		}
		// When offline, the user gets the offline message through a UrlEvent, and nothing is
		// synced or pruned.
		if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
			Logger.debug("offline");
			MyApp.getEventBus(getApplicationContext())
					.post(new UrlEvent
							(getApplicationContext().getString(R.string
									.you_are_offline)));
			return;
		}
		Logger.debug("syncWork truly start");
		MyApp.getEventBus(getApplicationContext()).post(new PageEvent());
		database = MyApp.getDatabase(getApplicationContext());
		// A given account id syncs only that account; an empty or missing id syncs every stored
		// account.
		if (!TextUtils.isEmpty(accountId)) {
			syncAccounts(database.getAccountStore()
					.getAccountById(accountId));
		} else {
			syncAccounts(database.getAccountStore().getAllAccounts());
		}
		// Read entries older than the keep setting are removed, then entries whose
		// subscription is gone.
		database.getItemStore().deleteOldReadEntries
				(Prefs.getRefreshArticleKeep(getApplicationContext()));
		database.getItemStore().deleteOrphanedEntries();
		MyApp.getEventBus(getApplicationContext()).post(new
				NightModeEvent());
		Logger.info("sync end");

		if (MyApp.getInstance().isPurchase(null,
				false)) {
			WorkScheduler.startCacheWork(getApplicationContext());
		} else {
			Logger.debug("cache service is not for free");
		}
	}

	@NonNull
	@Override
	public Result doWork() {
		runSync();
		return Result.success();
	}
}
