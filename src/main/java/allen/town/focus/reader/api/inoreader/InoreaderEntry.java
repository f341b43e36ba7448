/*
 * Entry read from a stream page. Its accessors pick the usable value out of nested fields and
 * return null when a part is absent. getThumbnail combines getUrl and getEnclosure to find an
 * image.
 */
package allen.town.focus.reader.api.inoreader;

import allen.town.focus.reader.api.Enclosure;
import allen.town.focus.reader.util.HtmlUtils;
import allen.town.focus.reader.util.JsonHelper;

import android.text.TextUtils;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Date;

@Keep
public class InoreaderEntry {
    private String id;

    private Summary summary;

    private String title;

    private String author;

    private Href[] alternate, canonical;

    private ArrayList<Enclosure> enclosure;

    private Origin origin;

    private Date published;

    /**
     * Serializes the enclosure list to JSON only when it has at least one element, so a null list
     * and an empty list both give null.
     */
    public String getEnclosure() {
        if (enclosure != null && enclosure.size() > 0) {
            return JsonHelper.toJson(enclosure);
        }
        return null;
    }

    public String getContent() {
        if (summary != null) {
            return summary.content;
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * The canonical link wins over the alternate one. Only the first href of each array is used,
     * and null is returned when both arrays are missing or empty.
     */
    public String getUrl() {
        if (canonical != null && canonical.length > 0) {
            return canonical[0].href;
        } else if (alternate != null && alternate.length > 0) {
            return alternate[0].href;
        }
        return null;
    }

    public Date getPublished() {
        return published;
    }

    public String getSubscriptionId() {
        if (origin != null) {
            return origin.streamId;
        }
        return null;
    }

    /**
     * First looks for an image in the given HTML, passing the entry URL along. If none is found,
     * it falls back to an image taken from the enclosure JSON, which may itself be null.
     */
    public String getThumbnail(String contents) {
        String img = HtmlUtils.getFirstImageUrl(contents, getUrl());
        img = TextUtils.isEmpty(img) ? HtmlUtils.getEnclosureImageUrl(getEnclosure()) : img;
        return img;
    }

    @Keep
    public static class Summary {
        public String content;
    }

    @Keep
    public static class Href {
        public String href;
    }

    @Keep
    public static class Origin {
        public String streamId;
    }
}
