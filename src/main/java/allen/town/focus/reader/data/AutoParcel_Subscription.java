/*
 * Immutable Subscription implementation that holds eleven values, rejects null for four of them,
 * and moves itself across Android Parcels. writeToParcel writes the fields in a fixed order.
 * CREATOR rebuilds the object through the private Parcel constructor, which reads the values back
 * in that same order and passes them to the main constructor. The nested Builder collects values
 * and tracks the five required ones in a bit set. It then either calls the main constructor or
 * throws an exception that names every missing property.
 */
package allen.town.focus.reader.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;

import java.util.BitSet;
import java.util.List;

@Keep
final class AutoParcel_Subscription extends Subscription {

    /**
     * Android calls this to unmarshal an instance. createFromParcel delegates to the Parcel
     * constructor, and newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<AutoParcel_Subscription> CREATOR
            = new Parcelable.Creator<AutoParcel_Subscription>() {
        @Override
        public AutoParcel_Subscription createFromParcel(Parcel in) {
            return new AutoParcel_Subscription(in);
        }

        @Override
        public AutoParcel_Subscription[] newArray(int size) {
            return new AutoParcel_Subscription[size];
        }
    };
    /**
     * This class loader is passed to every readValue call so that nested custom values such as the
     * Category list and FeedConfig can be resolved.
     */
    private static final ClassLoader CL =
            AutoParcel_Subscription.class.getClassLoader();
    private static final long serialVersionUID = 53052657170955997L;
    private final String id;
    private final String sortid;
    private final String accountId;
    private final FeedConfig feedConfig;
    private final String feedUrl;
    private final String feedId;
    private final String title;
    private final String website;
    private final List<Category> categories;
    private final int unread;
    private final String visualUrl;

    /**
     * Only id, accountId, title and categories are checked for null, and each failure throws a
     * NullPointerException naming the field. sortId, feedConfig, feedUrl, feedId, website and
     * visualUrl may be null. The parameter order must match the read order in the Parcel
     * constructor below.
     */
    private AutoParcel_Subscription(
            String id,
            String accountId,
            String title,
            String website,
            List<Category> categories,
            int unread,
            String visualUrl,
            FeedConfig feedConfig,
            String feedUrl,
            String feedId,
            String sortId) {
        if (id == null) {
            throw new NullPointerException("Null id");
        }
        this.id = id;
        this.sortid = sortId;
        if (accountId == null) {
            throw new NullPointerException("Null accountId");
        }
        this.accountId = accountId;
        this.feedConfig = feedConfig;
        this.feedUrl = feedUrl;
        this.feedId = feedId;
        if (title == null) {
            throw new NullPointerException("Null title");
        }
        this.title = title;
        this.website = website;
        if (categories == null) {
            throw new NullPointerException("Null categories");
        }
        this.categories = categories;
        this.unread = unread;
        this.visualUrl = visualUrl;
    }

    /**
     * Reads the eleven values in exactly the order writeToParcel wrote them. Swapping any two
     * reads would cast a value to the wrong type or silently mix up fields. unread arrives as a
     * boxed Integer and is unboxed into the int parameter.
     */
    private AutoParcel_Subscription(Parcel in) {
        this(
                (String) in.readValue(CL),
                (String) in.readValue(CL),
                (String) in.readValue(CL),
                (String) in.readValue(CL),
                (List<Category>) in.readValue(CL),
                (Integer) in.readValue(CL),
                (String) in.readValue(CL),
                (FeedConfig) in.readValue(CL),
                (String) in.readValue(CL),
                (String) in.readValue(CL),
                (String) in.readValue(CL));
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String sortid() {
        return sortid;
    }

    @Override
    public String accountId() {
        return accountId;
    }

    @Override
    public FeedConfig feedConfig() {
        return feedConfig;
    }

    @Override
    public String feedUrl() {
        return feedUrl;
    }

    @Override
    public String feedId() {
        return feedId;
    }

    @Override
    public String title() {
        return title;
    }

    /**
     * A null or empty stored website both come back as "", so callers never get null here, while
     * the field itself keeps the raw value.
     */
    @Override
    public String website() {
        return TextUtils.isEmpty(website) ? "" : website;
    }

    @Override
    public List<Category> categories() {
        return categories;
    }

    @Override
    public int unread() {
        return unread;
    }

    @Override
    public String visualUrl() {
        return visualUrl;
    }

    /**
     * Mixes seven fields by repeatedly multiplying by 1000003 and XORing in each hash. feedConfig,
     * feedUrl, feedId and sortid do not contribute. A null website or visualUrl adds 0, the same
     * as an empty string would, because "".hashCode() is 0.
     */
    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.id.hashCode();
        h$ *= 1000003;
        h$ ^= this.accountId.hashCode();
        h$ *= 1000003;
        h$ ^= this.title.hashCode();
        h$ *= 1000003;
        h$ ^= (website == null) ? 0 : this.website.hashCode();
        h$ *= 1000003;
        h$ ^= this.categories.hashCode();
        h$ *= 1000003;
        h$ ^= this.unread;
        h$ *= 1000003;
        h$ ^= (visualUrl == null) ? 0 : this.visualUrl.hashCode();
        return h$;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the contract with the Parcel constructor: id, accountId, title, website,
     * categories, unread, visualUrl, then feedConfig, feedUrl, feedId and sortid. Any change must
     * be mirrored there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeValue(this.accountId);
        dest.writeValue(this.title);
        dest.writeValue(this.website);
        dest.writeValue(this.categories);
        dest.writeValue(unread);
        dest.writeValue(this.visualUrl);
        dest.writeValue(this.feedConfig);
        dest.writeValue(this.feedUrl);
        dest.writeValue(this.feedId);
        dest.writeValue(this.sortid);
    }

