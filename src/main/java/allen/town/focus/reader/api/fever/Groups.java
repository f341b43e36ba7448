/*
 * Response with a list of groups and a list of feed-group pairs, on top of the FeverResponse
 * fields; @Keep keeps the field names unchanged.
 */
package allen.town.focus.reader.api.fever;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class Groups extends FeverResponse {
    private List<FeedGroup> feeds_groups;
    private List<Group> groups;

    public List<FeedGroup> getFeeds_groups() {
        return this.feeds_groups;
    }

    public List<Group> getGroups() {
        return this.groups;
    }

    public void setFeeds_groups(List<FeedGroup> feeds_groups) {
        this.feeds_groups = feeds_groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }
}
