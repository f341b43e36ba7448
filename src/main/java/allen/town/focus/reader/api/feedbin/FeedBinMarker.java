/*
 * Holds two lists of entry ids as strings, one starred and one unread. Getters return the stored
 * list itself, not a copy, so changes made by callers show through, and both lists are null until
 * set.
 */
package allen.town.focus.reader.api.feedbin;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class FeedBinMarker {
    private List<String> starred_entries;
    private List<String> unread_entries;

    public List<String> getStarred_entries() {
        return starred_entries;
    }

    public List<String> getUnread_entries() {
        return unread_entries;
    }

    public void setStarred_entries(List<String> starred_entries) {
        this.starred_entries = starred_entries;
    }

    public void setUnread_entries(List<String> unread_entries) {
        this.unread_entries = unread_entries;
    }
}
