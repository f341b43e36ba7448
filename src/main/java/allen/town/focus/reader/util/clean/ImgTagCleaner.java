package allen.town.focus.reader.util.clean;

import org.htmlcleaner.y;

public class ImgTagCleaner extends TagCleaner {

    public ImgTagCleaner() {
        super("img", true, false);
    }

    @Override
    public void beforeTag(StringBuilder output, y node) {
        // Do nothing.
    }

    @Override
    public void writeOpenTagStart(StringBuilder output, y node) {
        // Do nothing.
    }

    @Override
    public void writeOpenTag(StringBuilder output, y node) {
        output.append("<img");
        output.append(" src=\"" + escapeAttribute(String.valueOf(node.l("src"))) + "\"");
        appendAttributes(output, node);
        output.append(" />");
    }

    @Override
    public void afterTag(StringBuilder output, y node) {
        // No after tag
    }

    private static String escapeAttribute(String value) {
        return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public void writeCloseTag(StringBuilder output, y node) {
        // No close tag.
    }
}
