/*
 * Tagging record from the taggings endpoint; it links a feed id to a tag name.
 */
package allen.town.focus.reader.api.feedbin;

import androidx.annotation.Keep;

@Keep
public class FeedbinCategory {
    private int feed_id;
    private int id;
    private String name;

    public int getFeed_id() {
        return feed_id;
    }

    /**
     * Stored as an int and returned as text, which matches the String tagId that deleteTagging
     * takes.
     */
    public String getId() {
        return String.valueOf(id);
    }

    public String getLabel() {
        return name;
    }

    public String getLabelFromId() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setFeed_id(final int feed_id) {
        this.feed_id = feed_id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
