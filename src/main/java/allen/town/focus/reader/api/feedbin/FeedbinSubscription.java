/*
 * Subscription record read from the subscriptions endpoint. It keeps two ids: id, which
 * deleteSubscription takes, and feed_id, which identifies the feed. unsubscribeAll matches on
 * feed_id and deletes by id.
 */
package allen.town.focus.reader.api.feedbin;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class FeedbinSubscription {

    private int feed_id;
    private String created_at;
    private String feed_url;
    /**
     * Kept as a String so it can go straight into a path parameter.
     */
    private String id;
    private String site_url;
    private String title;
    private List<FeedbinCategory> categories = new ArrayList<>();

    public List<FeedbinCategory> getCategories() {
        return categories;
    }

    public String getCreated_at() {
        return created_at;
    }

    /**
     * Always returns null; no icon data is read from the response.
     */
    public String getFavicon() {
        return null;
    }

    public int getFeed_id() {
        return feed_id;
    }

    public String getFeed_url() {
        return feed_url;
    }

    public String getId() {
        return id;
    }

    public String getSite_url() {
        return site_url;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the same value as getFeed_url under a second name.
     */
    public String getUrl() {
        return feed_url;
    }

    public void setCategories(List<FeedbinCategory> categories) {
        this.categories = categories;
    }

    public void setCreated_at(final String created_at) {
        this.created_at = created_at;
    }

    public void setFeed_id(final int feed_id) {
        this.feed_id = feed_id;
    }

    public void setFeed_url(final String feed_url) {
        this.feed_url = feed_url;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setSite_url(final String site_url) {
        this.site_url = site_url;
    }

    public void setTitle(final String title) {
        this.title = title;
    }
}
