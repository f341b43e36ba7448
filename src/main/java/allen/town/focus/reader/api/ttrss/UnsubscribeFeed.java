/*
 * Request body for dropping a feed. op starts as "unsubscribeFeed", the constructor sets sid, and
 * feedId is serialized by Gson under the key feed_id.
 */
package allen.town.focus.reader.api.ttrss;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class UnsubscribeFeed {
    /**
     * Default operation name; setOp can replace it.
     */
    private String op = "unsubscribeFeed";
    private String sid;

    @SerializedName("feed_id")
    private String feedId;

    public UnsubscribeFeed(String sid) {
        this.sid = sid;
    }

    public String getFeedId() {
        return feedId;
    }

    public String getOp() {
        return op;
    }

    public String getSid() {
        return sid;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

}
