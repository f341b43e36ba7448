/*
 * Holds at most one interstitial in a companion field shared by all helper instances. A call shows
 * it when loaded, otherwise starts a load unless one is running, so the first call usually shows
 * nothing.
 */
package allen.town.focus_common.ad

import allen.town.core.service.AdService
import allen.town.focus_common.util.Logger
import android.app.Activity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.wyjson.router.GoRouter

/**
 * Full-screen ads: each call shows the ad loaded earlier, or starts loading one for a later call.
 */
class InterstitialAdHelper {

    fun showAd(activity: Activity) {
        if (!adsAllowed(activity)) {
            return
        }
        val ad = interstitialAd
        if (ad != null && ad.isLoaded) {
            // Clearing the field before showing means the next call loads a fresh ad instead of
            // reshowing this one.
            interstitialAd = null
            ad.show()
            return
        }
        if (ad == null || !ad.isLoading) {
            load(activity)
        }
    }

    private fun load(activity: Activity) {
        // Built on the application context because the shared field outlives the activity.
        val ad = InterstitialAd(activity.applicationContext)
        ad.adUnitId = GoRouter.getInstance().getService(AdService::class.java)!!.getInterstitialId()
        ad.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                Logger.warn("interstitial ad failed to load: %s", errorCode)
                // The identity check keeps a failure of an older ad from clearing a newer one
                // stored since.
                if (interstitialAd === ad) {
                    interstitialAd = null
                }
            }
        }
        interstitialAd = ad
        ad.loadAd(AdRequest.Builder().build())
    }

    companion object {
        private var interstitialAd: InterstitialAd? = null
    }
}
