/*
 * Connects the app's ad setup to the AdService interface. init starts the Mobile Ads SDK with the
 * application instance and only logs when initialization completes. Each getter returns the
 * configured ad unit id for its ad format, or its fixed literal when the configuration returns
 * null.
 */
package allen.town.focus.reader.ads.service

import allen.town.core.service.AdService
import allen.town.focus.reader.MyApp
import allen.town.focus_common.util.AdUnitConfig
import allen.town.focus_common.util.Logger

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus

class AdServiceImpl : AdService {
    override fun init() {
        MobileAds.initialize(MyApp.getInstance()) { initializationStatus -> onInitializationComplete(initializationStatus) }
    }

    private fun onInitializationComplete(initializationStatus: InitializationStatus) {
        Logger.info("onInitializationComplete")
    }

    override fun getBannerId(): String {
        return AdUnitConfig.getBannerAdUnitId() ?: "YOUR_BANNER_AD_UNIT_ID"
    }

    override fun getRewardId(): String {
        return AdUnitConfig.getRewardAdUnitId() ?: "YOUR_REWARD_AD_UNIT_ID"
    }

    override fun getInterstitialId(): String {
        return AdUnitConfig.getInterstitialAdUnitId() ?: "YOUR_INTERSTITIAL_AD_UNIT_ID"
    }
}
