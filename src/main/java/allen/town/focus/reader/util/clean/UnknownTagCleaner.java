package allen.town.focus.reader.util.clean;

import org.htmlcleaner.y;

public class UnknownTagCleaner extends TagCleaner {
    public UnknownTagCleaner() {
        super("unknow", true, true);
    }
    @Override
    public void beforeTag(StringBuilder output, y node) {
    }

    @Override
    public void writeOpenTagStart(StringBuilder output, y node) {
        if (emitTag)
            output.append("<" + node.e());
    }

    @Override
    public void writeOpenTag(StringBuilder output, y node) {
        if (emitTag) {
            appendAttributes(output, node);
            output.append(">");
        }
    }

    @Override
    public void afterTag(StringBuilder output, y node) {

    }

    @Override
    public void writeCloseTag(StringBuilder output, y node) {
        if (emitTag) {
            output.append("</" + node.e() + ">");
        }
    }
}
