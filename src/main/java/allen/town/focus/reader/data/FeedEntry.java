/*
 * Shared article model for several reader services and the local database. Each builder overload
 * maps one service's entry type into a FeedEntry.Builder. Along the way it trims titles, derives
 * the summary and thumbnail from the HTML content, and converts publish times to Date; callers
 * finish with build(). from(Cursor) rebuilds a full entry from a stored row. toContentValues
 * writes only a subset of the fields back as a row.
 */
package allen.town.focus.reader.data;

import allen.town.focus.reader.api.Gr.GrEntry;
import allen.town.focus.reader.api.feedbin.FeedbinItem;
import allen.town.focus.reader.api.feedly.FeedlyEntry;
import allen.town.focus.reader.api.fever.FeverEntry;
import allen.town.focus.reader.api.inoreader.InoreaderEntry;
import allen.town.focus.reader.api.ttrss.TTRssEntry;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus.reader.util.DateFormatter;
import allen.town.focus.reader.util.HtmlUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;

import java.util.Date;

@AutoGson
public abstract class FeedEntry implements Parcelable {

    public static Builder builder() {
        return new AutoParcel_FeedEntry.Builder();
    }

    public static Builder builder(FeedEntry entry) {
        return new AutoParcel_FeedEntry.Builder(entry);
    }

    /**
     * Titles are trimmed, and a null or empty title becomes "". The summary is extracted from the
     * raw content. starred is set to false regardless of the entry.
     */
    public static Builder builder(FeedlyEntry entry) {
        Builder builder = new AutoParcel_FeedEntry.Builder()
                .id(entry.getId())
                .title(TextUtils.isEmpty(entry.getTitle()) ? "" : entry.getTitle().trim())
                .author(entry.getAuthor())
                .subscriptionId(entry.getSubscriptionId())
                .unread(entry.isUnread())
                .content(entry.getContent())
                .summary(HtmlUtils.extractSummary(entry.getContent()))
                .enclosure(entry.getEnclosure())
                .starred(false)
                .url(entry.getUrl())
                .thumbnail(entry.getThumbnailUrl());

        // The update time takes priority, so an edited article is dated by its last change. The
        // original publish time is used only when updated is null.
        if (entry.getUpdated() != null) {
            builder.published(entry.getUpdated());
        } else {
            builder.published(entry.getPublished());
        }

        return builder;
    }

    /**
     * The update time is given in seconds, and multiplying by the long literal 1000L keeps the
     * product in long arithmetic. For example, 1500 seconds becomes 1500000 ms for the Date. The
     * thumbnail is taken from the content by the entry itself.
     */
    public static Builder builder(TTRssEntry entry) {
        return new AutoParcel_FeedEntry.Builder()
                .id(entry.getId())
                .title(TextUtils.isEmpty(entry.getTitle()) ? "" : entry.getTitle().trim())
                .author(entry.getAuthor())
                .subscriptionId(entry.getFeed_id())
                .unread(entry.isUnread())
                .content(entry.getContent())
                .summary(HtmlUtils.extractSummary(entry.getContent()))
                .enclosure(entry.getEnclosureStr())
                .starred(false)
                .url(entry.getLink())
                .published(new Date(entry.getUpdated() * 1000L))
                .thumbnail(entry.getThumbnail(entry.getContent()));
    }

    /**
     * The text returned by getFinalContent is used for the content, and summary and thumbnail are
     * derived from that same text. This mapping does not set unread.
     */
    public static Builder builder(GrEntry entry) {
        String content = entry.getFinalContent();
        Builder builder = new AutoParcel_FeedEntry.Builder()
                .id(entry.getId())
                .title(TextUtils.isEmpty(entry.getTitle()) ? "" : entry.getTitle().trim())
                .author(entry.getAuthor())
                .content(entry.getFinalContent())
                .url(entry.getUrl())
                .summary(HtmlUtils.extractSummary(content))
                .starred(false)
                .enclosure(entry.getEnclosureStr())
                .thumbnail(entry.getThumbnail(content))
                .published(entry.getPublished());

        // subscriptionId is set only when the entry has an origin; otherwise it is left unset on
        // the builder.
        if (entry.getOrigin() != null) {
            builder.subscriptionId(entry.getOrigin().getStreamId());
        }

        return builder;
    }

