/*
 * Declares the Retrofit GET endpoints, each returning an RxJava Observable. The feedly_key and
 * notify calls wrap their bean in LeanQueryResponseBase. The upgrade and ads_id calls return the
 * bare bean for one object.
 */
package allen.town.focus_common.http.service

import allen.town.focus_common.http.LeanQueryResponseBase
import allen.town.focus_common.http.bean.LeanAdmobBean
import allen.town.focus_common.http.bean.LeanFeelyKeyBean
import allen.town.focus_common.http.bean.LeanNotifyBean
import allen.town.focus_common.http.bean.LeanUpgradeBean
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Path

interface LeanService {
    @GET("feedly_key")
    fun getFeedlyKey(): Observable<LeanQueryResponseBase<LeanFeelyKeyBean>>

    @GET("notify")
    fun getNotify(): Observable<LeanQueryResponseBase<LeanNotifyBean>>

    /**
     * The objectId argument is placed into the {objectId} path segment.
     */
    @GET("upgrade/{objectId}")
    fun getUpgrade(@Path("objectId") objectId: String): Observable<LeanUpgradeBean>

    @GET("ads_id/{objectId}")
    fun getAdsId(@Path("objectId") objectId: String): Observable<LeanAdmobBean>
}
