package allen.town.focus.reader.api.ttrss;

import androidx.annotation.Keep;

/**
 * Request body of the getLabels operation.
 */
@Keep
public class GetLabels {
    private String op = "getLabels";
    private String sid;

    public GetLabels(String sid) {
        this.sid = sid;
    }
}
