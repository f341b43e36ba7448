package allen.town.focus_common.http

import allen.town.focus_common.http.bean.LeanAdmobBean
import allen.town.focus_common.http.bean.LeanFeelyKeyBean
import allen.town.focus_common.http.bean.LeanNotifyBean
import allen.town.focus_common.http.bean.LeanUpgradeBean
import allen.town.focus_common.http.service.LeanService
import allen.town.focus_common.util.Logger
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's notice/config backend (LeanService). Its base URL is the Java system property
 * "focus.lean.url" (ending in "/"), by default a placeholder address.
 */
object LeanApi {
    private const val DEFAULT_BASE_URL = "https://config.example.com/1.1/classes/"

    private fun service(appId: String?, appKey: String?): LeanService {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                if (appId != null && appKey != null) {
                    request.header("X-LC-Id", appId).header("X-LC-Key", appKey)
                }
                chain.proceed(request.build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(System.getProperty("focus.lean.url", DEFAULT_BASE_URL)!!)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(LeanService::class.java)
    }

    /** The upgrade record of the app appId (read with its key appKey). */
    @JvmStatic
    fun queryUpgrade(appId: String, appKey: String, loggedIn: Boolean): Observable<LeanUpgradeBean> {
        Logger.debug("query upgrade, logged in: %s", loggedIn)
        return service(appId, appKey).getUpgrade(appId)
    }

    /** The server notices. */
    @JvmStatic
    fun queryNotify(): Observable<LeanQueryResponseBase<LeanNotifyBean>> =
        service(null, null).getNotify()

    /** The ad unit ids of the record objectId. */
    @JvmStatic
    fun queryAdsId(objectId: String): Observable<LeanAdmobBean> = service(null, null).getAdsId(objectId)

    /** Feedly's OAuth client. */
    @JvmStatic
    fun queryFeedlyKey(): Observable<LeanQueryResponseBase<LeanFeelyKeyBean>> = service(null, null).getFeedlyKey()
}
