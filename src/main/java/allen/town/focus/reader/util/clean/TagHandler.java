/*
 * Callbacks for one element, which HtmlCleaner.cleanNode calls in the order beforeTag,
 * writeOpenTagStart, writeOpenTag, children, writeCloseTag, afterTag, each appending to the shared
 * output.
 */
package allen.town.focus.reader.util.clean;

import org.htmlcleaner.TagNode;

public interface TagHandler {

    void beforeTag(StringBuilder output, TagNode node);

    void writeOpenTagStart(StringBuilder output, TagNode node);

    void writeOpenTag(StringBuilder output, TagNode node);

    void afterTag(StringBuilder output, TagNode node);

    void writeCloseTag(StringBuilder output, TagNode node);
}
