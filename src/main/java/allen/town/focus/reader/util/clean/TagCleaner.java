/*
 * Base class holding the settings every tag handler shares: the tag name, whether the tag is
 * written, whether HtmlCleaner walks its children, and an attribute whitelist. It also provides
 * appendAttributes, which reduces style to a few allowed declarations and copies dir.
 */
package allen.town.focus.reader.util.clean;

import java.util.ArrayList;
import java.util.List;

import org.htmlcleaner.TagNode;

public abstract class TagCleaner implements TagHandler {
    /**
     * Each entry is matched as a substring of the style value after its spaces are removed, and
     * matches are written in this array's order.
     */
    private String[] allowedStyles = {
            "text-decoration:line-through",
            "direction:rtl",
            "text-align:right"
    };
    protected boolean emitTag;
    protected List<String> attributes;
    protected String tagName;
    protected boolean keepChildren;

    public TagCleaner(String tagName, boolean emitTag, boolean keepChildren, String... attributes) {
        this.tagName = tagName;
        this.emitTag = emitTag;
        this.keepChildren = keepChildren;
        if (attributes != null) {
            this.attributes = new ArrayList<>();
            for (int i = 0; i < attributes.length; ++i) {
                // style is removed from the whitelist because appendAttributes handles it
                // separately.
                if (!"style".equals(attributes[i])) {
                    this.attributes.add(attributes[i]);
                }
            }
        }
    }

    public boolean getKeepChildren() {
        return keepChildren;
    }

    private static String escapeAttribute(String value) {
        return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public void appendAttributes(StringBuilder output, TagNode node) {
        String style = node.getAttributeByName("style");
        if (style != null) {
            String current = "";
            for (int i = 0; i < allowedStyles.length; ++i) {
                String allowedStyle = allowedStyles[i];
                // Example: style="text-align: right; color:red" becomes
                // "text-align:right;color:red" and yields style="text-align:right;".
                if (style.replaceAll(" ", "").indexOf(allowedStyle) != -1)
                    current += allowedStyle + ";";
            }
            if (!"".equals(current)) {
                output.append(" style=\"" + current + "\"");
            }
        }
        String dir = node.getAttributeByName("dir");
        if (dir != null) {
            output.append(" dir=\"" + escapeAttribute(dir) + "\"");
        }
    }
}
