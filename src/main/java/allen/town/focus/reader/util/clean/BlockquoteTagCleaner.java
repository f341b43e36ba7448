package allen.town.focus.reader.util.clean;

import java.util.Arrays;

import org.htmlcleaner.y;

public final class BlockquoteTagCleaner extends TagCleaner {
    private int tweetState;

    public BlockquoteTagCleaner() {
        super("blockquote", true, true);
    }

    private final String findTweetId(y node) {
        if (node == null || !node.t()) {
            return null;
        }

        y[] children = node.p();
        int index = 0;

        for (int count = children.length; index < count; ++index) {
            y child = children[index];
            if ("a".equals(child.e())) {
                String href = child.l("href");
                if (href == null) {
                    return null;
                }

                int start = href.indexOf("/status/");
                if (start == -1) {
                    return null;
                }

                start = "/status/".length() + start;
                int end = href.indexOf("?");
                if (end == -1) {
                    return href.substring(start);
                }

                return href.substring(start, end);
            }

            String childId = this.findTweetId(child);
            if (childId != null) {
                return childId;
            }
        }

        return null;
    }

    private final int hasTweetStatus(y node) {
        return this.findTweetId(node) != null ? 1 : 0;
    }

    @Override
    public void beforeTag(StringBuilder output, y node) {
        this.tweetState = this.hasTweetStatus(node);
        this.keepChildren = (tweetState != 1);
    }

    @Override
    public void writeOpenTagStart(StringBuilder output, y node) {
        if (emitTag && this.tweetState == 0) {
            output.append("<");
            output.append(node.e());
        }
    }

    @Override
    public void writeOpenTag(StringBuilder output, y node) {
        if (emitTag && this.tweetState == 0) {
            appendAttributes(output, node);
            output.append(">");
        } else if (this.tweetState == 1) {
            String tweetId = this.findTweetId(node);
            if (tweetId == null) {
                tweetId = "";
            }
            tweetId = tweetId.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");

            output.append(String.format("<iframe frameborder=\"0\" allowfullscreen=\"true\" style=\"width:%s;height:%s;\" src=\"https://platform.x.com/embed/index.html?id=%s&theme=%s\"></iframe>", Arrays.copyOf(new Object[]{"100%", "100%", tweetId, "dark"}, 4)));
        }

    }

    @Override
    public void afterTag(StringBuilder output, y node) {
    }

    @Override
    public void writeCloseTag(StringBuilder output, y node) {
        if (emitTag && tweetState == 0) {
            output.append("</" + node.e() + ">");
        }
    }
}
