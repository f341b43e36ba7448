package allen.town.focus.reader.api.ttrss;

import androidx.annotation.Keep;

/**
 * Envelope of every TT-RSS API reply; content holds the result of the operation.
 */
@Keep
public class TTRssResponse<T> {
    private int seq;
    private int status;
    private T content;

    public int getSeq() {
        return seq;
    }

    public int getStatus() {
        return status;
    }

    public T getContent() {
        return content;
    }
}
