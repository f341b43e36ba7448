package allen.town.core.service

import com.wyjson.router.interfaces.a

/**
 * Implementations supply the ids for the banner, interstitial and reward ads.
 */
interface AdService : a {
    fun getBannerId(): String

    fun getInterstitialId(): String

    fun getRewardId(): String
}
