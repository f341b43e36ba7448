/*
 * Plain holder for a feed id and a tag name, both strings; @Keep stops code shrinking from
 * renaming or removing the class and its fields.
 */
package allen.town.focus.reader.api.feedbin;

import androidx.annotation.Keep;

@Keep
public class FeedBinCreateTagging {
    private String feed_id;
    private String name;

    public String getFeed_id() {
        return feed_id;
    }

    public String getName() {
        return name;
    }

    public void setFeed_id(String feed_id) {
        this.feed_id = feed_id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
