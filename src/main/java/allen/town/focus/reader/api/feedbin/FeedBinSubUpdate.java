package allen.town.focus.reader.api.feedbin;

import androidx.annotation.Keep;

/**
 * Request body; the field name is the JSON key.
 */
@Keep
public class FeedBinSubUpdate {
    private String title;

    public void setTitle(String title) {
        this.title = title;
    }
}
