package allen.town.focus.reader.api.feedbin;

import androidx.annotation.Keep;

/**
 * Request body; the field name is the JSON key.
 */
@Keep
public class FeedBinTagDelete {
    private String name;

    public void setName(String name) {
        this.name = name;
    }
}
