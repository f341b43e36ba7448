/*
 * Application object for the reader. It stores itself as the static instance and owns one event
 * bus. It creates the settings and the database lazily, through synchronized static getters that
 * any Context of the app can use. onCreate sets up playback and notification channels, then starts
 * background requests for ad unit ids and Feedly client credentials, plus two purchase checks,
 * without waiting for them. The pro and ad-free answers combine isFeatureUnlocked, a one-hour
 * rewarded window, the ads-removed flag and the PayService found through GoRouter. The companion's
 * static handlers write results such as the supporter state, the ads-removed flag and the Feedly
 * credentials into the app or its settings.
 */
package allen.town.focus.reader

import allen.town.core.service.PayService
import allen.town.focus.reader.core.PlaybackController
import allen.town.focus.reader.data.db.ReaderDatabase
import allen.town.focus.reader.event.EventBus
import allen.town.focus.reader.settings.Prefs
import allen.town.focus_common.BaseApplication
import allen.town.focus_common.http.LeanApi
import allen.town.focus_common.http.LeanQueryResponseBase
import allen.town.focus_common.http.bean.LeanAdmobBean
import allen.town.focus_common.http.bean.LeanFeelyKeyBean
import allen.town.focus_common.util.AppPreferences
import allen.town.focus_common.util.Logger
import allen.town.focus_purchase.iap.SupporterManager
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.hjq.gson.factory.GsonFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonToken
import com.wyjson.router.GoRouter
import io.reactivex.schedulers.Schedulers
import rx.functions.Action1

/**
 * The application: holds the one event bus, settings and database, the playback controller, and answers the
 * pro check that every gated feature asks.
 */
@Suppress("UNCHECKED_CAST")
class MyApp : BaseApplication() {

    @JvmField
    var playbackController: PlaybackController? = null

    private val eventBus = EventBus()
    private var prefs: Prefs? = null
    private var database: ReaderDatabase? = null
    /**
     * Stays false until the remove-ads check reports through notifyRemoveAdsChecked, so ads count
     * as not removed until then.
     */
    private var adsRemoved = false

    override fun onCreate() {
        // Set first, so getInstance returns this object to any code that runs later in onCreate.
        app = this
        // Initialised ahead of the base class's onCreate. isRewardedPro reads the reward time from
        // AppPreferences.
        AppPreferences.init(this)
        super.onCreate()
        playbackController = PlaybackController(this)
        createPlayChannel()
        GsonFactory.setJsonCallback(GsonErrorHandler.INSTANCE)
        // FirebaseMessaging.getInstance needs an initialised FirebaseApp, so the token request is
        // skipped when none exists.
        if (FirebaseApp.getApps(this).isNotEmpty()) {
            // This unchecked cast and the two Action1 casts below are what the class-level
            // UNCHECKED_CAST suppression covers.
            FirebaseMessaging.getInstance().token.addOnCompleteListener(TaskCompleteListener.INSTANCE as OnCompleteListener<String>)
        }
        // subscribeOn moves the request to an io thread and no observeOn follows. The result and
        // error consumers therefore run off the main thread, and onCreate does not wait for them.
        LeanApi.queryAdsId("YOUR_ADS_ID").subscribeOn(Schedulers.io())
            .subscribe(AdmobBeanConsumer.INSTANCE, ThrowableConsumer.INSTANCE)
        LeanApi.queryFeedlyKey().subscribeOn(Schedulers.io())
            .subscribe(QueryResponseConsumer(this), ThrowableConsumer.INSTANCE)
        val supporterManager = SupporterManager(this)
        supporterManager.checkSupporter()
            .subscribe(PurchaseStatusAction(supporterManager), PurchaseErrorAction(supporterManager) as Action1<Throwable>)
        supporterManager.checkRemoveAds()
            .subscribe(PurchaseFlagAction(supporterManager), PurchaseThrowableAction(supporterManager) as Action1<Throwable>)
    }

