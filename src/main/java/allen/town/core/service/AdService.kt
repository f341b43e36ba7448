/*
 * Declares as an IService the ad unit ids for banner, interstitial and rewarded ads.
 */
package allen.town.core.service

import com.wyjson.router.interfaces.IService

interface AdService : IService {
    fun getBannerId(): String

    fun getInterstitialId(): String

    fun getRewardId(): String
}
