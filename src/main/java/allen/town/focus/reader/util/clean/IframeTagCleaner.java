package allen.town.focus.reader.util.clean;

import java.util.Locale;

import org.htmlcleaner.y;

public class IframeTagCleaner extends TagCleaner {
    private NodeRenderer renderer;

    public IframeTagCleaner(String tagName) {
        super(tagName, true, false);
    }

    private NodeRenderer createRenderer(String src) {
        if (src == null)
            return null;
        if (src.replaceAll("[\\s\\x00-\\x1f]", "").toLowerCase(Locale.ROOT).startsWith("javascript:"))
            return null;
        IframeHtmlRenderer youtubeRenderer = new IframeHtmlRenderer(src, true);
        return youtubeRenderer;
    }

    @Override
    public void beforeTag(StringBuilder output, y node) {
    }

    @Override
    public void writeOpenTagStart(StringBuilder output, y node) {
        renderer = createRenderer(node.l("src"));
    }

    @Override
    public void writeOpenTag(StringBuilder output, y node) {
        if (renderer != null)
            output.append(renderer.toHtml(node));
    }

    @Override
    public void afterTag(StringBuilder output, y node) {
        // No after tag
    }

    @Override
    public void writeCloseTag(StringBuilder output, y node) {
        // No close tag.
    }
}