    private fun createPlayChannel() {
        // Notification channels exist only from Android 8.0 (API 26), so older versions create
        // none here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(playChannelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            // CacheWork's progress notifications, for images and for full-text images
            getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(
                NotificationChannel("Image_cache", getString(R.string.pref_cache_image_title), NotificationManager.IMPORTANCE_LOW),
                NotificationChannel("Image_full_cache", getString(R.string.caching_offline), NotificationManager.IMPORTANCE_LOW)))
        }
    }

    /**
     * True when the user has pro. An unpaid user is sent to the purchase prompt when gotoPro is set and a
     * context is given.
     */
    fun isPurchase(context: Context?, gotoPro: Boolean): Boolean {
        // A local unlock or a live reward answers first, so only other users reach the PayService
        // and its purchase prompt.
        if (isFeatureUnlocked() || isRewardedPro()) {
            return true
        }
        // A PayService must be registered with GoRouter; the !! turns a missing one into a
        // NullPointerException.
        return GoRouter.getInstance().getService(PayService::class.java)!!.isPurchase(context, gotoPro)
    }

    /** A rewarded ad unlocks pro for one hour from the time the reward was earned. */
    fun isRewardedPro(): Boolean =
        System.currentTimeMillis() < AppPreferences.getRewardTime() + REWARD_DURATION_MS

    /**
     * The purchase check runs with no context and gotoPro false, so asking whether to show ads
     * does not ask for the purchase prompt.
     */
    fun isAdFree(): Boolean = adsRemoved || isPurchase(null, false)

    fun isAlipayFlavor(): Boolean = false

    fun isPgyerChannel(): Boolean = false

    /** This build registers one Inoreader app, so the second sign-in tile stays hidden. */
    fun isInoreader2Enabled(): Boolean = false

    /** The app-open ad is offered on a warm start of a signed-in user who has not removed ads. */
    fun shouldRunStartupTask(): Boolean = isAdEnabled() && !isAdFree()

    fun runStartupTask(activity: Activity, fromLogin: Boolean) {
        Logger.debug("startup task, from login: %s", fromLogin)
        openAdManager.showAdIfAvailable(activity)
    }

    companion object {
        const val playChannelId = "focus_reader_play"
        const val playNotificationId = 1001
        /**
         * 3,600,000 ms. With a reward earned at time T, isRewardedPro is true until T + 3,600,000
         * and false from then on.
         */
        private const val REWARD_DURATION_MS = 60 * 60 * 1000L

        /**
         * lateinit, so getInstance throws UninitializedPropertyAccessException if it is called
         * before onCreate has run.
         */
        private lateinit var app: MyApp
        private var splashShown = false

        @JvmStatic
        fun getInstance(): MyApp = app

        @JvmStatic
        fun getEventBus(context: Context): EventBus = (context.applicationContext as MyApp).eventBus

        @JvmStatic
        @Synchronized
        fun getPrefs(context: Context): Prefs {
            // The application context is cast to MyApp, so an activity, a service or the app
            // itself may be passed.
            val myApp = context.applicationContext as MyApp
            return myApp.prefs ?: Prefs(myApp).also { myApp.prefs = it }
        }

        /**
         * Uses the same locked lazy creation as getPrefs: the first call builds the ReaderDatabase
         * and later calls get that same object.
         */
        @JvmStatic
        @Synchronized
        fun getDatabase(context: Context): ReaderDatabase {
            val myApp = context.applicationContext as MyApp
            return myApp.database ?: ReaderDatabase(myApp).also { myApp.database = it }
        }

        @JvmStatic
        fun setSplashShown(shown: Boolean) {
            splashShown = shown
        }

        @JvmStatic
        fun notifySupporterChecked(manager: SupporterManager, supporter: Boolean) {
            Logger.debug("supporter check: %s", supporter)
            getInstance().setProUnlocked(supporter)
        }

        @JvmStatic
        fun notifySupporterCheckError(manager: SupporterManager, error: Throwable) {
            Logger.error(error, "supporter check failed")
        }

        @JvmStatic
        fun notifyRemoveAdsChecked(manager: SupporterManager, removed: Boolean) {
            // A true value here makes isAdFree true even for a user without pro.
            getInstance().adsRemoved = removed
        }

        @JvmStatic
        fun notifyRemoveAdsCheckError(manager: SupporterManager, error: Throwable) {
            Logger.error(error, "remove-ads check failed")
        }

        /** Feedly's OAuth client, served by the config backend while it is enabled there. */
        @JvmStatic
        fun handleFeedlyResponse(myApp: MyApp, response: LeanQueryResponseBase<LeanFeelyKeyBean>) {
            // Only the first result is used. A null or empty results list returns without touching
            // the stored credentials.
            val key = response.results?.firstOrNull() ?: return
            val credentials = getPrefs(myApp).articlePreferences
            // When the backend disables the key, any stored client id and secret are cleared
            // rather than kept.
            if (key.enable) {
                credentials.setClientId(key.client_id)
                credentials.setClientSecret(key.client_secret)
            } else {
                credentials.clear()
            }
        }

        @JvmStatic
        fun handleFcmToken(task: Task<String>) {
            if (task.isSuccessful) {
                Logger.debug("push token: %s", task.result)
            } else {
                // A failed task may carry no exception, so a bare IllegalStateException is logged
                // in its place.
                Logger.error(task.exception ?: IllegalStateException(), "push token")
            }
        }

        @JvmStatic
        fun logTypeMismatch(typeToken: TypeToken<*>, fieldName: String?, jsonToken: JsonToken?) {
            Logger.warn("json type mismatch: %s.%s got %s", typeToken, fieldName, jsonToken)
        }

        @JvmStatic
        fun saveAdmobAds(bean: LeanAdmobBean) {
            allen.town.focus_common.util.AdUnitConfig.saveAdUnits(bean.content)
        }

        @JvmStatic
        fun reportAdmobFailure(error: Throwable) {
            Logger.error(error, "ad unit ids")
        }
    }
}
