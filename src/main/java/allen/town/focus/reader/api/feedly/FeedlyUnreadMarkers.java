/*
 * Holds unread counts as an untyped list of objects.
 */
package allen.town.focus.reader.api.feedly;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class FeedlyUnreadMarkers {

	List<Object> unreadcounts;
}