    /**
     * The content is filtered once, and that filtered HTML is stored and also used to derive the
     * summary and thumbnail, so all three agree.
     */
    public static Builder builder(InoreaderEntry entry) {
        String content = HtmlUtils.filterContent(entry.getContent());
        return new AutoParcel_FeedEntry.Builder()
                .id(entry.getId())
                .title(TextUtils.isEmpty(entry.getTitle()) ? "" : entry.getTitle().trim())
                .author(entry.getAuthor())
                .subscriptionId(entry.getSubscriptionId())
                .content(content)
                .summary(HtmlUtils.extractSummary(content))
                .starred(false)
                .enclosure(entry.getEnclosure())
                .url(entry.getUrl())
                .thumbnail(entry.getThumbnail(content))
                .published(entry.getPublished());
    }

    /**
     * Numeric ids and feed ids are stored as strings. The thumbnail is the first image URL found
     * in the filtered content, with the entry URL also passed in. For the date, 1234567890 has ten
     * digits and becomes 1234567890000 ms, while a thirteen-digit value is used unchanged.
     */
    public static Builder builder(FeverEntry entry) {
        String content = HtmlUtils.filterContent(entry.getHtml());
        return new AutoParcel_FeedEntry.Builder()
                .id(String.valueOf(entry.getId()))
                .title(TextUtils.isEmpty(entry.getTitle()) ? "" : entry.getTitle().trim())
                .author(entry.getAuthor())
                .subscriptionId(String.valueOf(entry.getFeed_id()))
                .content(content)
                .summary(HtmlUtils.extractSummary(content))
                .starred(false)
                .url(entry.getUrl())
                .thumbnail(HtmlUtils.getFirstImageUrl(content, entry.getUrl()))
                // timestamps with 10 digits are in seconds, otherwise already in milliseconds
                .published(new Date(String.valueOf(entry.getCreated_on_time()).length() == 10 ?
                        entry.getCreated_on_time() * 1000L : entry.getCreated_on_time()));
    }

    /**
     * The publish time arrives as text, and DateFormatter.toMillis converts it to epoch
     * milliseconds before it is wrapped in a Date.
     */
    public static Builder builder(FeedbinItem entry) {
        String content = HtmlUtils.filterContent(entry.getContent());
        return new AutoParcel_FeedEntry.Builder()
                .id(String.valueOf(entry.getId()))
                .title(TextUtils.isEmpty(entry.getTitle()) ? "" : entry.getTitle().trim())
                .author(entry.getAuthor())
                .subscriptionId(String.valueOf(entry.getFeed_id()))
                .content(content)
                .summary(HtmlUtils.extractSummary(content))
                .starred(false)
                .url(entry.getUrl())
                .enclosure(entry.getEnclosureStr())
                .thumbnail(entry.getThumbnail(content))
                .published(new Date(DateFormatter.toMillis(entry.getPublished())));
    }

    /**
     * Rebuilds a complete entry from one stored row. subscription_title, subscription_visual_url,
     * subscription_website_url, full_text, ai_text and ai_config are read with a default of "",
     * and unread and progress are read with a default of 0. The remaining columns are read
     * directly, and the entry is built immediately.
     */
    public static FeedEntry from(Cursor cursor) {
        return FeedEntry.builder()
                .id(ReaderDatabase.getString(cursor, "id"))
                .accountId(ReaderDatabase.getString(cursor, "account_id"))
                .subscriptionId(ReaderDatabase.getString(cursor, "subscription_id"))
                .subscriptionLabel(ReaderDatabase.getStringOrDefault(cursor, "subscription_title", ""))
                .subscriptionVisualUrl(ReaderDatabase.getStringOrDefault(cursor, "subscription_visual_url", ""))
                .subscriptionWebsiteUrl(ReaderDatabase.getStringOrDefault(cursor, "subscription_website_url", ""))
                .title(ReaderDatabase.getString(cursor, "title"))
                .author(ReaderDatabase.getString(cursor, "author"))
                .published(ReaderDatabase.getDate(cursor, "published"))
                .unread(ReaderDatabase.getBoolean(cursor, "unread"))
                .readTimestamp(ReaderDatabase.getDate(cursor, "read_timestamp"))
                .content(ReaderDatabase.getString(cursor, "content"))
                .summary(ReaderDatabase.getString(cursor, "summary"))
                .url(ReaderDatabase.getString(cursor, "url"))
                .starred(ReaderDatabase.getBoolean(cursor, "starred"))
                .enclosure(ReaderDatabase.getString(cursor, "enclosure"))
                .thumbnail(ReaderDatabase.getString(cursor, "thumbnail"))
                .fullText(ReaderDatabase.getStringOrDefault(cursor, "full_text", ""))
                .progress(ReaderDatabase.getIntOrDefault(cursor, "progress", 0))
                .autoGetFullText(ReaderDatabase.getBoolean(cursor, "get_fulltext"))
                .openInBrowser(ReaderDatabase.getBoolean(cursor, "open_in_browser"))
                .setFullTextUseFeedbin(ReaderDatabase.getBoolean(cursor, "get_fulltext_use_feedbin"))
                .setFullTextWayUseIndex(ReaderDatabase.getIntOrDefault(cursor, "get_fulltext_use_feedbin", 0))
                .useInoreaderIcon(ReaderDatabase.getBoolean(cursor, "use_inoreader_icon"))
                .aiText(ReaderDatabase.getStringOrDefault(cursor, "ai_text", ""))
                .autoGetAIText(ReaderDatabase.getBoolean(cursor, "get_aitext"))
                .aiConfig(ReaderDatabase.getStringOrDefault(cursor, "ai_config", ""))
                .build();
    }

