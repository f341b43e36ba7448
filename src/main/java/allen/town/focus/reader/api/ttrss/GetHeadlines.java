/*
 * Request body for a getHeadlines call: built with the session id, then narrowed through setters;
 * any field left unset stays null or false.
 */
package allen.town.focus.reader.api.ttrss;

import androidx.annotation.Keep;

/**
 * Request body of the getHeadlines operation. feed_id -1 is the starred feed.
 */
@Keep
public class GetHeadlines {
    /**
     * op is fixed, so an instance only ever describes getHeadlines.
     */
    private String op = "getHeadlines";
    private String sid;
    private String feed_id;
    private boolean is_cat;
    private boolean show_content;
    private String view_mode;
    private String since_id;

    public GetHeadlines(String sid) {
        this.sid = sid;
    }

    public void setFeed_id(String feed_id) {
        this.feed_id = feed_id;
    }

    public void setIs_cat(boolean is_cat) {
        this.is_cat = is_cat;
    }

    public void setShow_content(boolean show_content) {
        this.show_content = show_content;
    }

    public void setView_mode(String view_mode) {
        this.view_mode = view_mode;
    }

    public void setSince_id(String since_id) {
        this.since_id = since_id;
    }
}
