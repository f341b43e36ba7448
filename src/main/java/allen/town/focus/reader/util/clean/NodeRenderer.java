package allen.town.focus.reader.util.clean;

import org.htmlcleaner.y;

public interface NodeRenderer {
    String toHtml(y node);
}
