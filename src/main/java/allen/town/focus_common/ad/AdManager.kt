package allen.town.focus_common.ad

import allen.town.core.service.AdService
import allen.town.focus_common.util.Logger
import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.wyjson.router.GoRouter
import java.util.WeakHashMap

/**
 * Banner ads laid over an activity's content, one per registered activity.
 */
object AdManager {
    private val banners = WeakHashMap<Activity, AdView>()

    /** Adds a banner (unit from AdService) at the top or bottom of the activity's content and loads it. */
    @JvmStatic
    fun register(activity: Activity, top: Boolean) {
        if (!adsAllowed(activity)) {
            return
        }
        val adView = AdView(activity)
        adView.adSize = AdSize.BANNER
        adView.adUnitId = GoRouter.getInstance().getService(AdService::class.java)!!.getBannerId()
        adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                Logger.warn("banner ad failed to load: %s", errorCode)
            }
        }
        val gravity = (if (top) Gravity.TOP else Gravity.BOTTOM) or Gravity.CENTER_HORIZONTAL
        activity.findViewById<ViewGroup>(android.R.id.content).addView(adView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity))
        banners[activity] = adView
        adView.loadAd(AdRequest.Builder().build())
    }

    /** Removes and destroys the activity's banner, if it has one. */
    @JvmStatic
    fun unregister(activity: Activity) {
        val adView = banners.remove(activity) ?: return
        (adView.parent as? ViewGroup)?.removeView(adView)
        adView.destroy()
    }
}
