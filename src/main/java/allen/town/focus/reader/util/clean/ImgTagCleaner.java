/*
 * Rewrites img as a self-closing tag carrying only src, escaped, and the style and dir subset from
 * TagCleaner.appendAttributes; every other attribute is dropped.
 */
package allen.town.focus.reader.util.clean;

import org.htmlcleaner.TagNode;

public class ImgTagCleaner extends TagCleaner {

    public ImgTagCleaner() {
        // keepChildren is off, so anything nested inside img is not walked.
        super("img", true, false);
    }

    @Override
    public void beforeTag(StringBuilder output, TagNode node) {
        // Do nothing.
    }

    @Override
    public void writeOpenTagStart(StringBuilder output, TagNode node) {
        // Do nothing.
    }

    @Override
    public void writeOpenTag(StringBuilder output, TagNode node) {
        output.append("<img");
        String src = node.getAttributeByName("src");
        // Without src the tag is still written, just with no src attribute.
        if (src != null) {
            output.append(" src=\"" + escapeAttribute(src) + "\"");
        }
        appendAttributes(output, node);
        output.append(" />");
    }

    @Override
    public void afterTag(StringBuilder output, TagNode node) {
        // No after tag
    }

    private static String escapeAttribute(String value) {
        return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public void writeCloseTag(StringBuilder output, TagNode node) {
        // No close tag.
    }
}
