package allen.town.focus.reader.api.ttrss;

import androidx.annotation.Keep;

/**
 * Envelope of every TT-RSS API reply; content holds the result of the operation.
 */
@Keep
public class TTRssResponse<T> {
    private T content;

    public T getContent() {
        return content;
    }
}
