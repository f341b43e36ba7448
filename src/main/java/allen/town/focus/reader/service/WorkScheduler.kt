/*
 * Enqueues WorkManager jobs for caching and syncing. One-time requests start CacheWork,
 * CacheFullTextWork and SyncWork, optionally with input flags or an account ID. Periodic
 * background sync runs under the single unique name arg_background_sync_id.
 * scheduleBackgroundSync, restoreBackgroundSync and stopBackgroundSync all act on that name, so
 * scheduling again updates the existing job, and a non-positive interval cancels it.
 */
package allen.town.focus.reader.service

import allen.town.focus.reader.data.Account
import allen.town.focus.reader.service.work.CacheFullTextWork
import allen.town.focus.reader.service.work.CacheWork
import allen.town.focus.reader.service.work.SyncWork
import allen.town.focus.reader.settings.Prefs
import allen.town.focus_common.util.Logger

import android.content.Context

import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object WorkScheduler {
    @JvmStatic
    fun startCacheWork(context: Context) {
        // Both cache jobs are enqueued independently, so WorkManager may run them in either order
        // or in parallel.
        val request = OneTimeWorkRequest.Builder(CacheWork::class.java)
            .build()
        Logger.error("startCacheWork")
        WorkManager.getInstance(context).enqueue(request)

        val request2 = OneTimeWorkRequest.Builder(CacheFullTextWork::class.java)
            .build()
        Logger.error("startCache full text Work")
        WorkManager.getInstance(context).enqueue(request2)
    }

    @JvmStatic
    fun startExtraCacheWork(context: Context) {
        // Unlike startCacheWork, this enqueues only CacheWork and passes is_full_text as true in
        // its input.
        val data = Data.Builder()
            .putBoolean("is_full_text", true)
            .build()
        val request = OneTimeWorkRequest.Builder(CacheWork::class.java)
            .setInputData(data)
            .build()
        Logger.error("startExtraCacheWork")
        WorkManager.getInstance(context).enqueue(request)
    }

    @JvmStatic
    fun restoreBackgroundSync(context: Context) {
        // The stored refresh interval is taken as minutes, so a stored 0 or negative value cancels
        // the periodic sync.
        scheduleBackgroundSync(context, Prefs.getRefreshInterval(context).toLong())
    }

    @JvmStatic
    fun scheduleBackgroundSync(context: Context, minutes: Long) {
        // A non-positive interval turns background sync off
        if (minutes <= 0) {
            Logger.error("cancel it by tag")
            WorkManager.getInstance(context).cancelUniqueWork("arg_background_sync_id")
            return
        }
        Logger.error("scheduling background sync every %d minutes", minutes)
        // The initial delay equals the period. With minutes = 60, the first run comes about 60
        // minutes after scheduling and then roughly every 60. WorkManager raises periods under 15
        // minutes to 15.
        val syncWork = PeriodicWorkRequest.Builder(
            SyncWork::class.java, minutes, TimeUnit.MINUTES
        ).setInitialDelay(minutes, TimeUnit.MINUTES).setInputData(
            Data.Builder()
                .putBoolean("arg_background_sync", true)
                .build()
        ).build()


        // UPDATE keeps an already enqueued job under this name and changes its request, so
        // repeated calls never create a second periodic sync.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "arg_background_sync_id",
            ExistingPeriodicWorkPolicy.UPDATE,
            syncWork
        )
    }

    @JvmStatic
    fun startSyncForAll(context: Context) {
        val request = OneTimeWorkRequest.Builder(SyncWork::class.java)
            .build()
        Logger.error("startSyncWork for all")
        WorkManager.getInstance(context).enqueue(request)
    }

    @JvmStatic
    fun startSyncForAccount(context: Context, account: Account?) {
        // A null account stores a null arg_account_id value in the input.
        val data = Data.Builder()
            .putString("arg_account_id", account?.id())
            .build()
        val request = OneTimeWorkRequest.Builder(SyncWork::class.java)
            .setInputData(data)
            .build()
        Logger.error("startSyncWork for current account")
        WorkManager.getInstance(context).enqueue(request)
    }

    @JvmStatic
    fun stopBackgroundSync(context: Context) {
        Logger.error("stopScheduleBackgroundSyncWork")
        // This uses the same unique name as scheduleBackgroundSync, so it cancels the same job as
        // passing a non-positive interval.
        WorkManager.getInstance(context)
            .cancelUniqueWork("arg_background_sync_id")
    }
}
