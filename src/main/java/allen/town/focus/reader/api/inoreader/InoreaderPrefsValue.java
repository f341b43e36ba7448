package allen.town.focus.reader.api.inoreader;

import androidx.annotation.Keep;

/**
 * One stream preference: its id (e.g. "subscription-ordering") and value.
 */
@Keep
public class InoreaderPrefsValue {
    private String id;
    private String value;

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
