/*
 * Loads a feed logo into an ImageView with Glide, trying up to three image URLs in turn and
 * remembering which URL worked for each feed. loadLogo takes two strings and an icon preference
 * from a ReadingGroup and passes them to loadLogoWithFallbacks. That method derives a Clearbit
 * logo URL and a favicon URL from its feedUrl argument. If an earlier load for the same feedUrl
 * succeeded, the URL remembered in visualUrlCache is loaded directly. Otherwise the three
 * candidates are chained through Glide .error requests, in an order set by the Inoreader flags,
 * and each success listener records the winning URL through cacheAndSetDrawable.
 */
package allen.town.focus.reader.util

import allen.town.focus.reader.R
import allen.town.focus.reader.ui.reading.ReadingGroup
import allen.town.focus.reader.ui.reading.SubscriptionGroup
import allen.town.focus_common.util.Logger
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.widget.ImageView
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import java.net.URI
import jp.wasabeef.glide.transformations.ColorFilterTransformation
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

object LogoLoader {

    /**
     * Maps a non-empty feedUrl to the URL string of the image that last loaded for it. Only the
     * success listeners write to it, and loadLogoWithFallbacks reads it before building any chain.
     * Entries last as long as the process and are never removed.
     */
    private val visualUrlCache = HashMap<String, String>()

    /**
     * Records which model succeeded for webSiteUrl and puts the drawable on the view. A listener
     * that returns true from onResourceReady stops Glide from delivering the drawable to the
     * ImageView target, so in that case this call is what makes the image appear.
     */
    private fun cacheAndSetDrawable(
        resource: Drawable?,
        webSiteUrl: String?,
        model: Any?,
        view: ImageView
    ) {
        // Only String models are stored, since the cache holds URL strings. A null or empty
        // webSiteUrl skips caching, but a non-null drawable is still set.
        if (!TextUtils.isEmpty(webSiteUrl) && model is String) {
            visualUrlCache[webSiteUrl!!] = model
        }
        if (resource != null) {
            view.setImageDrawable(resource)
        }
    }

    /**
     * Only a SubscriptionGroup carries a per-feed useInoreaderIcon setting; any other group counts
     * as false. getSummary() is passed as feedUrl and getUrl() as visualUrl. unread is fixed at
     * true, so the read-mask filter is never applied here, and useClearbitFirst is passed as
     * isInoread.
     */
    @JvmStatic
    fun loadLogo(
        context: Context?, glide: RequestManager,
        readingGroup: ReadingGroup, defaultDrawable: Drawable?,
        logo: ImageView, useClearbitFirst: Boolean
    ) {
        val useInoreader = if (readingGroup is SubscriptionGroup) {
            readingGroup.subscription.feedConfig().useInoreaderIcon
        } else false
        loadLogoWithFallbacks(
            context, glide, readingGroup.getSummary(),
            readingGroup.getUrl(), defaultDrawable, logo, true,
            useClearbitFirst, useInoreader
        )
    }

