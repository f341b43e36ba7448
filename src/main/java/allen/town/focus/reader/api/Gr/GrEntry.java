/*
 * Holds one entry of a stream response, with its title, dates, categories, links, enclosures and
 * HTML bodies, and derives display values from them. getFinalContent takes the content body and
 * falls back to the summary. getThumbnail searches that text for its first image and falls back to
 * an image from the enclosures serialised by getEnclosureStr. getUrl and isUnread read the first
 * alternate link and the category list.
 */
package allen.town.focus.reader.api.Gr;

import allen.town.focus.reader.api.Enclosure;
import allen.town.focus.reader.util.HtmlUtils;
import allen.town.focus.reader.util.JsonHelper;

import android.text.TextUtils;

import androidx.annotation.Keep;

import java.util.Date;
import java.util.List;

@Keep
public class GrEntry {
	private String id;
	private String title;
	private List<String> categories;
	private long updated;
	private long crawlTimeMsec;
	private Date published;
	private long starred;
	private String author;
	private List<GrAlternate> alternate;
	private List<GrAlternate> canonical;
	private List<Enclosure> enclosure;
	private GrSummary summary;
	private GrSummary content;
	private GrOrigin origin;

	public List<GrAlternate> getAlternate() {
		return alternate;
	}

	public String getAuthor() {
		return author;
	}

	public List<GrAlternate> getCanonical() {
		return canonical;
	}

	public List<String> getCategories() {
		return categories;
	}

	public GrSummary getContent() {
		return content;
	}

	public long getCrawlTimeMsec() {
		return crawlTimeMsec;
	}

	public List<Enclosure> getEnclosure() {
		return enclosure;
	}

	public String getEnclosureStr() {
		// Serialises the enclosure list to JSON only when it holds at least one item; a null or
		// empty list yields null.
		if (enclosure != null && enclosure.size() > 0) {
			return JsonHelper.toJson(enclosure);
		}
		return null;
	}

	public String getFinalContent() {
		// Prefers the content body. When that is missing or its text is null or empty, the summary
		// text is used instead, so the result can still be null or empty when the summary has no
		// text either.
		String content = getContent() == null ? null : getContent().getContent();
		if (TextUtils.isEmpty(content)) {
			content = getSummary() == null ? null : getSummary().getContent();
		}
		return content;
	}

	public String getId() {
		return id;
	}

	public GrOrigin getOrigin() {
		return origin;
	}

	public Date getPublished() {
		return published;
	}

	public long getStarred() {
		return starred;
	}

	public GrSummary getSummary() {
		return summary;
	}

	public String getThumbnail(String finalContent) {
		// Searches finalContent for its first image, passing getUrl as the second argument. When
		// that yields null or empty, the enclosure JSON from getEnclosureStr, which may be null,
		// is searched instead.
		String thumb = HtmlUtils.getFirstImageUrl(finalContent, getUrl());
		if (TextUtils.isEmpty(thumb)) {
			thumb = HtmlUtils.getEnclosureImageUrl(getEnclosureStr());
		}
		return thumb;
	}

	public String getTitle() {
		return title;
	}

	public long getUpdated() {
		return updated;
	}

	public String getUrl() {
		// Returns an empty string rather than null when there are no alternate links; otherwise it
		// returns the href of the first one only.
		if (alternate == null || alternate.size() == 0) {
			return "";
		}
		return alternate.get(0).getHref();
	}

	public boolean isUnread() {
		// The entry counts as read as soon as any category ends with "com.google/read", such as
		// "user/-/state/com.google/read"; otherwise it is unread. categories must not be null,
		// since the loop dereferences it.
		for (String category : categories) {
			if (category.endsWith("com.google/read")) {
				return false; // marked as read
			}
		}
		return true;
	}

	public void setAlternate(List<GrAlternate> alternate) {
		this.alternate = alternate;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setCanonical(List<GrAlternate> canonical) {
		this.canonical = canonical;
	}

	public void setCategories(List<String> categories) {
		this.categories = categories;
	}

	public void setContent(GrSummary content) {
		this.content = content;
	}

	public void setCrawlTimeMsec(long crawlTimeMsec) {
		this.crawlTimeMsec = crawlTimeMsec;
	}

	public void setEnclosure(List<Enclosure> enclosure) {
		this.enclosure = enclosure;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setOrigin(GrOrigin origin) {
		this.origin = origin;
	}

	public void setPublished(Date published) {
		this.published = published;
	}

	public void setStarred(long starred) {
		this.starred = starred;
	}

	public void setSummary(GrSummary summary) {
		this.summary = summary;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

}
