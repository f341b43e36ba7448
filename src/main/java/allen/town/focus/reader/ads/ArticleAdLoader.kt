/*
 * Loads one unified native ad into a caller-supplied container and keeps it until a newer ad
 * replaces it or its activity is destroyed. loadAd builds an AdLoader for the configured unit id.
 * Each delivered ad goes through replaceAd, which inflates a fresh binding, fills it via
 * populateNativeAdView, destroys the previously shown ad and swaps the view in. destroyOnTeardown
 * then ties the new ad to the activity's lifecycle. Because this is a singleton, currentAd is
 * shared by every container and activity, so only the most recently shown ad is tracked, and load
 * failures are only logged.
 */
package allen.town.focus.reader.ads

import allen.town.focus.reader.databinding.ArticleListMediaNativeAdUnitBinding
import allen.town.focus_common.util.AdUnitConfig
import allen.town.focus_common.util.Logger

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd

import java.util.Random

object ArticleAdLoader {
    private val random = Random()
    /**
     * The ad now on screen. It is destroyed either in replaceAd when a newer ad arrives, or on
     * teardown of the activity that loaded it, whichever comes first.
     */
    private var currentAd: UnifiedNativeAd? = null

    @JvmStatic
    fun getArticleListAdUnitId(): String {
        // Uses the configured native unit id, or the fixed literal when the configuration returns
        // null.
        return AdUnitConfig.getNativeAdUnitId() ?: "YOUR_ARTICLE_LIST_AD_UNIT_ID"
    }

    @JvmStatic
    fun loadAd(activity: Activity, rootAdView: ViewGroup) {
        Logger.info("show article list ads")
        val builder = AdLoader.Builder(rootAdView.context, getArticleListAdUnitId())
        // Runs once per delivered ad. replaceAd comes first, so the previous ad is already
        // destroyed and currentAd points at the new one before its teardown hook is registered.
        builder.forUnifiedNativeAd { unifiedNativeAd: UnifiedNativeAd ->
            replaceAd(rootAdView, unifiedNativeAd)
            destroyOnTeardown(activity, unifiedNativeAd)
        }
        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                Logger.warn("article  list ads loaded failed " + errorCode)
            }

