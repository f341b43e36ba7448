/*
 * Renders an iframe or embed node as a fixed player iframe whose only variable part is the node's
 * src. Double quotes and angle brackets in src become entities so the value stays inside the
 * attribute.
 */
package allen.town.focus.reader.util.clean;

import org.htmlcleaner.TagNode;

public class IframeHtmlRenderer implements NodeRenderer {
    private boolean enabled;
    private String url;

    public IframeHtmlRenderer(String url, boolean enabled) {
        this.url = url;
        this.enabled = enabled;
    }


    @Override public String toHtml(TagNode node) {
        Object[] params = new Object[1];
        String src = node.getAttributeByName("src");
        params[0] = src == null ? null : src.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
        return "<iframe id=\"player\" allowfullscreen=\"allowfullscreen\" type=\"text/html\"" +
                " frameborder=\"0\" src=\"" + String.format("%s", params) + "\"></iframe>";
    }
}
