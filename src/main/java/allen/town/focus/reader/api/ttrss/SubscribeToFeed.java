/*
 * Builds a subscribe request for the given session id; op is fixed, and feed_url and category_id
 * stay null unless set.
 */
package allen.town.focus.reader.api.ttrss;

import androidx.annotation.Keep;

/**
 * Request body of the subscribeToFeed operation.
 */
@Keep
public class SubscribeToFeed {
    private String op = "subscribeToFeed";
    private String sid;
    private String feed_url;
    private String category_id;

    public SubscribeToFeed(String sid) {
        this.sid = sid;
    }

    public void setFeed_url(String feed_url) {
        this.feed_url = feed_url;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }
}
