/*
 * Turns a blockquote that links to a tweet status into an embedded player iframe, and otherwise
 * passes the blockquote through with its style and dir subset and its children. beforeTag must run
 * first for each node, because it searches for a status id, stores the outcome in tweetState and
 * sets keepChildren, which the later callbacks and HtmlCleaner read. One instance serves every
 * blockquote, so this state is overwritten node by node.
 */
package allen.town.focus.reader.util.clean;

import java.util.Arrays;

import org.htmlcleaner.TagNode;

public final class BlockquoteTagCleaner extends TagCleaner {
    /**
     * 1 when the current blockquote holds a status link, 0 otherwise; set in beforeTag.
     */
    private int tweetState;

    public BlockquoteTagCleaner() {
        super("blockquote", true, true);
    }

    private final String findTweetId(TagNode node) {
        if (node == null || !node.hasChildren()) {
            return null;
        }

        TagNode[] children = node.getChildTags();
        int index = 0;

        for (int count = children.length; index < count; ++index) {
            TagNode child = children[index];
            if ("a".equals(child.getName())) {
                String href = child.getAttributeByName("href");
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

    private final int hasTweetStatus(TagNode node) {
        return this.findTweetId(node) != null ? 1 : 0;
    }

    @Override
    public void beforeTag(StringBuilder output, TagNode node) {
        this.tweetState = this.hasTweetStatus(node);
        // A tweet blockquote drops its children, so only the iframe is left in the output.
        this.keepChildren = (tweetState != 1);
    }

    @Override
    public void writeOpenTagStart(StringBuilder output, TagNode node) {
        if (emitTag && this.tweetState == 0) {
            output.append("<");
            output.append(node.getName());
        }
    }

    @Override
    public void writeOpenTag(StringBuilder output, TagNode node) {
        if (emitTag && this.tweetState == 0) {
            appendAttributes(output, node);
            output.append(">");
        } else if (this.tweetState == 1) {
            String tweetId = this.findTweetId(node);
            if (tweetId == null) {
                tweetId = "";
            }
            // The id lands inside a double-quoted src attribute, so quotes and angle brackets are
            // entity-escaped first.
            tweetId = tweetId.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");

            output.append(String.format("<iframe frameborder=\"0\" allowfullscreen=\"true\" style=\"width:%s;height:%s;\" src=\"https://platform.x.com/embed/index.html?id=%s&theme=%s\"></iframe>", Arrays.copyOf(new Object[]{"100%", "100%", tweetId, "dark"}, 4)));
        }

    }

    @Override
    public void afterTag(StringBuilder output, TagNode node) {
    }

    @Override
    public void writeCloseTag(StringBuilder output, TagNode node) {
        if (emitTag && tweetState == 0) {
            output.append("</" + node.getName() + ">");
        }
    }
}