            override fun onAdLoaded() {
                Logger.info("article list ads loaded success")
            }
        }).build()
        val adRequest = AdRequest.Builder().build()
        adLoader.loadAd(adRequest)
    }

    /**
     * Assigns every asset view to the root ad view, fills in the ad's text, media and rating, and
     * hides the optional assets the ad lacks. setNativeAd is called last, after all asset views
     * are assigned and filled.
     */
    @JvmStatic
    fun populateNativeAdView(nativeAd: UnifiedNativeAd, unifiedAdBinding: ArticleListMediaNativeAdUnitBinding) {
        // Set the media view.
        unifiedAdBinding.root.mediaView = unifiedAdBinding.adMediaView

        // Set other ad assets.
        unifiedAdBinding.root.headlineView = unifiedAdBinding.headlineView
        unifiedAdBinding.root.bodyView = unifiedAdBinding.bodyView
        unifiedAdBinding.root.callToActionView = unifiedAdBinding.callToActionButton
        unifiedAdBinding.root.iconView = unifiedAdBinding.appIconView
        unifiedAdBinding.root.priceView = unifiedAdBinding.priceView
        unifiedAdBinding.root.starRatingView = unifiedAdBinding.starsView
        unifiedAdBinding.root.storeView = unifiedAdBinding.storeView
        unifiedAdBinding.root.advertiserView = unifiedAdBinding.advertiserView

        unifiedAdBinding.headlineView.text = nativeAd.headline
        val mediaContent = nativeAd.mediaContent
        if (mediaContent != null) {
            unifiedAdBinding.adMediaView.setMediaContent(mediaContent)
        }

        // Optional assets are hidden when the ad does not provide them.
        if (TextUtils.isEmpty(nativeAd.body)) {
            unifiedAdBinding.bodyView.visibility = View.GONE
        } else {
            unifiedAdBinding.bodyView.visibility = View.VISIBLE
            unifiedAdBinding.bodyView.text = nativeAd.body
        }
        // Body and icon collapse with GONE, but these assets use INVISIBLE, so a missing value
        // keeps its space and the layout does not shift.
        if (TextUtils.isEmpty(nativeAd.callToAction)) {
            unifiedAdBinding.callToActionButton.visibility = View.INVISIBLE
        } else {
            unifiedAdBinding.callToActionButton.visibility = View.VISIBLE
            unifiedAdBinding.callToActionButton.text = nativeAd.callToAction
        }
        if (nativeAd.icon == null) {
            unifiedAdBinding.appIconView.visibility = View.GONE
        } else {
            unifiedAdBinding.appIconView.setImageDrawable(nativeAd.icon?.drawable)
            unifiedAdBinding.appIconView.visibility = View.VISIBLE
        }
        if (TextUtils.isEmpty(nativeAd.price)) {
            unifiedAdBinding.priceView.visibility = View.INVISIBLE
        } else {
            unifiedAdBinding.priceView.visibility = View.VISIBLE
            unifiedAdBinding.priceView.text = nativeAd.price
        }
        if (TextUtils.isEmpty(nativeAd.store)) {
            unifiedAdBinding.storeView.visibility = View.INVISIBLE
        } else {
            unifiedAdBinding.storeView.visibility = View.VISIBLE
            unifiedAdBinding.storeView.text = nativeAd.store
        }
        if (nativeAd.starRating == null) {
            unifiedAdBinding.starsView.visibility = View.INVISIBLE
        } else {
            // starRating is a nullable Double checked just above. It is converted to Float for the
            // rating widget.
            unifiedAdBinding.starsView.rating = nativeAd.starRating!!.toFloat()
            unifiedAdBinding.starsView.visibility = View.VISIBLE
        }
        if (TextUtils.isEmpty(nativeAd.advertiser)) {
            unifiedAdBinding.advertiserView.visibility = View.INVISIBLE
        } else {
            unifiedAdBinding.advertiserView.text = nativeAd.advertiser
            unifiedAdBinding.advertiserView.visibility = View.VISIBLE
        }

        // Register the native ad with its view.
        unifiedAdBinding.root.setNativeAd(nativeAd)

        // Get the video controller for the ad.
        val mediaContent1 = nativeAd.mediaContent
        mediaContent1?.videoController
    }

    /**
     * Inflates a new binding on every call instead of reusing the old view. The old ad is
     * destroyed only after the new view is populated, and removeAllViews leaves the container
     * holding exactly one ad view.
     */
    private fun replaceAd(rootAdView: ViewGroup, nativeAd: UnifiedNativeAd) {
        val adBinding = ArticleListMediaNativeAdUnitBinding.inflate(LayoutInflater.from(rootAdView.context))
        populateNativeAdView(nativeAd, adBinding)
        if (currentAd != null) {
            Logger.debug("destroy article list ads")
            currentAd!!.destroy()
        }
        currentAd = nativeAd
        rootAdView.removeAllViews()
        rootAdView.addView(adBinding.root)
    }

    /**
     * Registers one lifecycle callback per loaded ad. The callback ignores every other activity
     * and unregisters itself when the loading activity is destroyed.
     */
    private fun destroyOnTeardown(activity: Activity, nativeAd: UnifiedNativeAd) {
        activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {
                if (a !== activity) return
                a.application.unregisterActivityLifecycleCallbacks(this)
                // If a newer ad already replaced this one, replaceAd has destroyed it. In that
                // case this check skips a second destroy and leaves the newer currentAd alone.
                if (currentAd === nativeAd) {
                    nativeAd.destroy()
                    currentAd = null
                }
            }
        })
    }

}
