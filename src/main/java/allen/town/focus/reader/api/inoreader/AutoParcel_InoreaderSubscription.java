/*
 * Concrete value type behind InoreaderSubscription. The constructor rejects null for id, title,
 * url, htmlUrl, iconUrl and categories, but sortid is stored as given and may be null. equals,
 * hashCode and toString use only those six checked fields, so two subscriptions that differ only
 * in sort id compare equal.
 */
package allen.town.focus.reader.api.inoreader;

import androidx.annotation.Keep;

import java.util.List;

@Keep
final class AutoParcel_InoreaderSubscription extends InoreaderSubscription {
  private final String id;
  private final String sortid;
  private final String title;
  private final String url;
  private final String htmlUrl;
  private final String iconUrl;
  private final List<InoreaderCategory> categories;

  /**
   * The argument order differs from the field order: sortid comes last, after categories, so
   * callers must pass it in that position.
   */
  AutoParcel_InoreaderSubscription(
      String id,
      String title,
      String url,
      String htmlUrl,
      String iconUrl,
      List<InoreaderCategory> categories, String sortid) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    // sortid is stored without a null check, so sortId() can return null.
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
  public String sortId() {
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
  public List<InoreaderCategory> categories() {
    return categories;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof InoreaderSubscription) {
      InoreaderSubscription that = (InoreaderSubscription) o;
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
    // Fields are folded in the same order that equals compares them. Starting from 1, the first
    // step gives 1000003 ^ id.hashCode(), and then title, url, htmlUrl, iconUrl and categories are
    // each mixed in after a further multiply.
    int h = 1;
    h *= 1000003;
    h ^= this.id.hashCode();
    h *= 1000003;
    h ^= this.title.hashCode();
    h *= 1000003;
    h ^= this.url.hashCode();
    h *= 1000003;
    h ^= this.htmlUrl.hashCode();
    h *= 1000003;
    h ^= this.iconUrl.hashCode();
    h *= 1000003;
    h ^= this.categories.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "InoreaderSubscription{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "url=" + url + ", "
        + "htmlUrl=" + htmlUrl + ", "
        + "iconUrl=" + iconUrl + ", "
        + "categories=" + categories
        + "}";
  }

}
