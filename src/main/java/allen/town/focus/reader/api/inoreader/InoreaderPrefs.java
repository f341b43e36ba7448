/*
 * Mutable holder for stream preferences that maps each string key to its list of
 * InoreaderPrefsValue. The map is null until it is set, and the getter returns the stored map
 * itself rather than a copy.
 */
package allen.town.focus.reader.api.inoreader;

import androidx.annotation.Keep;

import java.util.List;
import java.util.Map;

@Keep
public class InoreaderPrefs {
    private Map<String, List<InoreaderPrefsValue>> streamprefs;

    public Map<String, List<InoreaderPrefsValue>> getStreamprefs() {
        return streamprefs;
    }

    public void setStreamprefs(Map<String, List<InoreaderPrefsValue>> streamprefs) {
        this.streamprefs = streamprefs;
    }
}