    /**
     * The default drawable is the placeholder at every stage. Every stage also applies the same
     * transforms: center crop, rounded corners, and, when unread is false, a color filter in the
     * theme's article_read_mask color. The final .priority and .into calls start the first
     * candidate.
     */
    @JvmStatic
    fun loadLogoWithFallbacks(
        context: Context?, glide: RequestManager,
        feedUrl: String?, visualUrl: String?,
        defaultDrawable: Drawable?, logo: ImageView,
        unread: Boolean, isInoread: Boolean, useInoreaderIcon: Boolean
    ) {
        var visualUrl1 = visualUrl
        val clearbitImageUrlBuilder = StringBuilder("https://logo-core.clearbit.com/")
        try {
            // Uri.parse(null) throws, and the catch below logs it, which leaves the builder
            // holding only the base URL. Otherwise the host of feedUrl and a size query of 128 are
            // appended.
            clearbitImageUrlBuilder.append(Uri.parse(feedUrl).host)
            clearbitImageUrlBuilder.append("?size=128")
        } catch (e: Exception) {
            Logger.error("parse image failed", e)
        }
        val clearbitImageUrl = clearbitImageUrlBuilder.toString()
        try {
            val uri = URI(feedUrl)
            // Keeps the scheme and authority of feedUrl, including any port, and replaces the path
            // and query with /favicon.ico. If URI throws on a null or malformed feedUrl,
            // visualUrl1 keeps the caller's visualUrl.
            visualUrl1 = uri.scheme + "://" + uri.authority + "/favicon.ico"
        } catch (e: Exception) {
            Logger.error("get favicon image failed", e)
        }
        // Holds either the favicon URL or, when feedUrl could not be parsed, the caller's
        // visualUrl. The untouched visualUrl parameter is still tried as its own candidate below.
        val finalVisualUrl = visualUrl1
        if (!TextUtils.isEmpty(feedUrl)) {
            // A remembered URL for this feed bypasses the fallback chain. It is loaded with no
            // listener, so Glide sets it on the view itself, and no other candidate is tried if it
            // fails.
            if (!TextUtils.isEmpty(visualUrlCache[feedUrl])) {
                val cachedVisualUrl = visualUrlCache[feedUrl]
                Logger.debug("finalVisualUrl is $cachedVisualUrl ")
                // When unread is true, the third transform slot holds a second CenterCrop, so the
                // same three-argument transform call serves both read states.
                glide.load(cachedVisualUrl).priority(Priority.HIGH)
                    .placeholder(defaultDrawable)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply(RequestOptions().transform(
                        CenterCrop(),
                        RoundedCornersTransformation(200, 0),
                        if (!unread) ColorFilterTransformation(
                            ThemeUtils.getAttrColor(context, R.attr.article_read_mask)
                        ) else CenterCrop()
                    ))
                    .priority(Priority.HIGH)
                    .into(logo)
                // Returning here keeps a cache hit from also starting the fallback chain below.
                return
            }
        }
        // Clearbit goes first only when isInoread is set and the feed does not prefer the
        // Inoreader icon; every other combination takes the else branch.
        if (isInoread && !useInoreaderIcon) {
            // Clearbit logo first, then the favicon, then the visual url
            glide.load(clearbitImageUrl)
                .placeholder(defaultDrawable).diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // A Clearbit success is remembered for this feedUrl, so later calls load
                        // it straight from the cache branch above.
                        cacheAndSetDrawable(resource, feedUrl, model, logo)
                        return true
                    }

                    override fun onLoadFailed(
                        e: GlideException?, model: Any?,
                        target: Target<Drawable>?, isFirstResource: Boolean
                    ): Boolean {
                        // Returning true marks the failure as handled by this listener; the next
                        // candidate comes from the chained .error request.
                        return true
                    }
                }).apply(RequestOptions().transform(
                    CenterCrop(),
                    RoundedCornersTransformation(200, 0),
                    if (!unread) ColorFilterTransformation(
                        ThemeUtils.getAttrColor(context, R.attr.article_read_mask)
                    ) else CenterCrop()
                )).error(
                    glide.load(finalVisualUrl).priority(Priority.HIGH)
                        .placeholder(defaultDrawable).diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(object : RequestListener<Drawable> {
                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                // Caches the favicon URL, or the caller's visualUrl when feedUrl
                                // could not be parsed.
                                cacheAndSetDrawable(resource, feedUrl, model, logo)
                                return true

                            }

                            override fun onLoadFailed(
                                e: GlideException?, model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                return true
                            }

                        })
                        .error(glide.load(visualUrl)
                            .priority(Priority.HIGH)
                            .placeholder(defaultDrawable).diskCacheStrategy(DiskCacheStrategy.ALL)
                            .listener(object :
                                RequestListener<Drawable> {
                                // Runs only after both Clearbit and finalVisualUrl failed. When
                                // feedUrl could not be parsed, this is the same URL as the
                                // previous stage.
                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    cacheAndSetDrawable(resource, feedUrl, model, logo)
                                    return true

                                }

                                override fun onLoadFailed(
                                    e: GlideException?, model: Any?,
                                    target: Target<Drawable>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    // No further .error request follows, so this is the end of
                                    // this chain.
                                    return true
                                }
                            })
                            .apply(RequestOptions().transform(
                                CenterCrop(),
                                RoundedCornersTransformation(200, 0),
                                if (!unread) ColorFilterTransformation(
                                    ThemeUtils.getAttrColor(context, R.attr.article_read_mask)
                                ) else CenterCrop()
                            ))
                        ).apply(RequestOptions().transform(
                            CenterCrop(),
                            RoundedCornersTransformation(200, 0),
                            if (!unread) ColorFilterTransformation(
                                ThemeUtils.getAttrColor(context, R.attr.article_read_mask)
                            ) else CenterCrop()
                        ))
                )
                .priority(Priority.HIGH)
                .into(logo)
        } else {
            // Logs only; both cases load the candidates in the same order.
            if (useInoreaderIcon) {
                Logger.debug("inoreader,but use feed url first")
            } else Logger.debug("not inoreader,use feed url first")
            // Visual url first, then the Clearbit logo, then the favicon
            glide.load(visualUrl).priority(Priority.HIGH)
                .placeholder(defaultDrawable).diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // A success of the caller's visualUrl is cached, so later calls for this
                        // feed go straight to it.
                        cacheAndSetDrawable(resource, feedUrl, model, logo)
                        return true
                    }

                    override fun onLoadFailed(
                        e: GlideException?, model: Any?,
                        target: Target<Drawable>?, isFirstResource: Boolean
                    ): Boolean {
                        return true
                    }

                }).apply(RequestOptions().transform(
                    CenterCrop(),
                    RoundedCornersTransformation(200, 0),
                    if (!unread) ColorFilterTransformation(
                        ThemeUtils.getAttrColor(context, R.attr.article_read_mask)
                    ) else CenterCrop()
                )).error(
                    glide.load(clearbitImageUrl).priority(Priority.HIGH)
                        .placeholder(defaultDrawable).diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(object : RequestListener<Drawable> {
                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                cacheAndSetDrawable(resource, feedUrl, model, logo)
                                // Unlike the other stages, this listener returns false, so Glide
                                // also delivers the Clearbit drawable to the ImageView after
                                // cacheAndSetDrawable has set it.
                                return false

                            }

                            override fun onLoadFailed(
                                e: GlideException?, model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                // Returning false leaves the failure to Glide's default handling;
                                // the favicon request chained below is the next candidate.
                                return false
                            }

                        })
                        .error(glide.load(finalVisualUrl)
                            .priority(Priority.HIGH)
                            .placeholder(defaultDrawable).diskCacheStrategy(DiskCacheStrategy.ALL)
                            .listener(object :
                                RequestListener<Drawable> {
                                override fun onResourceReady(
                                    resource: Drawable?, model: Any?,
                                    target: Target<Drawable>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    // Caches the favicon URL, or the caller's visualUrl again when
                                    // feedUrl could not be parsed.
                                    cacheAndSetDrawable(resource, feedUrl, model, logo)
                                    return true

                                }

                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
                                ): Boolean {
                                    // Last stage in this order; returning false lets Glide treat
                                    // the failure in its default way.
                                    return false
                                }
                            })
                            .apply(RequestOptions().transform(
                                CenterCrop(),
                                RoundedCornersTransformation(200, 0),
                                if (!unread) ColorFilterTransformation(
                                    ThemeUtils.getAttrColor(context, R.attr.article_read_mask)
                                ) else CenterCrop()
                            ))
                        ).apply(RequestOptions().transform(
                            CenterCrop(),
                            RoundedCornersTransformation(200, 0),
                            if (!unread) ColorFilterTransformation(
                                ThemeUtils.getAttrColor(context, R.attr.article_read_mask)
                            ) else CenterCrop()
                        ))
                )
                .priority(Priority.HIGH)
                .into(logo)
        }
    }
}
