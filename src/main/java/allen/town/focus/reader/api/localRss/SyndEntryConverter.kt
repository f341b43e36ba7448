/*
 * Turns a ROME SyndEntry into a FeedEntry for one account and subscription, marked unread and
 * unstarred. The id is a hash of the subscription id and the entry's link, so the same item
 * fetched again gets the same id. Title, content, thumbnail and date each fall back through
 * alternatives when the preferred value is missing. From Java it is called as
 * SyndEntryConverter.toFeedEntry(entry, context, account, feed, now).
 */
@file:JvmName("SyndEntryConverter")

package allen.town.focus.reader.api.localRss

import allen.town.focus.reader.R
import allen.town.focus.reader.api.Enclosure
import allen.town.focus.reader.data.Account
import allen.town.focus.reader.data.FeedEntry
import allen.town.focus.reader.data.Subscription
import allen.town.focus.reader.util.HtmlUtils
import allen.town.focus.reader.util.JsonHelper
import allen.town.focus.reader.util.StringHasher

import android.content.Context
import android.text.TextUtils

import androidx.core.text.HtmlCompat

import com.rometools.rome.feed.synd.SyndEntry

import java.util.Date
import java.util.UUID

fun SyndEntry.toFeedEntry(context: Context, account: Account, feed: Subscription, now: Date): FeedEntry {
    val builder = FeedEntry.builder()

    val subscriptionId = feed.id()
    // Link falls back to uri, then title; only the random UUID case gives a different id on every
    // conversion.
    val link = this.link ?: this.uri ?: this.title
    ?: UUID.randomUUID().toString()
    builder.id(StringHasher.hashString("${subscriptionId}_$link")).subscriptionId(feed.id()).accountId(account.id()).unread(true).starred(false)

    var enclosureJson: String? = null

    // Enclosures are stored as JSON with a size of 0, since the entry's length is not copied.
    this.enclosures?.takeIf { it.size > 0 }?.let { enclosures ->
        val enclosureArray = enclosures.map { Enclosure(it.url, 0L, it.type) }

        enclosureJson = JsonHelper.toJson(enclosureArray)
        builder.enclosure(enclosureJson)
    }

    this.title?.let {
        // HTML in the title is decoded to plain text, newlines become spaces, and the result is
        // trimmed; a missing title uses the default string resource.
        builder.title(HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().replace("\n", " ").trim())
    } ?: builder.title(context.getString(R.string.entry_default_title))

    // The first content block wins; the description is used only when there is none.
    val content = this.contents.getOrNull(0)?.value ?: this.description?.value
    builder.content(content).summary(HtmlUtils.extractSummary(content)).url(this.link).author(this.author)

    // Thumbnail order is: first image in the content, then an image enclosure, then a
    // media:content url attribute, where the last match found wins.
    var thumbnail = HtmlUtils.getFirstImageUrl(content, this.link)

    if (TextUtils.isEmpty(thumbnail)) {
        thumbnail = HtmlUtils.getEnclosureImageUrl(enclosureJson)
    }

    if (TextUtils.isEmpty(thumbnail)) {
        this.foreignMarkup?.forEach { element ->
            if (element.namespace?.prefix == "media" && element.name == "content") {
                element.attributes.forEach { attribute ->
                    if (attribute.name == "url") {
                        thumbnail = attribute.value
                    }
                }
            }
        }
    }

    builder.thumbnail(thumbnail)

    // Fall back to the updated date, and never use a date later than now
    val publishedDate = this.publishedDate ?: this.updatedDate
    builder.published(if (publishedDate != null && publishedDate.before(now)) publishedDate else now)

    return builder.build()
}
