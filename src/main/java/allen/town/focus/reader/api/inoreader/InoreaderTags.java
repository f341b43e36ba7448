/*
 * Mutable holder for a list of InoreaderTag values, where getTags returns null until setTags has
 * been called.
 */
package allen.town.focus.reader.api.inoreader;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class InoreaderTags {
    private List<InoreaderTag> tags;

    public List<InoreaderTag> getTags() {
        return tags;
    }

    public void setTags(List<InoreaderTag> tags) {
        this.tags = tags;
    }
}
