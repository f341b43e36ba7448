/*
 * Holds one immutable feed entry, carries it across Android parcels and assembles it through a
 * builder. Callers fill a Builder, whose build checks that five required properties were given and
 * then calls the private all-values constructor. That constructor rejects a null id or account and
 * puts the current time in place of a missing publish date. A parcel stores all twenty-seven
 * values in the constructor's parameter order, and the Parcel constructor reads them back in that
 * same order, so the two must change together. Equality, hashing and the text form use only the
 * first fifteen properties, id through starred.
 */
package allen.town.focus.reader.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.BitSet;
import java.util.Date;

@Keep final class AutoParcel_FeedEntry extends FeedEntry {

    /**
     * Never null once constructed, because the constructor throws on a null id. The same holds for
     * accountId below.
     */
    private final String id;
    private final String accountId;
    private final String subscriptionId;
    private final String subscriptionLabel;
    private final String subscriptionVisualUrl;
    private final String title;
    private final String author;
    /**
     * Never null, since the constructor replaces a null date with the current time. equals and
     * hashCode rely on this and call it without a null check.
     */
    private final Date published;
    private final boolean unread;
    private final Date readTimestamp;
    private final String content;
    private final String summary;
    private final String url;
    private final String thumbnail;
    private final boolean starred;
    private final String enclosure;
    private final String fullText;
    /**
     * An int with no range check. The short constructor passes 0.
     */
    private final int progress;
    private final boolean openInBrowser;
    /**
     * Returned by autoGetFullText(). The Builder fills it from its autoGetFullText field.
     */
    private final boolean getFullText;
    private final boolean getFullTextUseFeedbin;
    private final int fullTextWayUseIndex;
    private final String subscriptionWebsiteUrl;
    private final boolean useInoreaderIcon;
    private final String aiText;
    private final boolean autoGetAIText;
    private final String aiConfig;

    /**
     * Parameter order differs from field order: subscriptionWebsiteUrl comes between getFullText
     * and getFullTextUseFeedbin. The Builder, the short constructor and the parcel format all
     * follow this parameter order, so reordering parameters also means reordering those call
     * sites.
     */
    private AutoParcel_FeedEntry(
            String id,
            String accountId,
            String subscriptionId,
            String subscriptionLabel,
            String subscriptionVisualUrl,
            String title,
            String author,
            Date published,
            boolean unread,
            Date readTimestamp,
            String content,
            String summary,
            String url,
            String thumbnail,
            boolean starred,
            String enclosure,
            String fullText,
            int progress,
            boolean openInBrowser,
            boolean getFullText,
            String subscriptionWebsiteUrl,
            boolean getFullTextUseFeedbin,
            int fullTextWayUseIndex,
            boolean useInoreaderIcon,
            String aiText,
            boolean autoGetAIText,
            String aiConfig) {
        // id is checked before accountId, so when both are null the exception names id.
        if (id == null) {
            throw new NullPointerException("Null id");
        }
        this.id = id;
        if (accountId == null) {
            throw new NullPointerException("Null accountId");
        }
        this.accountId = accountId;
        this.subscriptionId = subscriptionId;
        this.subscriptionLabel = subscriptionLabel;
        this.subscriptionVisualUrl = subscriptionVisualUrl;
        this.title = title;
        this.author = author;
        this.enclosure = enclosure;
        this.fullText = fullText;
        this.progress = progress;
        this.openInBrowser = openInBrowser;
        this.getFullText = getFullText;
        this.getFullTextUseFeedbin = getFullTextUseFeedbin;
        this.subscriptionWebsiteUrl = subscriptionWebsiteUrl;
        this.fullTextWayUseIndex = fullTextWayUseIndex;
        this.useInoreaderIcon = useInoreaderIcon;
        this.aiText = aiText;
        this.autoGetAIText = autoGetAIText;
        this.aiConfig = aiConfig;
        // A null date becomes the time of construction. Two entries built from the same null input
        // at different moments therefore differ in published and compare unequal.
        this.published = (published == null) ? new Date() : published;
        this.unread = unread;
        this.readTimestamp = readTimestamp;
        this.content = content;
        this.summary = summary;
        this.url = url;
        this.thumbnail = thumbnail;
        this.starred = starred;
    }

