/*
 * Converts an audio element into a single tag built by HtmlUtils.buildAudioTag from a source URL
 * and a MIME type. The element's own children and close tag are dropped, and only writeOpenTag
 * writes anything.
 */
package allen.town.focus.reader.util.clean;

import allen.town.focus.reader.util.HtmlUtils;

import android.text.TextUtils;

import org.htmlcleaner.TagNode;

public class AudioTagCleaner extends TagCleaner {

    public AudioTagCleaner() {
        // Emit is on and keepChildren is off, so HtmlCleaner never walks the original source
        // children or any fallback text inside the audio element.
        super("audio", true, false);
    }

    @Override
    public void beforeTag(StringBuilder output, TagNode node) {
    }

    @Override
    public void writeOpenTagStart(StringBuilder output, TagNode node) {
    }

    @Override
    public void writeOpenTag(StringBuilder output, TagNode node) {
        String src = node.getAttributeByName("src");
        // When the element has no src of its own, each direct source child overwrites src without
        // breaking, so the last source child's value, null included, is the one kept.
        if (TextUtils.isEmpty(src)) {
            for (org.htmlcleaner.BaseToken child : node.getAllChildren()) {
                if (child instanceof TagNode) {
                    TagNode childTag = (TagNode) child;
                    if ("source".equals(childTag.getName())) {
                        src = childTag.getAttributeByName("src");
                    }
                }
            }
        }
        String type = node.getAttributeByName("type");
        if (TextUtils.isEmpty(type)) {
            for (org.htmlcleaner.BaseToken child : node.getAllChildren()) {
                if (child instanceof TagNode) {
                    TagNode childTag = (TagNode) child;
                    if ("source".equals(childTag.getName())) {
                        type = childTag.getAttributeByName("type");
                    }
                }
            }
        }

        // Falls back to audio/mpeg when neither the element nor any source child gives a type.
        if (TextUtils.isEmpty(type)) {
            type = "audio/mpeg";
        }

        // With no usable src nothing is written, so the whole element vanishes from the output.
        if (!TextUtils.isEmpty(src)) {
            output.append(HtmlUtils.buildAudioTag(src, type));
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
