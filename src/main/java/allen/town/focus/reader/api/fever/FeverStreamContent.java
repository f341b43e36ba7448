/*
 * Stream response carrying a list of ids, a list of entries and the saved and unread ids. The
 * saved and unread ids are each held as one String, not a list, so callers must split them
 * themselves.
 */
package allen.town.focus.reader.api.fever;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class FeverStreamContent extends FeverResponse {
    private List<String> ids;
    private List<FeverEntry> items;
    private String saved_item_ids;
    private String unread_item_ids;

    public List<String> getIds() {
        return this.ids;
    }

    public List<FeverEntry> getItems() {
        return items;
    }

    public String getSaved_item_ids() {
        return this.saved_item_ids;
    }

    public String getUnread_item_ids() {
        return this.unread_item_ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    public void setItems(List<FeverEntry> items) {
        this.items = items;
    }

    public void setSaved_item_ids(String saved_item_ids) {
        this.saved_item_ids = saved_item_ids;
    }

    public void setUnread_item_ids(String unread_item_ids) {
        this.unread_item_ids = unread_item_ids;
    }
}
