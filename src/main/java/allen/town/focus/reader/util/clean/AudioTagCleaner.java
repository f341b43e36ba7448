package allen.town.focus.reader.util.clean;

import allen.town.focus.reader.util.HtmlUtils;

import android.text.TextUtils;

import org.htmlcleaner.y;

public class AudioTagCleaner extends TagCleaner {

    public AudioTagCleaner() {
        super("audio", true, false);
    }

    @Override
    public void beforeTag(StringBuilder output, y node) {
    }

    @Override
    public void writeOpenTagStart(StringBuilder output, y node) {
    }

    @Override
    public void writeOpenTag(StringBuilder output, y node) {
        String src = node.l("src");
        if (TextUtils.isEmpty(src)) {
            for (org.htmlcleaner.c child : node.k()) {
                if (child instanceof y) {
                    y childTag = (y) child;
                    if ("source".equals(childTag.e())) {
                        src = childTag.l("src");
                    }
                }
            }
        }
        String type = node.l("type");
        if (TextUtils.isEmpty(type)) {
            for (org.htmlcleaner.c child : node.k()) {
                if (child instanceof y) {
                    y childTag = (y) child;
                    if ("source".equals(childTag.e())) {
                        type = childTag.l("type");
                    }
                }
            }
        }

        if (TextUtils.isEmpty(type)) {
            type = "audio/mpeg";
        }

        if (!TextUtils.isEmpty(src)) {
            output.append(HtmlUtils.buildAudioTag(src, type));
        }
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
