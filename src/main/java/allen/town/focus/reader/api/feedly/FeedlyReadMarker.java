/*
 * Builds marker request bodies. Each factory pairs one action string with entry ids, and type is
 * the same in every body. Gson writes the final fields as they are.
 */
package allen.town.focus.reader.api.feedly;

import androidx.annotation.Keep;

import java.util.List;

/**
 * Body of POST v3/markers: an action applied to a list of entry ids.
 */
@Keep
public class FeedlyReadMarker {

	private final String action;
	/**
	 * A constant instance field rather than a static one, so Gson still writes type into each
	 * body.
	 */
	private final String type = "entries";
	private final String[] entryIds;

	private FeedlyReadMarker(String action, String[] entryIds) {
		this.action = action;
		this.entryIds = entryIds;
	}

	private static FeedlyReadMarker of(String action, List<String> ids) {
		// Example: read(["a", "b"]) gives action markAsRead with entryIds ["a", "b"]. An empty
		// list gives an empty array.
		return new FeedlyReadMarker(action, ids.toArray(new String[0]));
	}

	public static FeedlyReadMarker read(List<String> ids) {
		return of("markAsRead", ids);
	}

	public static FeedlyReadMarker unread(List<String> ids) {
		return of("keepUnread", ids);
	}

	public static FeedlyReadMarker starred(String id) {
		return new FeedlyReadMarker("markAsSaved", new String[]{id});
	}

	public static FeedlyReadMarker starred(List<String> ids) {
		return of("markAsSaved", ids);
	}

	public static FeedlyReadMarker unstarred(String id) {
		return new FeedlyReadMarker("markAsUnsaved", new String[]{id});
	}

	public static FeedlyReadMarker unstarred(List<String> ids) {
		return of("markAsUnsaved", ids);
	}

	public String[] entryIds() {
		return entryIds;
	}
}
