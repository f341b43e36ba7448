package allen.town.focus.reader.api.ttrss;

import androidx.annotation.Keep;

/**
 * Request body of the getFeeds operation.
 */
@Keep
public class GetSubscriptions {
    private String op = "getFeeds";
    private String sid;

    public GetSubscriptions(String sid) {
        this.sid = sid;
    }
}
