/*
 * Writes a tag under the name given to the constructor and keeps only the listed attributes, or
 * drops the tag but leaves its children when emitTag is off. Whether children are walked depends
 * on the keepChildren flag, which HtmlCleaner reads.
 */
package allen.town.focus.reader.util.clean;

import android.text.TextUtils;

import java.util.Locale;

import org.htmlcleaner.TagNode;

public class SimpleTagCleaner extends TagCleaner {

    public SimpleTagCleaner(String tagName, boolean emitTag, boolean keepChildren, String... attributes) {
        super(tagName, emitTag, keepChildren, attributes);
    }

    @Override
    public void beforeTag(StringBuilder output, TagNode node) {
    }

    @Override
    public void writeOpenTagStart(StringBuilder output, TagNode node) {
        if (emitTag) {
            output.append("<" + tagName);
        }
    }

    @Override
    public void writeOpenTag(StringBuilder output, TagNode node) {
        if (emitTag) {
            for (String attribute : attributes) {
                String value = node.getAttributeByName(attribute);
                // Empty values are skipped. An href is also left out when its scheme is
                // javascript: after whitespace and control characters are removed and the value is
                // lowercased, e.g. "JavaScript:void(0)".
                if (!TextUtils.isEmpty(value) && !("href".equals(attribute) && isScriptUrl(value))) {
                    output.append(" " + attribute + "=\"" + escapeAttribute(value) + "\"");
                }
            }
            // Style and dir come from the shared filter in TagCleaner and are written after the
            // listed attributes.
            appendAttributes(output, node);
            output.append(">");
        }
    }

    @Override public void afterTag(StringBuilder output, TagNode node) {

    }

    private static boolean isScriptUrl(String value) {
        return value.replaceAll("[\\s\\x00-\\x1f]", "").toLowerCase(Locale.ROOT).startsWith("javascript:");
    }

    private static String escapeAttribute(String value) {
        return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public void writeCloseTag(StringBuilder output, TagNode node) {
        if (emitTag) {
            output.append("</" + tagName + ">");
        }
    }
}
