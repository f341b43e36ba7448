package allen.town.focus.reader.api.feedbin;

import androidx.annotation.Keep;

/**
 * Request body of a tag rename; the field names are the JSON keys.
 */
@Keep
public class FeedBinTagRename {
    private String old_name;
    private String new_name;

    public void setOld_name(String old_name) {
        this.old_name = old_name;
    }

    public void setNew_name(String new_name) {
        this.new_name = new_name;
    }
}
