/*
 * Holds a single original_url string; @Keep stops shrinking from renaming or removing it.
 */
package allen.town.focus.reader.api.feedbin;

import androidx.annotation.Keep;

@Keep
public class FeedBinImage {
    private String original_url;

    public String getOriginal_url() {
        return original_url;
    }

    public void setOriginal_url(String original_url) {
        this.original_url = original_url;
    }
}
