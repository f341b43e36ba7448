/*
 * Plain Gson-mapped record of a local feed, with snake_case JSON keys and @Keep so its fields
 * survive shrinking; isRetrieveFullText has no SerializedName, so Gson uses its Kotlin field name
 * as the key.
 */
package allen.town.focus.reader.api.localRss

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
class LocalFeed {
    @SerializedName("id")
    var id: String? = null
    @SerializedName("title")
    var title: String? = null
    @SerializedName("feed_url")
    var feedUrl: String? = null
    @SerializedName("site_url")
    var siteUrl: String? = null
    @SerializedName("cat_id")
    var catId: String? = null
    @SerializedName("order_id")
    var orderId: String? = null
    @SerializedName("unread")
    var unread: Int = 0
    @SerializedName("last_updated")
    var lastUpdated: Long = 0

    var isRetrieveFullText: Boolean = false
}
