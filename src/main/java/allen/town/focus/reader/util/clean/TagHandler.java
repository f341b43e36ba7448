package allen.town.focus.reader.util.clean;

import org.htmlcleaner.y;

public interface TagHandler {

    void beforeTag(StringBuilder output, y node);

    void writeOpenTagStart(StringBuilder output, y node);

    void writeOpenTag(StringBuilder output, y node);

    void afterTag(StringBuilder output, y node);

    void writeCloseTag(StringBuilder output, y node);
}
