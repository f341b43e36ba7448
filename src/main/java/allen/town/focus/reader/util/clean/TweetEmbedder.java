package allen.town.focus.reader.util.clean;

import allen.town.focus_common.util.Logger;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Processes HTML content to find and replace Twitter blockquote embeds with iframe embeds
 */
public class TweetEmbedder {

    /**
     * Searches through the blockquote content for a Twitter/X.com status URL
     * and extracts the tweet ID if found
     */
    private static String findStatusId(String blockquoteContent) {
        // Pattern to match href attributes containing Twitter/X.com status URLs
        // This handles various formats like https://x.com/username/status/123456
        // and https://twitter.com/username/status/123456
        Pattern statusPattern = Pattern.compile("<a[^>]*href=\"([^\"]*(?:twitter\\.com|x\\.com)[^\"]*\\/status\\/([0-9]+)[^\"]*)\"");


        String tweetId = null;

        // Find all status URLs in the blockquote; the last valid one wins
        Matcher statusMatcher = statusPattern.matcher(blockquoteContent);
        while (statusMatcher.find()) {
            // If we find a status URL, get the tweet ID from it
            String statusId = statusMatcher.group(2);
            if (!TextUtils.isEmpty(statusId)) {
                tweetId = statusId;
            }
        }

        return tweetId;
    }

    /**
     * Replaces blockquote content with an iframe containing a tweet embed
     */
    private static String replaceBlockquotes(String content) {
        // Pattern to match blockquotes with any attributes
        Pattern quotePattern = Pattern.compile(
                "<blockquote([^>]*)>(.*?)</blockquote>",
                Pattern.DOTALL
        );

        StringBuffer result = new StringBuffer();
        Matcher quoteMatcher = quotePattern.matcher(content);

        while (quoteMatcher.find()) {
            String quoteAttributes = quoteMatcher.group(1);
            String quoteContent = quoteMatcher.group(2);

            // Look for a status URL in the content
            String tweetId = findStatusId(quoteContent);

            if (tweetId != null) {
                // Create the iframe embed
                String iframe = String.format(
                        "<iframe frameborder=\"0\" allowfullscreen=\"true\" style=\"width:%s;height:%s;\" src=\"https://platform.x.com/embed/index.html?id=%s&theme=dark\"></iframe>",
                        "100%",
                        "100%",
                        tweetId
                );

                quoteMatcher.appendReplacement(result, iframe);
            } else {
                // If we didn't find a tweet ID, leave the blockquote as is
                quoteMatcher.appendReplacement(result, Matcher.quoteReplacement(quoteMatcher.group(0)));
            }
        }
        quoteMatcher.appendTail(result);

        return result.toString();
    }

    /**
     * Processes HTML content to replace Twitter blockquotes with embedded iframes
     *
     * @param htmlContent The original HTML content containing Twitter blockquotes
     * @return The processed HTML content with blockquotes replaced by iframes
     */
    public static String embedTweets(String htmlContent) {
        if (TextUtils.isEmpty(htmlContent)) {
            return htmlContent;
        }

        try {
            return replaceBlockquotes(htmlContent);
        } catch (Exception e) {
            Logger.debug(e, "Error processing block tags");
            return htmlContent;
        }
    }
}
