/*
 * Rewrites an HTML string into a reduced HTML string. The htmlcleaner library parses it into a
 * TagNode tree, and cleanNode walks that tree depth-first, handing each element to the TagCleaner
 * registered for its lowercased name or to a fresh UnknownTagCleaner. Each handler runs in a fixed
 * order: beforeTag, writeOpenTagStart, writeOpenTag, the children if it keeps them, writeCloseTag,
 * then afterTag, all appending to one shared StringBuilder. Handlers live in a singleton map built
 * on first use and are reused for every node and every call.
 */
package allen.town.focus.reader.util.clean;

import allen.town.focus_common.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.htmlcleaner.BaseToken;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.EndTagToken;
import org.htmlcleaner.TagNode;

public class HtmlCleaner {
    private static HtmlCleaner instance;
    private Map<String, TagCleaner> handlers = new HashMap<>();

    public HtmlCleaner() {
    }

    private StringBuilder cleanNode(StringBuilder output, TagNode node) {
        String tagName = node.getName().toLowerCase();
        // The lookup uses the lowercased name, so keys in registerHandlers must be lowercase.
        TagCleaner handler = (TagCleaner)this.handlers.get(tagName);
        if (handler == null) {
            // A new instance is made for each unmatched tag, so unknown tags share no state.
            handler = new UnknownTagCleaner();
        }
        handler.beforeTag(output, node);
        handler.writeOpenTagStart(output, node);
        handler.writeOpenTag(output, node);
        // This is read after writeOpenTag, so a handler may change it in beforeTag for the current
        // node, as BlockquoteTagCleaner does.
        if (handler.getKeepChildren()) {
            for(BaseToken child : node.getAllChildren()) {
                if (child instanceof TagNode) {
                    this.cleanNode(output, (TagNode)child);
                } else if (child instanceof ContentNode) {
                    output.append(((ContentNode)child).getContent());
                } else if (child instanceof EndTagToken) {
                    output.append("</");
                    output.append(((EndTagToken)child).getName());
                    output.append(">");
                }
            }
        }

        handler.writeCloseTag(output, node);
        handler.afterTag(output, node);
        return output;
    }

    public static String clean(String dirtyHtml) {
        // Null input yields an empty string.
        if (dirtyHtml == null) return "";
        try {
            HtmlCleaner cleaner = getInstance();
            TagNode root = (new org.htmlcleaner.HtmlCleaner()).clean(dirtyHtml);
            StringBuilder cleanedHtml = cleaner.cleanTree(root);
            return cleanedHtml.toString();
        } catch (Throwable t) {
            Logger.debug(t, "cleanArticle");
        }

        return dirtyHtml;
    }

    private StringBuilder cleanTree(TagNode root) {
        StringBuilder output = new StringBuilder();
        this.cleanNode(output, root);
        return output;
    }


    private static HtmlCleaner getInstance() {
        if (instance == null) {
            instance = new HtmlCleaner();
            instance.registerHandlers();
        }
        return instance;
    }

    private void registerHandlers() {
        // Links keep only href, plus the style and dir subset.
        handlers.put("a", new SimpleTagCleaner("a", true, true, "href"));
        handlers.put("img", new ImgTagCleaner());
        handlers.put("blockquote", new BlockquoteTagCleaner());
        handlers.put("h1", new SimpleTagCleaner("h1", true, true));
        handlers.put("h2", new SimpleTagCleaner("h2", true, true));
        handlers.put("h3", new SimpleTagCleaner("h3", true, true));
        handlers.put("h4", new SimpleTagCleaner("h4", true, true));
        handlers.put("h5", new SimpleTagCleaner("h5", true, true));
        handlers.put("h6", new SimpleTagCleaner("h6", true, true));
        // With emit off and keepChildren off, these elements and everything inside them are
        // removed.
        handlers.put("script", new SimpleTagCleaner("script", false, false));
        handlers.put("select", new SimpleTagCleaner("select", false, false));
        handlers.put("input", new SimpleTagCleaner("input", false, false));
        handlers.put("textarea", new SimpleTagCleaner("textarea", false, false));
        // With emit off but keepChildren on, the wrapper tag is dropped while its content is kept.
        handlers.put("html", new SimpleTagCleaner("html", false, true));
        handlers.put("head", new SimpleTagCleaner("head", false, false));
        handlers.put("body", new SimpleTagCleaner("body", false, true));
        handlers.put("form", new SimpleTagCleaner("form", false, true));
        handlers.put("figure", new SimpleTagCleaner("figure", false, true));
        handlers.put("audio", new AudioTagCleaner());
        handlers.put("video", new VideoTagCleaner());
        handlers.put("iframe", new IframeTagCleaner("iframe"));
        handlers.put("embed", new IframeTagCleaner("embed"));
    }
}
