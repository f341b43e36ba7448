/*
 * Replaces iframe and embed elements with the iframe built by IframeHtmlRenderer, dropping their
 * children and close tag. writeOpenTagStart picks the renderer for the current node and
 * writeOpenTag uses it, so the two calls must run in that order on the same node.
 */
package allen.town.focus.reader.util.clean;

import java.util.Locale;

import org.htmlcleaner.TagNode;

public class IframeTagCleaner extends TagCleaner {
    private NodeRenderer renderer;

    public IframeTagCleaner(String tagName) {
        super(tagName, true, false);
    }

    private NodeRenderer createRenderer(String src) {
        if (src == null)
            return null;
        // Whitespace and control characters are stripped and the case is folded before the scheme
        // check, so "Java Script:x" becomes "javascript:x" and is dropped.
        if (src.replaceAll("[\\s\\x00-\\x1f]", "").toLowerCase(Locale.ROOT).startsWith("javascript:"))
            return null;
        IframeHtmlRenderer youtubeRenderer = new IframeHtmlRenderer(src, true);
        return youtubeRenderer;
    }

    @Override
    public void beforeTag(StringBuilder output, TagNode node) {
    }

    @Override
    public void writeOpenTagStart(StringBuilder output, TagNode node) {
        renderer = createRenderer(node.getAttributeByName("src"));
    }

    @Override
    public void writeOpenTag(StringBuilder output, TagNode node) {
        if (renderer != null)
            output.append(renderer.toHtml(node));
    }

    @Override
    public void afterTag(StringBuilder output, TagNode node) {
        // No after tag
    }

    @Override
    public void writeCloseTag(StringBuilder output, TagNode node) {
        // No close tag.
    }
}