    /**
     * An entry_extra row as an entry: the stored full text becomes content, the account is empty
     * and published is the construction time.
     */
    AutoParcel_FeedEntry(String id, String fullText) {
        // The fullText argument lands in the content slot, and the fullText property itself is
        // null. The empty account string passes the null check. Every other property is null,
        // false or 0.
        this(id, "", null, null, null, null, null, null, false, null, fullText, null, null, null,
                false, null, null, 0, false, false, null, false, 0, false, null, false, null);
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String accountId() {
        return accountId;
    }

    @Override
    public String subscriptionId() {
        return subscriptionId;
    }

    @Override
    public String subscriptionLabel() {
        return subscriptionLabel;
    }

    @Override
    public String subscriptionVisualUrl() {
        return subscriptionVisualUrl;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public String author() {
        return author;
    }

    @Override
    public Date published() {
        return published;
    }

    @Override
    public boolean unread() {
        return unread;
    }

    @Override
    public Date readTimestamp() {
        return readTimestamp;
    }

    @Override
    public String content() {
        return content;
    }

    @Override
    public String summary() {
        return summary;
    }

    @Override
    public String url() {
        return url;
    }

    @Override
    public String thumbnail() {
        return thumbnail;
    }

    @Override
    public boolean starred() {
        return starred;
    }

    @Override
    public String enclosure() {
        return enclosure;
    }

    @Override
    public String fullText() {
        return fullText;
    }

    @Override
    public int progress() {
        return progress;
    }

    @Override
    public boolean openInBrowser() {
        return openInBrowser;
    }

    @Override
    public boolean autoGetFullText() {
        return getFullText;
    }

    @Override
    public boolean getFullTextUseFeedbin() {
        return getFullTextUseFeedbin;
    }

    @Override
    public String subscriptionWebsiteUrl() {
        return subscriptionWebsiteUrl;
    }

    @Override
    public int getFullTextWayUseIndex() {
        return fullTextWayUseIndex;
    }

    @Override
    public boolean useInoreaderIcon() {
        return useInoreaderIcon;
    }

    @Override
    public String aiText() {
        return aiText;
    }

    @Override
    public boolean autoGetAIText() {
        return autoGetAIText;
    }

    @Override
    public String aiConfig() {
        return aiConfig;
    }

    @Override
    public String toString() {
        // Only the first fifteen properties appear, and content is printed whole, so the string
        // can be as long as the article body.
        return "FeedEntry{"
                + "id=" + id + ", "
                + "accountId=" + accountId + ", "
                + "subscriptionId=" + subscriptionId + ", "
                + "subscriptionLabel=" + subscriptionLabel + ", "
                + "subscriptionVisualUrl=" + subscriptionVisualUrl + ", "
                + "title=" + title + ", "
                + "author=" + author + ", "
                + "published=" + published + ", "
                + "unread=" + unread + ", "
                + "readTimestamp=" + readTimestamp + ", "
                + "content=" + content + ", "
                + "summary=" + summary + ", "
                + "url=" + url + ", "
                + "thumbnail=" + thumbnail + ", "
                + "starred=" + starred
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without touching any field.
        if (o instanceof FeedEntry) {
            FeedEntry that = (FeedEntry) o;
            // The other side is read through its accessors, so any FeedEntry with the same fifteen
            // values counts as equal, whatever its class. id, accountId and published are compared
            // without null guards because this constructor forbids null there. The remaining
            // twelve properties are not compared: two entries that differ only in aiText, fullText
            // or progress are equal.
            return (this.id.equals(that.id()))
                    && (this.accountId.equals(that.accountId()))
                    && ((this.subscriptionId == null) ? (that.subscriptionId() == null) : this.subscriptionId.equals(that.subscriptionId()))
                    && ((this.subscriptionLabel == null) ? (that.subscriptionLabel() == null) : this.subscriptionLabel.equals(that.subscriptionLabel()))
                    && ((this.subscriptionVisualUrl == null) ? (that.subscriptionVisualUrl() == null) : this.subscriptionVisualUrl.equals(that.subscriptionVisualUrl()))
                    && ((this.title == null) ? (that.title() == null) : this.title.equals(that.title()))
                    && ((this.author == null) ? (that.author() == null) : this.author.equals(that.author()))
                    && (this.published.equals(that.published()))
                    && (this.unread == that.unread())
                    && ((this.readTimestamp == null) ? (that.readTimestamp() == null) : this.readTimestamp.equals(that.readTimestamp()))
                    && ((this.content == null) ? (that.content() == null) : this.content.equals(that.content()))
                    && ((this.summary == null) ? (that.summary() == null) : this.summary.equals(that.summary()))
                    && ((this.url == null) ? (that.url() == null) : this.url.equals(that.url()))
                    && ((this.thumbnail == null) ? (that.thumbnail() == null) : this.thumbnail.equals(that.thumbnail()))
                    && (this.starred == that.starred());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 1000003, with int overflow wrapping, and then XORs in the next
        // property's hash. A null contributes 0. Example: after the first step h$ is 1000003
        // (0xF4243); with an id of "a" (hash 97, 0x61) the XOR gives 0xF4222, that is 999970. The
        // same fifteen properties as equals are used, so equal entries hash alike.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.id.hashCode();
        h$ *= 1000003;
        h$ ^= this.accountId.hashCode();
        h$ *= 1000003;
        h$ ^= (this.subscriptionId == null) ? 0 : this.subscriptionId.hashCode();
        h$ *= 1000003;
        h$ ^= (this.subscriptionLabel == null) ? 0 : this.subscriptionLabel.hashCode();
        h$ *= 1000003;
        h$ ^= (this.subscriptionVisualUrl == null) ? 0 : this.subscriptionVisualUrl.hashCode();
        h$ *= 1000003;
        h$ ^= (this.title == null) ? 0 : this.title.hashCode();
        h$ *= 1000003;
        h$ ^= (this.author == null) ? 0 : this.author.hashCode();
        h$ *= 1000003;
        h$ ^= this.published.hashCode();
        h$ *= 1000003;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        h$ ^= this.unread ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= (this.readTimestamp == null) ? 0 : this.readTimestamp.hashCode();
        h$ *= 1000003;
        h$ ^= (this.content == null) ? 0 : this.content.hashCode();
        h$ *= 1000003;
        h$ ^= (this.summary == null) ? 0 : this.summary.hashCode();
        h$ *= 1000003;
        h$ ^= (this.url == null) ? 0 : this.url.hashCode();
        h$ *= 1000003;
        h$ ^= (this.thumbnail == null) ? 0 : this.thumbnail.hashCode();
        h$ *= 1000003;
        h$ ^= this.starred ? 1231 : 1237;
        return h$;
    }

    /**
     * Android looks up this static CREATOR field to rebuild entries from a parcel. newArray
     * supplies typed arrays for parcelled lists of entries.
     */
    public final static Parcelable.Creator<AutoParcel_FeedEntry> CREATOR = new Parcelable.Creator<AutoParcel_FeedEntry>() {
        @Override
        public AutoParcel_FeedEntry createFromParcel(Parcel in) {
            return new AutoParcel_FeedEntry(in);
        }

        @Override
        public AutoParcel_FeedEntry[] newArray(int size) {
            return new AutoParcel_FeedEntry[size];
        }
    };

    /**
     * Reads the twenty-seven values in exactly the order writeToParcel wrote them. The Boolean and
     * Integer casts unbox into the primitive parameters, and the values pass through the same null
     * checks and published default as any other construction.
     */
    private AutoParcel_FeedEntry(Parcel in) {
        this((String) in.readValue(CL),
                (String) in.readValue(CL),
                (String) in.readValue(CL),
                (String) in.readValue(CL),
                (String) in.readValue(CL),
                (String) in.readValue(CL),
                (String) in.readValue(CL),
                (Date) in.readValue(CL),
                (Boolean) in.readValue(CL),
                (Date) in.readValue(CL),
                (String) in.readValue(CL),
                (String) in.readValue(CL),
                (String) in.readValue(CL),
                (String) in.readValue(CL),
                (Boolean) in.readValue(CL),
                (String) in.readValue(CL),
                (String) in.readValue(CL),
                (Integer) in.readValue(CL),
                (Boolean) in.readValue(CL),
                (Boolean) in.readValue(CL),
                (String) in.readValue(CL),
                (Boolean) in.readValue(CL),
                (Integer) in.readValue(CL),
                (Boolean) in.readValue(CL),
                (String) in.readValue(CL),
                (Boolean) in.readValue(CL),
                (String) in.readValue(CL));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here defines the parcel layout and must match both the Parcel constructor's reads
        // and the main constructor's parameter order. writeValue records each value's type, and
        // primitives are boxed, so readValue can return the matching wrapper.
        dest.writeValue(id);
        dest.writeValue(accountId);
        dest.writeValue(subscriptionId);
        dest.writeValue(subscriptionLabel);
        dest.writeValue(subscriptionVisualUrl);
        dest.writeValue(title);
        dest.writeValue(author);
        dest.writeValue(published);
        dest.writeValue(unread);
        dest.writeValue(readTimestamp);
        dest.writeValue(content);
        dest.writeValue(summary);
        dest.writeValue(url);
        dest.writeValue(thumbnail);
        dest.writeValue(starred);
        dest.writeValue(enclosure);
        dest.writeValue(fullText);
        dest.writeValue(progress);
        dest.writeValue(openInBrowser);
        dest.writeValue(getFullText);
        dest.writeValue(subscriptionWebsiteUrl);
        dest.writeValue(getFullTextUseFeedbin);
        dest.writeValue(fullTextWayUseIndex);
        dest.writeValue(useInoreaderIcon);
        dest.writeValue(aiText);
        dest.writeValue(autoGetAIText);
        dest.writeValue(aiConfig);
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Declared after CREATOR, so it is initialized later in static initialization. It is read only
     * when a parcel is unpacked, after class setup has finished.
     */
    private static final ClassLoader CL = AutoParcel_FeedEntry.class.getClassLoader();

    /**
     * Mutable counterpart of the entry. build can be called more than once, and each call makes a
     * new entry from the values held at that moment.
     */
    @Keep static final class Builder extends FeedEntry.Builder {
        private String id;
        private String accountId;
        private String subscriptionId;
        private String subscriptionLabel;
        private String subscriptionVisualUrl;
        private String title;
        private String author;
        private Date published;
        private boolean unread;
        private Date readTimestamp;
        private String content;
        private String summary;
        private String url;
        private String thumbnail;
        private boolean starred;
        private String enclosure;
        private String fullText;
        private int progress;
        private boolean openInBrowser;
        private boolean autoGetFullText;
        private boolean fullTextUseFeedbin;
        private int fullTextWayUseIndex;
        private boolean useInoreaderIcon;
        private String subscriptionWebsiteUrl;
        private String aiText;
        private boolean autoGetAIText;
        private String aiConfig;
        /**
         * Bits 0 to 4 record calls to id, accountId, published, unread and starred, in that order.
         * Only those five setters touch it, and no setter clears a bit.
         */
        private final BitSet set$ = new BitSet();

        Builder() {
        }

        /**
         * Copies every value. All five required bits end up set.
         */
        Builder(FeedEntry source) {
            this.id(source.id());
            this.accountId(source.accountId());
            this.subscriptionId(source.subscriptionId());
            this.subscriptionLabel(source.subscriptionLabel());
            this.subscriptionVisualUrl(source.subscriptionVisualUrl());
            this.title(source.title());
            this.author(source.author());
            this.published(source.published());
            this.unread(source.unread());
            this.readTimestamp(source.readTimestamp());
            this.content(source.content());
            this.summary(source.summary());
            this.url(source.url());
            this.thumbnail(source.thumbnail());
            this.starred(source.starred());
            this.enclosure(source.enclosure());
            this.fullText(source.fullText());
            this.subscriptionWebsiteUrl(source.subscriptionWebsiteUrl());
            this.openInBrowser(source.openInBrowser());
            this.autoGetFullText(source.autoGetFullText());
            this.progress(source.progress());
            this.setFullTextUseFeedbin(source.getFullTextUseFeedbin());
            this.setFullTextWayUseIndex(source.getFullTextWayUseIndex());
            this.useInoreaderIcon(source.useInoreaderIcon());
            this.aiText(source.aiText());
            this.autoGetAIText(source.autoGetAIText());
            this.aiConfig(source.aiConfig());
        }

        @Override
        public FeedEntry.Builder id(String id) {
            this.id = id;
            // The bit is set even when id is null. A null id then passes build's count and fails
            // in the constructor with "Null id" instead of in the missing-properties message.
            set$.set(0);
            return this;
        }

        @Override
        public FeedEntry.Builder accountId(String accountId) {
            this.accountId = accountId;
            set$.set(1);
            return this;
        }

        @Override
        public FeedEntry.Builder subscriptionId(String subscriptionId) {
            this.subscriptionId = subscriptionId;
            return this;
        }

        @Override
        public FeedEntry.Builder subscriptionLabel(String subscriptionLabel) {
            this.subscriptionLabel = subscriptionLabel;
            return this;
        }

        @Override
        public FeedEntry.Builder subscriptionVisualUrl(String subscriptionVisualUrl) {
            this.subscriptionVisualUrl = subscriptionVisualUrl;
            return this;
        }

        @Override
        public FeedEntry.Builder title(String title) {
            this.title = title;
            return this;
        }

        @Override
        public FeedEntry.Builder author(String author) {
            this.author = author;
            return this;
        }

        @Override
        public FeedEntry.Builder published(Date published) {
            this.published = published;
            // published(null) still counts as given. The resulting entry gets the current time as
            // its date.
            set$.set(2);
            return this;
        }

        @Override
        public FeedEntry.Builder unread(boolean unread) {
            this.unread = unread;
            // unread and starred are primitives that default to false. The bit makes build reject
            // a builder on which they were never set explicitly.
            set$.set(3);
            return this;
        }

        @Override
        public FeedEntry.Builder readTimestamp(Date readTimestamp) {
            this.readTimestamp = readTimestamp;
            return this;
        }

        @Override
        public FeedEntry.Builder content(String content) {
            this.content = content;
            return this;
        }

        @Override
        public FeedEntry.Builder summary(String summary) {
            this.summary = summary;
            return this;
        }

        @Override
        public FeedEntry.Builder url(String url) {
            this.url = url;
            return this;
        }

        @Override
        public FeedEntry.Builder thumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
            return this;
        }

        @Override
        public FeedEntry.Builder starred(boolean starred) {
            this.starred = starred;
            // Bit 4 is the last required bit. With it, the five bits match build's threshold of
            // five.
            set$.set(4);
            return this;
        }

        @Override
        public FeedEntry.Builder enclosure(String enclosure) {
            this.enclosure = enclosure;
            return this;
        }

        @Override
        public FeedEntry.Builder fullText(String fullText) {
            this.fullText = fullText;
            return this;
        }

        /**
         * Lets code holding a builder read the full text back before build.
         */
        public String getFullText() {
            return fullText;
        }

        @Override
        public FeedEntry.Builder progress(int progress) {
            this.progress = progress;
            return this;
        }

        /**
         * Reads back the stored progress, which stays 0 if progress was never called.
         */
        public int getProgress() {
            return progress;
        }

        @Override
        public FeedEntry.Builder openInBrowser(boolean openInBrowser) {
            this.openInBrowser = openInBrowser;
            return this;
        }

        /**
         * Held as autoGetFullText here, but passed into the constructor's getFullText parameter
         * and read back through autoGetFullText().
         */
        @Override
        public FeedEntry.Builder autoGetFullText(boolean autoGetFullText) {
            this.autoGetFullText = autoGetFullText;
            return this;
        }

        /**
         * The setter's parameter name differs from the field it fills. The value goes to the
         * constructor's getFullTextUseFeedbin parameter.
         */
        @Override
        public FeedEntry.Builder setFullTextUseFeedbin(boolean getFullTextUseFeedbin) {
            this.fullTextUseFeedbin = getFullTextUseFeedbin;
            return this;
        }

        /**
         * No bit is set here, so fullTextWayUseIndex is optional and stays 0 when omitted, like
         * every setter without a set$ call.
         */
        @Override
        public FeedEntry.Builder setFullTextWayUseIndex(int fullTextWayUseIndex) {
            this.fullTextWayUseIndex = fullTextWayUseIndex;
            return this;
        }

        @Override
        public FeedEntry.Builder subscriptionWebsiteUrl(String subscriptionWebsiteUrl) {
            this.subscriptionWebsiteUrl = subscriptionWebsiteUrl;
            return this;
        }

        @Override
        public FeedEntry.Builder useInoreaderIcon(boolean useInoreaderIcon) {
            this.useInoreaderIcon = useInoreaderIcon;
            return this;
        }

        @Override
        public FeedEntry.Builder aiText(String aiText) {
            this.aiText = aiText;
            return this;
        }

        @Override
        public FeedEntry.Builder autoGetAIText(boolean autoGetAIText) {
            this.autoGetAIText = autoGetAIText;
            return this;
        }

        @Override
        public FeedEntry.Builder aiConfig(String aiConfig) {
            this.aiConfig = aiConfig;
            return this;
        }

        @Override
        public FeedEntry build() {
            // Only bits 0 to 4 are ever set, so a count of at least five means all five required
            // properties were given. With id, accountId and unread set, the count is three and
            // build falls through to the error.
            if (set$.cardinality() >= 5) {
                return new AutoParcel_FeedEntry(this.id, this.accountId, this.subscriptionId, this.subscriptionLabel, this.subscriptionVisualUrl, this.title, this.author, this.published, this.unread, this.readTimestamp, this.content, this.summary, this.url, this.thumbnail, this.starred, this.enclosure, this.fullText, this.progress, this.openInBrowser, this.autoGetFullText, this.subscriptionWebsiteUrl, this.fullTextUseFeedbin, this.fullTextWayUseIndex, this.useInoreaderIcon, this.aiText, this.autoGetAIText, this.aiConfig);
            }
            // Names are listed in bit order, so VALUES[i] describes bit i.
            String[] VALUES = {"id", "accountId", "published", "unread", "starred"};
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < VALUES.length; ++i) {
                if (!set$.get(i)) {
                    builder.append(' ').append(VALUES[i]);
                }
            }
            // Missing names follow bit order, each with a leading space. With only id and unread
            // set, the message reads "Missing required properties: accountId published starred".
            throw new IllegalStateException("Missing required properties:" + builder);
        }
    }
}
