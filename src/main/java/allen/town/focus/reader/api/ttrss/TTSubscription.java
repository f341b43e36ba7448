/*
 * Holds one feed as the server's subscription list returns it. Gson fills each field from the JSON
 * key named in its @SerializedName, and @Keep stops code shrinking from removing or renaming the
 * class, which would break that mapping. TTRssSyncManager reads the id, title, feed URL, site URL
 * and cat_id from it. The icon flag, last update, order and unread count are carried but not used
 * there.
 */
package allen.town.focus.reader.api.ttrss;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class TTSubscription {
    /**
     * Kept as a string. TTRssSyncManager passes it unchanged as the id of the subscription's only
     * category.
     */
    @SerializedName("cat_id")
    private String catId;
    @SerializedName("feed_url")
    private String feedUrl;
    @SerializedName("has_icon")
    private boolean hasIcon;
    @SerializedName("id")
    private String id;
    @SerializedName("last_updated")
    private long lastUpdated;
    @SerializedName("order_id")
    private String orderId;
    /**
     * May be null or empty; TTRssSyncManager then shows the feed URL as the website instead.
     */
    @SerializedName("site_url")
    private String siteUrl;
    @SerializedName("title")
    private String title;
    @SerializedName("unread")
    private int unread;

    /**
     * No-argument constructor that Gson can use when creating instances.
     */
    public TTSubscription() {
    }

    public String getCatId() {
        return catId;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    public boolean isHasIcon() {
        return hasIcon;
    }

    public void setHasIcon(boolean hasIcon) {
        this.hasIcon = hasIcon;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }
}
