package allen.town.focus.reader.util.clean;

import allen.town.focus.reader.util.HtmlUtils;

import android.text.TextUtils;

import org.htmlcleaner.y;

public class VideoTagCleaner extends TagCleaner {

    public VideoTagCleaner() {
        super("video", true, false);
    }

    @Override
    public void beforeTag(StringBuilder output, y node) {
        // Do nothing.
    }

    @Override
    public void writeOpenTagStart(StringBuilder output, y node) {
        // Do nothing.
    }

    @Override
    public void writeOpenTag(StringBuilder output, y node) {
        String src = node.l("src");
        if (TextUtils.isEmpty(src)) {
            for (y childTag : node.p()) {
                if ("source".equals(childTag.e())) {
                    src = childTag.l("src");
                    if (src != null)
                        break;
                }
            }
        }
        String type = node.l("type");
        if (TextUtils.isEmpty(type)) {
            for (y childTag : node.p()) {
                if ("source".equals(childTag.e())) {
                    type = childTag.l("type");
                    if (type != null)
                        break;
                }
            }
        }

        if (TextUtils.isEmpty(type)) {
            type = "video/mp4";
        }

        if (!TextUtils.isEmpty(src)) {
            output.append(HtmlUtils.buildVideoTag(src, type));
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
