/*
 * Turns one parsed element into an HTML string; IframeHtmlRenderer implements it for
 * IframeTagCleaner.
 */
package allen.town.focus.reader.util.clean;

import org.htmlcleaner.TagNode;

public interface NodeRenderer {
    String toHtml(TagNode node);
}
