/*
 * Read-only view of a feed entry, with no setters, whose getters flatten nested objects and apply
 * fallbacks. The body comes from content, then summary. The link is the first alternate href, and
 * the subscription is the origin stream id. The thumbnail comes from the visual, then the
 * thumbnails, then the enclosures.
 */
package allen.town.focus.reader.api.feedly;

import allen.town.focus.reader.api.Enclosure;
import allen.town.focus.reader.util.HtmlUtils;
import allen.town.focus.reader.util.JsonHelper;

import androidx.annotation.Keep;

import java.util.Date;
import java.util.List;

@Keep
public class FeedlyEntry {

	private String id;
	private String title;
	private String author;
	private boolean unread;
	private FeedlyEntryContent summary;
	private FeedlyEntryContent content;
	private Date updated;
	private Date published;
	private FeedlyOrigin origin;
	private FeedlyEntryCanonical[] alternate;
	private FeedlyEntryVisual visual;
	private List<FeedlyEntryThumbnail> thumbnail;
	private List<Enclosure> enclosure;

	@Keep
	public static class FeedlyEntryContent {

		public String content;
	}

	@Keep
	public static class FeedlyOrigin {

		private String title;
		@SuppressWarnings("CanBeFinal")
		public String streamId;
	}

	@Keep
	public static class FeedlyEntryCanonical {

		public String href;
	}

	@Keep
	public static class FeedlyEntryVisual {

		public String contentType;
		public String url;
	}

	@Keep
	public static class FeedlyEntryThumbnail {

		public String url;
	}

	public String getAuthor() {
		return author;
	}

	public String getContent() {
		// A present content object wins even when its text is null; summary is consulted only when
		// content itself is absent.
		if (content != null) {
			return content.content;
		} else if (summary != null) {
			return summary.content;
		}
		return null;
	}

	public String getEnclosure() {
		// Enclosures come back as a JSON string; a null or empty list gives null rather than an
		// empty JSON array.
		if (enclosure != null && enclosure.size() > 0) {
			return JsonHelper.toJson(enclosure);
		}
		return null;
	}

	public String getId() {
		return id;
	}

	public Date getPublished() {
		return published;
	}

	public String getSubscriptionId() {
		return origin != null ? origin.streamId : null;
	}

	public String getThumbnailUrl() {
		// visual is used only when its content type starts with image/. Otherwise the first
		// thumbnail is used, and failing that the result of HtmlUtils.getEnclosureImageUrl. That
		// call receives null when there are no enclosures.
		if (visual != null && visual.contentType != null && visual.contentType.startsWith("image/")) {
			return visual.url;
		} else if (thumbnail != null && !thumbnail.isEmpty()){
			return thumbnail.get(0).url;
		} else {
			return HtmlUtils.getEnclosureImageUrl(getEnclosure());
		}
	}

	public String getTitle() {
		return title;
	}

	public Date getUpdated() {
		return updated;
	}

	public String getUrl() {
		return alternate != null && alternate.length > 0 ? alternate[0].href : null;
	}

	public boolean isUnread() {
		return unread;
	}
}
