/*
 * Carries a status string and an updated count. A no-argument constructor and setters let it be
 * filled field by field, and @Keep keeps shrinking from stripping it.
 */
package allen.town.focus.reader.api.ttrss;

import androidx.annotation.Keep;

@Keep
public class UpdateArticleResult {
    private String status;
    private int updated;

    public UpdateArticleResult() {
    }

    public String getStatus() {
        return status;
    }

    public int getUpdated() {
        return updated;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }

}
