package allen.town.focus.reader.api.ttrss;

import androidx.annotation.Keep;

/**
 * Request body of the getCategories operation.
 */
@Keep
public class GetCategories {
    private String op = "getCategories";
    private String sid;

    public GetCategories(String sid) {
        this.sid = sid;
    }
}