    /**
     * Mutable collector for building a Subscription. Bits 0 to 4 of set$ record that id,
     * accountId, title, categories and unread were assigned. The other six setters leave no mark,
     * so those properties are optional.
     */
    @Keep
    static final class Builder extends Subscription.Builder {
        private String id;
        private String sortId;
        private String accountId;
        private FeedConfig feedConfig;
        private String feedUrl;
        private String feedId;
        private String title;
        private String website;
        private List<Category> categories;
        private int unread;
        private String visualUrl;
        /**
         * Only indices 0 to 4 are ever set, so a cardinality of 5 means every required setter has
         * run.
         */
        private final BitSet set$ = new BitSet();

        Builder() {
        }

        /**
         * Copies the source through its accessors, so all five required bits end up set. If the
         * source's website is null, the copy gets "" because website() normalises it.
         */
        Builder(Subscription source) {
            this.id(source.id());
            this.accountId(source.accountId());
            this.title(source.title());
            this.website(source.website());
            this.categories(source.categories());
            this.unread(source.unread());
            this.visualUrl(source.visualUrl());
            this.sortId(source.sortid());
            this.feedConfig(source.feedConfig());
            this.feedUrl(source.feedUrl());
            this.feedId(source.feedId());
        }

        /**
         * Setting a required property marks its bit even when the value is null. build() then
         * passes its check, and the constructor throws a NullPointerException instead.
         */
        @Override
        public Subscription.Builder id(String id) {
            this.id = id;
            this.set$.set(0);
            return this;
        }

        @Override
        public Subscription.Builder accountId(String accountId) {
            this.accountId = accountId;
            this.set$.set(1);
            return this;
        }

        @Override
        public Subscription.Builder feedConfig(FeedConfig feedConfig) {
            this.feedConfig = feedConfig;
            return this;
        }

        @Override
        public Subscription.Builder feedUrl(String feedUrl) {
            this.feedUrl = feedUrl;
            return this;
        }

        @Override
        public Subscription.Builder feedId(String feedId) {
            this.feedId = feedId;
            return this;
        }

        @Override
        public Subscription.Builder sortId(String sortId) {
            this.sortId = sortId;
            return this;
        }

        @Override
        public Subscription.Builder title(String title) {
            this.title = title;
            this.set$.set(2);
            return this;
        }

        @Override
        public Subscription.Builder website(String website) {
            this.website = website;
            return this;
        }

        @Override
        public Subscription.Builder categories(List<Category> categories) {
            this.categories = categories;
            this.set$.set(3);
            return this;
        }

        /**
         * unread cannot be null, but it still gets a bit so that a builder whose count was never
         * set fails in build() rather than producing 0.
         */
        @Override
        public Subscription.Builder unread(int unread) {
            this.unread = unread;
            this.set$.set(4);
            return this;
        }

        @Override
        public Subscription.Builder visualUrl(String visualUrl) {
            this.visualUrl = visualUrl;
            return this;
        }

        /**
         * Succeeds only when all five required bits are set. Otherwise it collects every missing
         * name, in bit order, into one IllegalStateException.
         */
        @Override
        public Subscription build() {
            if (this.set$.cardinality() >= 5) {
                return new AutoParcel_Subscription(
                        this.id,
                        this.accountId,
                        this.title,
                        this.website,
                        this.categories,
                        this.unread,
                        this.visualUrl,
                        this.feedConfig,
                        this.feedUrl,
                        this.feedId,
                        this.sortId);
            }
            // The positions in this array must mirror the bit indices used by the setters; for
            // example, index 3 is "categories" because categories() sets bit 3.
            String[] propertyNames = {
                "id",
                "accountId",
                "title",
                "categories",
                "unread"};
            StringBuilder missing = new StringBuilder();
            // Example: after Subscription.builder(id, accountId), bits 0, 1 and 3 are set. Bits 2
            // and 4 are unset, so the message reads "Missing required properties: title unread".
            for (int i$ = 0; i$ < 5; i$++) {
                if (!this.set$.get(i$)) {
                    missing.append(' ');
                    missing.append(propertyNames[i$]);
                }
            }
            throw new IllegalStateException("Missing required properties:" + missing);
        }
    }
}
