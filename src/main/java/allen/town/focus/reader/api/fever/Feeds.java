/*
 * Response holding a list of feeds and a list of feed-group pairs, inheriting api_version and auth
 * from FeverResponse. Either list stays null until it is set.
 */
package allen.town.focus.reader.api.fever;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class Feeds extends FeverResponse {
    private List<Feed> feeds;
    private List<FeedGroup> feeds_groups;

    public List<Feed> getFeeds() {
        return this.feeds;
    }

    public List<FeedGroup> getFeeds_groups() {
        return this.feeds_groups;
    }

    public void setFeeds(List<Feed> feeds) {
        this.feeds = feeds;
    }

    public void setFeeds_groups(List<FeedGroup> feeds_groups) {
        this.feeds_groups = feeds_groups;
    }
}
