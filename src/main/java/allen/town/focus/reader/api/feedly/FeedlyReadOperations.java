/*
 * Plain holder of entry ids, unread ids and per-feed markers; each marker pairs a feed id with an
 * asOf long.
 */
package allen.town.focus.reader.api.feedly;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class FeedlyReadOperations {

	@Keep
	public static class FeedReadMarker {

		@SerializedName("asOf")
		long asOf;

		String id;
	}

	List<String> entries;
	List<String> unread;
	List<FeedReadMarker> feeds;
}
