package allen.town.focus.reader.api.inoreader;

import androidx.annotation.Keep;

/**
 * One entry of tag/list: the stream id, its type ("folder" or "tag") and its sortid.
 */
@Keep
public class InoreaderTag {
    private String id;
    private String type;
    private String sortid;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSortId() {
        return sortid;
    }
}
