/*
 * Shows an app-open ad inside a container: the splash layout, or the activity's content view on a
 * warm start. A shared done flag lets only the first of timeout, load failure or successful load
 * decide what happens; a loaded ad delays onDone until it is closed.
 */
package allen.town.focus_common.ad

import allen.town.focus_common.util.AdUnitConfig
import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.appopen.AppOpenAdPresentationCallback
import com.google.android.gms.ads.appopen.AppOpenAdView

/**
 * App-open ads: on the splash screen (inside its container) and on a warm start (over the activity). With no
 * app-open ad unit from the config backend, or when no ad loads (or none within [LOAD_TIMEOUT_MS]), the app goes
 * straight on.
 */
class AppOpenAdManager(private val application: Application) {

    fun showSplash(container: ViewGroup, onDone: () -> Unit) {
        load(container, onDone)
    }

    fun showAdIfAvailable(activity: Activity) {
        // Nothing waits on a warm start, so onDone is empty.
        load(activity.findViewById(android.R.id.content)) {}
    }

    private fun load(container: ViewGroup, onDone: () -> Unit) {
        val unitId = AdUnitConfig.getAppOpenAdUnitId()
        // Without an ad unit or with ads off, onDone runs at once and nothing loads.
        if (unitId == null || !adsAllowed(application)) {
            onDone()
            return
        }
        var done = false
        val goOn = {
            if (!done) {
                done = true
                onDone()
            }
        }
        // The delayed call is never removed; after a load or failure it still fires but done makes
        // it do nothing.
        Handler(Looper.getMainLooper()).postDelayed({ goOn() }, LOAD_TIMEOUT_MS)
        AppOpenAd.load(application, unitId, AdRequest.Builder().build(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAppOpenAdLoaded(ad: AppOpenAd) {
                    if (done) {
                        return
                    }
                    // Setting done first stops the later timeout from calling onDone while the ad
                    // is on screen.
                    done = true
                    val view = AppOpenAdView(container.context)
                    view.setAppOpenAdPresentationCallback(object : AppOpenAdPresentationCallback() {
                        override fun onAppOpenAdClosed() {
                            container.removeView(view)
                            // onDone runs here, when the ad is closed, rather than when it loads.
                            onDone()
                        }
                    })
                    view.setAppOpenAd(ad)
                    container.addView(view)
                }

                override fun onAppOpenAdFailedToLoad(errorCode: Int) {
                    // A failure after the timeout finds done set and is ignored.
                    goOn()
                }
            })
    }

    companion object {
        private const val LOAD_TIMEOUT_MS = 5000L
    }
}
