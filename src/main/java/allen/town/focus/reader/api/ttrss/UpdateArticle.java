package allen.town.focus.reader.api.ttrss;

import androidx.annotation.Keep;

/**
 * Request body of the updateArticle operation. field 0 is starred and 2 unread; mode 0 sets the
 * field false and 1 true.
 */
@Keep
public class UpdateArticle {
    private String op = "updateArticle";
    private String sid;
    private String article_ids;
    private int field;
    private int mode;

    public UpdateArticle(String sid) {
        this.sid = sid;
    }

    public void setArticle_ids(String article_ids) {
        this.article_ids = article_ids;
    }

    public void setField(int field) {
        this.field = field;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
