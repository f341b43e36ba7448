package allen.town.focus.reader.api.fever;

import androidx.annotation.Keep;

/**
 * One group (folder) of a Fever groups reply.
 */
@Keep
public class Group {
    private int id;
    private String title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
