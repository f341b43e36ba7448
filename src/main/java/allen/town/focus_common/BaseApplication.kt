/*
 * Base Application that sets up shared services at start and tracks unlock flags, build-flavor
 * flags and the number of started activities. `onCreate` initializes AdUnitConfig first, then
 * crash handling, flavor flags, routing, logging and the Rx error handler. It starts the wallpaper
 * accent manager only when ads are enabled. It then registers the lifecycle tracker and creates
 * `openAdManager`, so that lateinit field cannot be read before `onCreate` finishes.
 * `isFeatureUnlocked` combines pro, trial, F-Droid and the AdUnitConfig util flag.
 */
package allen.town.focus_common

import allen.town.focus_common.ad.AppOpenAdManager
import allen.town.focus_common.crash.CrashHandler
import allen.town.focus_common.error.RxJavaErrorHandlerSetup
import allen.town.focus_common.util.AdUnitConfig
import allen.town.focus_common.util.Logger
import allen.town.focus_common.util.WallpaperAccentManager
import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.wyjson.router.GoRouter
import androidx.multidex.MultiDexApplication

open class BaseApplication : MultiDexApplication() {
    private var firstStart = false
    private var freeVersion = false
    private var fdroidVersion = false

    /**
     * Number of currently started activities.
     */
    var startedActivityCount = 0

    lateinit var openAdManager: AppOpenAdManager

    private var proUnlocked = false

    private var trialActive = false

    open val wallpaperAccentManager = WallpaperAccentManager(this)

    fun setTrialActive(active: Boolean) {
        trialActive = active
    }

    /**
     * Whether pro, trial or F-Droid access is active.
     */
    private fun hasPaidAccess(): Boolean = proUnlocked || trialActive || fdroidVersion

    /**
     * Becomes true for the "free" flavor in setupFlavorFlags and is never reset.
     */
    var isFreeVersion = false
        private set

    /**
     * Increments the stored launch count while it is below 3 and
     * returns true on the second launch.
     */
    open fun onLaunchCounted(): Boolean {
        // Stored 0 gives 1 (saved, false); stored 1 gives 2 (saved, true); after that the stored
        // value stays 2, so every later call computes 3 and returns false.
        val count = AdUnitConfig.getLaunchCount() + 1
        if (count < 3) {
            AdUnitConfig.setLaunchCount(count)
        }
        return count == 2
    }

    open fun isAdEnabled(): Boolean {
        return true
    }

    /**
     * True when any of pro, trial or F-Droid access is active, or when AdUnitConfig reports the
     * util flag.
     */
    fun isFeatureUnlocked(): Boolean = hasPaidAccess() || isUtilEnabled()

    private fun isUtilEnabled(): Boolean = AdUnitConfig.isUtilEnabled()

    protected fun isProUnlocked(): Boolean = proUnlocked

    fun setProUnlocked(value: Boolean) {
        proUnlocked = value
    }

    val isUtilFlagActive: Boolean
        get() = AdUnitConfig.isUtilEnabled()

    override fun onCreate() {
        super.onCreate()
        // Runs before the other setup steps; launch counts and the util flag are read from
        // AdUnitConfig.
        AdUnitConfig.init(this)
        CrashHandler.getInstance().install(this)
        setupFlavorFlags()
        // Sets fdroidVersion, which hasPaidAccess reads as paid access.
        checkFdroidFlavor()
        initRouter()
        setupLogging()
        RxJavaErrorHandlerSetup.setup()

        if (isAdEnabled()) {
            wallpaperAccentManager.initialize()
        }

        registerActivityLifecycleCallbacks(LifecycleTracker())
        // Until this line runs, reading openAdManager throws UninitializedPropertyAccessException.
        openAdManager = AppOpenAdManager(this)
    }

    private fun setupFlavorFlags() {
        if ("free".equals(BuildConfig.FLAVOR, ignoreCase = true) || freeVersion) {
            isFreeVersion = true
        }
    }

    private fun initRouter() {
        GoRouter.autoLoadRouteModule(this)
    }

    private fun checkFdroidFlavor() {
        if ("fdroid".equals(BuildConfig.FLAVOR, ignoreCase = true)) {
            fdroidVersion = true
        }
    }

    private fun setupLogging() {
        Logger.plant(PriorityLogTree())
    }

    class PriorityLogTree : Logger.Tree() {
        override fun log(priority: Int, tag: String?, message: String?, t: Throwable?) {
            // Drops VERBOSE messages, which rank below DEBUG.
            if (priority < Log.DEBUG) return
            super.log(priority, tag, message, t)
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        // Android does not call onTerminate on production devices, so this release may never run
        // there.
        wallpaperAccentManager.release()
    }

    /**
     * True while no activity is started.
     */
    fun isFirstLaunch(): Boolean {
        return startedActivityCount == 0
    }

    var isFirstStart: Boolean
        get() = firstStart
        set(value) { firstStart = value }

    /**
     * Lifecycle callback to update started activity counts
     */
    private inner class LifecycleTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {
            // isFirstStart is true only when the count goes from 0 to 1; starting a second
            // activity over the first sets it false.
            startedActivityCount++
            isFirstStart = startedActivityCount == 1
        }

        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {
            // The count falls on stop, so it returns to 0 once every activity is in the
            // background.
            startedActivityCount--
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
