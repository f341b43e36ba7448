package allen.town.focus.reader.api.ttrss;

import androidx.annotation.Keep;

/**
 * One item of a getCategories reply (id, title, order_id) or a getLabels reply (id, caption).
 */
@Keep
public class CategoryItem {
    private String id;
    private String title;
    private int order_id;
    private String caption;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getOrder_id() {
        return order_id;
    }

    public String getCaption() {
        return caption;
    }
}
