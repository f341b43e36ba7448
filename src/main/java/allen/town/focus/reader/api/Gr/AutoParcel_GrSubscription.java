/*
 * The concrete value class behind GrSubscription. The constructor null-checks id, title, url,
 * htmlUrl, iconUrl and categories in that order, throwing NullPointerException for the first one
 * missing. sortid is stored unchecked and may be null. equals, hashCode and toString cover the six
 * checked fields but not sortid, so two subscriptions differing only in sortid are equal and hash
 * alike.
 */
package allen.town.focus.reader.api.Gr;

import androidx.annotation.Keep;

import java.util.List;

@Keep
final class AutoParcel_GrSubscription extends GrSubscription {
    private final String id;
    private final String title;
    private final String url;
    private final String htmlUrl;
    private final String iconUrl;
    private final List<GrCategory> categories;
    private final String sortid;

    AutoParcel_GrSubscription(
            String id,
            String title,
            String url,
            String htmlUrl,
            String iconUrl,
            List<GrCategory> categories,
        String sortid) {
        if (id == null) {
            throw new NullPointerException("Null id");
        }
        this.id = id;
        // sortid is assigned between the checks without a check of its own, which is why sortid()
        // can return null while the other accessors cannot.
        this.sortid = sortid;
        if (title == null) {
            throw new NullPointerException("Null title");
        }
        this.title = title;
        if (url == null) {
            throw new NullPointerException("Null url");
        }
        this.url = url;
        if (htmlUrl == null) {
            throw new NullPointerException("Null htmlUrl");
        }
        this.htmlUrl = htmlUrl;
        if (iconUrl == null) {
            throw new NullPointerException("Null iconUrl");
        }
        this.iconUrl = iconUrl;
        if (categories == null) {
            throw new NullPointerException("Null categories");
        }
        this.categories = categories;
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
    public String title() {
        return title;
    }

    @Override
    public String url() {
        return url;
    }

    @Override
    public String htmlUrl() {
        return htmlUrl;
    }

    @Override
    public String iconUrl() {
        return iconUrl;
    }

    @Override
    public List<GrCategory> categories() {
        return categories;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof GrSubscription) {
            GrSubscription that = (GrSubscription) o;
            // Compares against any GrSubscription through its accessors, field by field in
            // declaration order; sortid is left out.
            return (this.id.equals(that.id()))
                    && (this.title.equals(that.title()))
                    && (this.url.equals(that.url()))
                    && (this.htmlUrl.equals(that.htmlUrl()))
                    && (this.iconUrl.equals(that.iconUrl()))
                    && (this.categories.equals(that.categories()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Six rounds of h = (h * 1000003) ^ field.hashCode(), in field order. Reordering the
        // fields changes every hash. Leaving sortid out keeps hashCode consistent with equals.
        int h = 1;
        h *= 1000003;
        h ^= id.hashCode();
        h *= 1000003;
        h ^= title.hashCode();
        h *= 1000003;
        h ^= url.hashCode();
        h *= 1000003;
        h ^= htmlUrl.hashCode();
        h *= 1000003;
        h ^= iconUrl.hashCode();
        h *= 1000003;
        h ^= categories.hashCode();
        return h;
    }

    @Override
    public String toString() {
        // sortid does not appear in this string, matching its absence from equals and hashCode.
        return "GrSubscription{"
                + "id=" + id + ", "
                + "title=" + title + ", "
                + "url=" + url + ", "
                + "htmlUrl=" + htmlUrl + ", "
                + "iconUrl=" + iconUrl + ", "
                + "categories=" + categories
                + "}";
    }
}
