/*
 * Holds one media attachment of an item: the enclosure's length, type and URL plus an iTunes
 * duration and image. Every value, the length and duration included, is kept as a String, so
 * nothing is parsed or checked here and callers must convert numbers themselves. @Keep stops code
 * shrinking from renaming or removing the class and its fields.
 */
package allen.town.focus.reader.api.feedbin;

import androidx.annotation.Keep;

@Keep
public class FeedBinEnclosure {
    private String enclosure_length;
    private String enclosure_type;
    private String enclosure_url;
    private String itunes_duration;
    private String itunes_image;

    public String getEnclosure_length() {
        return enclosure_length;
    }

    public String getEnclosure_type() {
        return enclosure_type;
    }

    public String getEnclosure_url() {
        return enclosure_url;
    }

    public String getItunes_duration() {
        return itunes_duration;
    }

    public String getItunes_image() {
        return itunes_image;
    }

    public void setEnclosure_length(String enclosure_length) {
        this.enclosure_length = enclosure_length;
    }

    public void setEnclosure_type(String enclosure_type) {
        this.enclosure_type = enclosure_type;
    }

    public void setEnclosure_url(String enclosure_url) {
        this.enclosure_url = enclosure_url;
    }

    public void setItunes_duration(String itunes_duration) {
        this.itunes_duration = itunes_duration;
    }

    public void setItunes_image(String itunes_image) {
        this.itunes_image = itunes_image;
    }
}