    /**
     * Reads only the id and full_text columns and passes them to a two-argument constructor
     * instead of the builder.
     */
    public static FeedEntry fromExtraOnlyIdAndContent(Cursor cursor) {
        return new AutoParcel_FeedEntry(
                ReaderDatabase.getString(cursor, "id"),
                ReaderDatabase.getString(cursor, "full_text"));
    }

    public abstract String id();

    public abstract String accountId();

    public abstract String subscriptionId();

    public abstract String subscriptionLabel();

    public abstract String subscriptionVisualUrl();

    public abstract String subscriptionWebsiteUrl();

    public abstract boolean useInoreaderIcon();

    public abstract String title();

    public abstract String author();

    public abstract Date published();

    public abstract boolean unread();

    public abstract Date readTimestamp();

    public abstract String content();

    public abstract String summary();

    public abstract String url();

    public abstract boolean starred();

    public abstract String enclosure();

    public abstract String thumbnail();

    public abstract String fullText();

    public abstract int progress();

    public abstract boolean autoGetFullText();

    public abstract boolean getFullTextUseFeedbin();

    public abstract int getFullTextWayUseIndex();

    public abstract boolean openInBrowser();

    public abstract String aiText();

    public abstract boolean autoGetAIText();

    public abstract String aiConfig();

    /**
     * Booleans are stored as 1 or 0 and dates as epoch milliseconds. published must be non-null
     * because getTime() is called on it unconditionally. When readTimestamp is null, the
     * read_timestamp column is left out of the row entirely rather than written as null.
     * Subscription display fields, full text, progress, AI fields and the per-feed flags are not
     * included.
     */
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("id", id());
        values.put("account_id", accountId());
        values.put("subscription_id", subscriptionId());
        values.put("title", title());
        values.put("author", author());
        values.put("published", published().getTime());
        values.put("unread", unread() ? 1 : 0);
        if (readTimestamp() != null) {
            values.put("read_timestamp", readTimestamp().getTime());
        }
        values.put("content", content());
        values.put("summary", summary());
        values.put("url", url());
        values.put("starred", starred() ? 1 : 0);
        values.put("thumbnail", thumbnail());
        values.put("enclosure", enclosure());
        return values;
    }

    /**
     * Fluent setter contract implemented by AutoParcel_FeedEntry.Builder. Each setter returns the
     * builder, which lets the factories above chain their calls.
     */
    @Keep
    abstract static public class Builder {

        abstract public Builder id(String v);

        abstract public Builder title(String v);

        abstract public Builder accountId(String v);

        abstract public Builder subscriptionId(String v);

        abstract public Builder author(String v);

        abstract public Builder published(Date v);

        abstract public Builder unread(boolean v);

        abstract public Builder readTimestamp(Date v);

        abstract public Builder content(String v);

        abstract public Builder summary(String v);

        abstract public Builder url(String v);

        abstract public Builder starred(boolean v);

        abstract public Builder thumbnail(String v);

        abstract public Builder enclosure(String s);

        abstract public Builder fullText(String v);

        abstract public Builder progress(int v);

        abstract public Builder autoGetFullText(boolean v);

        abstract public Builder setFullTextUseFeedbin(boolean v);

        abstract public Builder setFullTextWayUseIndex(int v);

        abstract public Builder openInBrowser(boolean v);

        abstract public Builder aiText(String v);

        abstract public Builder autoGetAIText(boolean v);

        abstract public Builder aiConfig(String v);

        abstract public Builder useInoreaderIcon(boolean v);

        abstract public Builder subscriptionLabel(String v);

        abstract public Builder subscriptionVisualUrl(String v);

        abstract public Builder subscriptionWebsiteUrl(String v);

        abstract public FeedEntry build();
    }
}
