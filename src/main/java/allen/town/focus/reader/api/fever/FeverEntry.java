/*
 * Gson model of one Fever item, filled by field name: ids, title, author, HTML body, link and
 * creation time.
 */
package allen.town.focus.reader.api.fever;

import androidx.annotation.Keep;

/**
 * One item of a Fever items reply. created_on_time is a unix time in seconds.
 */
@Keep
public class FeverEntry {
    private long id;
    private long feed_id;
    private String title;
    private String author;
    private String html;
    private String url;
    /**
     * Seconds, not milliseconds: 60 means one minute after the epoch, which is 60,000 as a Java
     * Date value.
     */
    private long created_on_time;

    public long getId() {
        return id;
    }

    public long getFeed_id() {
        return feed_id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getHtml() {
        return html;
    }

    public String getUrl() {
        return url;
    }

    public long getCreated_on_time() {
        return created_on_time;
    }
}
