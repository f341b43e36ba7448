package allen.town.focus.reader.api.ttrss;

import allen.town.focus.reader.api.Enclosure;
import allen.town.focus.reader.util.HtmlUtils;
import allen.town.focus.reader.util.JsonHelper;

import android.text.TextUtils;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

/**
 * One headline of a getHeadlines reply. updated is a unix time in seconds.
 */
@Keep
public class TTRssEntry {
    private String id;
    private String title;
    private String author;
    private String feed_id;
    private boolean unread;
    private String content;
    private String link;
    private long updated;
    private List<Attachment> attachments;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getFeed_id() {
        return feed_id;
    }

    public boolean isUnread() {
        return unread;
    }

    public String getContent() {
        return content;
    }

    public String getLink() {
        return link;
    }

    public long getUpdated() {
        return updated;
    }

    /**
     * The attachments as the JSON list of Enclosure the entry table stores, or null when there
     * are none.
     */
    public String getEnclosureStr() {
        if (attachments == null || attachments.isEmpty()) {
            return null;
        }
        List<Enclosure> enclosures = new ArrayList<>();
        for (Attachment attachment : attachments) {
            enclosures.add(new Enclosure(attachment.content_url, null, attachment.content_type));
        }
        return JsonHelper.toJson(enclosures);
    }

    /**
     * The first image of the content, else the first image attachment.
     */
    public String getThumbnail(String content) {
        String thumb = HtmlUtils.getFirstImageUrl(content, getLink());
        if (TextUtils.isEmpty(thumb)) {
            thumb = HtmlUtils.getEnclosureImageUrl(getEnclosureStr());
        }
        return thumb;
    }

    @Keep
    public static class Attachment {
        private String content_url;
        private String content_type;
    }
}
