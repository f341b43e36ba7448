/*
 * Passes any unregistered element through under its own name with only the style and dir subset
 * kept, and lets HtmlCleaner walk its children.
 */
package allen.town.focus.reader.util.clean;

import org.htmlcleaner.TagNode;

public class UnknownTagCleaner extends TagCleaner {
    public UnknownTagCleaner() {
        // The name given here is not used for output; the node's own name is written instead.
        super("unknow", true, true);
    }
    @Override
    public void beforeTag(StringBuilder output, TagNode node) {
    }

    @Override
    public void writeOpenTagStart(StringBuilder output, TagNode node) {
        if (emitTag)
            output.append("<" + node.getName());
    }

    @Override
    public void writeOpenTag(StringBuilder output, TagNode node) {
        if (emitTag) {
            appendAttributes(output, node);
            output.append(">");
        }
    }

    @Override
    public void afterTag(StringBuilder output, TagNode node) {

    }

    @Override
    public void writeCloseTag(StringBuilder output, TagNode node) {
        if (emitTag) {
            output.append("</" + node.getName() + ">");
        }
    }
}
