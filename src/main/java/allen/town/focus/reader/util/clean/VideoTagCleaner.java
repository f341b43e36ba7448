/*
 * Converts a video element into one tag built by HtmlUtils.buildVideoTag from a source URL and a
 * MIME type. Nothing else is written, and the element's children and close tag are skipped.
 */
package allen.town.focus.reader.util.clean;

import allen.town.focus.reader.util.HtmlUtils;

import android.text.TextUtils;

import org.htmlcleaner.TagNode;

public class VideoTagCleaner extends TagCleaner {

    public VideoTagCleaner() {
        super("video", true, false);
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
        String src = node.getAttributeByName("src");
        if (TextUtils.isEmpty(src)) {
            // Only direct element children are scanned, and the first source child with a non-null
            // src stops the search.
            for (TagNode childTag : node.getChildTags()) {
                if ("source".equals(childTag.getName())) {
                    src = childTag.getAttributeByName("src");
                    if (src != null)
                        break;
                }
            }
        }
        String type = node.getAttributeByName("type");
        if (TextUtils.isEmpty(type)) {
            // Type follows the same rule in a separate search, so src and type may come from
            // different source children.
            for (TagNode childTag : node.getChildTags()) {
                if ("source".equals(childTag.getName())) {
                    type = childTag.getAttributeByName("type");
                    if (type != null)
                        break;
                }
            }
        }

        if (TextUtils.isEmpty(type)) {
            // Default used when no type is found on the element or any source child.
            type = "video/mp4";
        }

        // No src means no output at all for this element.
        if (!TextUtils.isEmpty(src)) {
            output.append(HtmlUtils.buildVideoTag(src, type));
        }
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
