/*
 * Pairs one group id with a feed_ids value held as a single String rather than a list; @Keep keeps
 * the field names unchanged.
 */
package allen.town.focus.reader.api.fever;

import androidx.annotation.Keep;

@Keep
public class FeedGroup {
    private String feed_ids;
    private int group_id;

    public String getFeed_ids() {
        return this.feed_ids;
    }

    public int getGroup_id() {
        return this.group_id;
    }

    public void setFeed_ids(String feed_ids) {
        this.feed_ids = feed_ids;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }
}
