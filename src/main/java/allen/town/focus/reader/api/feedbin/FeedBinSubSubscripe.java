/*
 * Request body for creating a subscription; Gson writes feed_url under that exact key.
 */
package allen.town.focus.reader.api.feedbin;

import androidx.annotation.Keep;

@Keep
public class FeedBinSubSubscripe {
    private String feed_url;

    public String getFeed_url() {
        return feed_url;
    }

    public void setFeed_url(final String feed_url) {
        this.feed_url = feed_url;
    }
}
