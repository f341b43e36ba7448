/*
 * Data holder for one feed record, exposing every field through a matching getter and setter.
 * @Keep stops code shrinking from removing or renaming the members, so the snake_case field names
 * stay as written.
 */
package allen.town.focus.reader.api.fever;

import androidx.annotation.Keep;

@Keep
public class Feed {
    /**
     * Numeric id of the feed's icon; it keeps its default of 0 until set.
     */
    private int favicon_id;
    private int id;
    private int is_spark;
    /**
     * Held as a long, unlike the int ids.
     */
    private long last_updated_on_time;
    private String site_url;
    private String title;
    private String url;

    public int getFavicon_id() {
        return this.favicon_id;
    }

    public int getId() {
        return this.id;
    }

    public int getIs_spark() {
        return this.is_spark;
    }

    public long getLast_updated_on_time() {
        return this.last_updated_on_time;
    }

    public String getSite_url() {
        return this.site_url;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrl() {
        return this.url;
    }

    public void setFavicon_id(int favicon_id) {
        this.favicon_id = favicon_id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIs_spark(int is_spark) {
        this.is_spark = is_spark;
    }

    public void setLast_updated_on_time(long last_updated_on_time) {
        this.last_updated_on_time = last_updated_on_time;
    }

    public void setSite_url(String site_url) {
        this.site_url = site_url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
