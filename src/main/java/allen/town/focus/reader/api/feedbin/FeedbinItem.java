package allen.town.focus.reader.api.feedbin;

import allen.town.focus.reader.api.Enclosure;
import allen.town.focus.reader.util.HtmlUtils;
import allen.town.focus.reader.util.JsonHelper;

import android.text.TextUtils;

import androidx.annotation.Keep;

import java.util.Collections;

/**
 * One entry from v2/entries.json (mode=extended, include_enclosure=true). published is an ISO
 * 8601 string.
 */
@Keep
public class FeedbinItem {
    private long id;
    private long feed_id;
    private String title;
    private String author;
    private String content;
    private String url;
    private String published;
    private FeedBinEnclosure enclosure;
    private FeedBinImage images;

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

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public String getPublished() {
        return published;
    }

    /**
     * The enclosure as the JSON list of Enclosure the entry table stores, or null without one.
     */
    public String getEnclosureStr() {
        if (enclosure == null || TextUtils.isEmpty(enclosure.getEnclosure_url())) {
            return null;
        }
        Long length = null;
        if (!TextUtils.isEmpty(enclosure.getEnclosure_length()) && TextUtils.isDigitsOnly(enclosure.getEnclosure_length())) {
            length = Long.valueOf(enclosure.getEnclosure_length());
        }
        return JsonHelper.toJson(Collections.singletonList(
                new Enclosure(enclosure.getEnclosure_url(), length, enclosure.getEnclosure_type())));
    }

    /**
     * The first image of the content, else Feedbin's image for the entry, else the enclosure's.
     */
    public String getThumbnail(String content) {
        String thumb = HtmlUtils.getFirstImageUrl(content, url);
        if (TextUtils.isEmpty(thumb) && images != null) {
            thumb = images.getOriginal_url();
        }
        if (TextUtils.isEmpty(thumb)) {
            thumb = HtmlUtils.getEnclosureImageUrl(getEnclosureStr());
        }
        return thumb;
    }
}
