package allen.town.focus_common.ad

import allen.town.core.service.AdService
import allen.town.focus_common.R
import allen.town.focus_common.ads.RewardedAdListener
import allen.town.focus_common.util.AppPreferences
import allen.town.focus_common.util.Logger
import android.app.Activity
import android.widget.Toast
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.wyjson.router.GoRouter

/**
 * Rewarded ads (watch a video to unlock pro for a while): one ad is loaded ahead and shown on request.
 */
object RewardedAdHelper {
    private var rewardedAd: RewardedAd? = null

    /** Loads a rewarded ad when a reward unit is configured and none is loaded or loading. */
    @JvmStatic
    fun load(activity: Activity) {
        if (!AppPreferences.isRewardEnabled() || rewardedAd != null) {
            return
        }
        val ad = RewardedAd(activity.applicationContext,
            GoRouter.getInstance().getService(AdService::class.java)!!.getRewardId())
        rewardedAd = ad
        ad.loadAd(AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                Logger.info("rewarded ad loaded")
            }

            override fun onRewardedAdFailedToLoad(errorCode: Int) {
                Logger.warn("rewarded ad failed to load: %s", errorCode)
                if (rewardedAd === ad) {
                    rewardedAd = null
                }
            }
        })
    }

    /**
     * Shows the loaded ad and reports to listener; without a loaded ad the user is told it is not
     * ready, listener gets onFinished(false) and a new ad starts loading.
     */
    @JvmStatic
    fun show(activity: Activity, listener: RewardedAdListener) {
        val ad = rewardedAd
        if (ad == null || !ad.isLoaded) {
            Toast.makeText(activity, R.string.rewarded_ad_not_ready, Toast.LENGTH_SHORT).show()
            listener.onFinished(false)
            load(activity)
            return
        }
        rewardedAd = null
        ad.show(activity, object : RewardedAdCallback() {
            private var earned = false

            override fun onUserEarnedReward(item: RewardItem) {
                earned = true
                listener.onUserEarnedReward()
            }

            override fun onRewardedAdClosed() {
                listener.onFinished(earned)
                load(activity)
            }

            override fun onRewardedAdFailedToShow(errorCode: Int) {
                Logger.warn("rewarded ad failed to show: %s", errorCode)
                listener.onFinished(false)
                load(activity)
            }
        })
    }
}
