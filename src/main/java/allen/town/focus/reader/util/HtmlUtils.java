/*
 * Static helpers that turn feed article HTML and enclosure metadata into what the reader shows: a
 * reading-time estimate, a short plain-text summary, the first usable image URL, and extra HTML
 * for audio, video and thumbnail enclosures. Enclosures arrive as a JSON list parsed by JsonHelper
 * into Enclosure objects, and each enclosure method logs a parse failure and returns an empty
 * result instead of throwing. Every URL written into emitted markup passes through
 * encodeAttribute; the audio play handler goes through escapeJsString first. The only shared state
 * is one image getter.
 */
package allen.town.focus.reader.util;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.api.Enclosure;
import allen.town.focus.reader.api.mercury.CharsetHtmlReader;
import allen.town.focus_common.util.Logger;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.Response;

public class HtmlUtils {
    /**
     * Hands back the same empty ShapeDrawable for every source, so Html.fromHtml in extractSummary
     * never fetches an image.
     */
    private static Html.ImageGetter emptyImageGetter = new Html.ImageGetter() {
        private ShapeDrawable shape = new ShapeDrawable();

        public Drawable getDrawable(String source) {
            return this.shape;
        }
    };


    /**
     * Seconds are chars/6 plus 5 per matched image plus a fixed 60, then integer-divided by 60, so
     * any non-empty text gives at least 1. Example: 1200 counted chars and 2 images give 200+10+60
     * = 270 seconds, returned as 4 minutes.
     */
    public static int estimateReadingMinutes(String articleText) {
        if (TextUtils.isEmpty(articleText)) return 0;

        // Only img tags whose src value is quoted are counted; the pattern is compiled again on
        // every call.
        Pattern pattern = Pattern.compile("<img\\s+[^>]*src=\\s*['\"]([^'\"]+)['\"][^>]*>", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(articleText);
        int imgCount = 0;
        while (matcher.find()) {
            imgCount++;
        }
        // Tags are removed before counting so that markup length does not inflate the estimate.
        String tmp = stripHtml(articleText);
        int charCount = ListJoinUtils.countChars(tmp);
        // every image adds five seconds
        int seconds = (charCount / 6 + imgCount * 5 + 60);

        return seconds / 60;
    }

    /**
     * Plain text replacement across the whole string, including text outside tags; empty or null
     * input gives "" rather than null.
     */
    public static String replaceLazySrc(String data) {
        if (!TextUtils.isEmpty(data)) {
            return data.replaceAll("data-src", "src").replaceAll("data-lazy-src", "src");
        }
        return "";
    }

    /**
     * Drops opening and closing img tags, including ones that span newlines, and keeps the text
     * around them.
     */
    public static String removeImages(String stringToFilter) {
        return Pattern.compile("(?i)<[/]?[ ]?img(.|\n)*?>", 2).matcher(stringToFilter).replaceAll("");
    }
    /**
     * Removes everything from each '<' to the next '>'; entities such as &amp; stay encoded.
     */
    public static String stripHtml(String html){
        return Pattern.compile("<[^>]+>", 2).matcher(html).replaceAll("");
    }

    /**
     * Only when "<center>" occurs in the first 20 characters of the trimmed text is the first
     * center block mentioning "inoreader" removed, matching lazily so the shortest such block
     * goes. In that case the trimmed text is returned; otherwise the original, untrimmed string
     * comes back.
     */
    private static String removeInoreaderFooter(String articleText) {
        try {
            String trimmed = articleText.trim();
            String footer;
            if (trimmed.substring(0, 20).contains("<center>")) {
                footer = "(<center>)[\\s\\S]*?inoreader[\\s\\S]*?(</center>)";
                articleText = Pattern.compile(footer, 2).matcher(trimmed).replaceFirst("");
            }
        } catch (Exception e) {
            // content shorter than 20 characters is returned unchanged
        }

        return articleText;
    }

    /**
     * Takes up to 500 visible characters with extractText, removes object-replacement characters,
     * folds runs of newlines into one, renders entities through Html.fromHtml, and turns each tab,
     * carriage return and newline into three spaces.
     */
    public static String extractSummary(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        String summary = "";
        try {
            summary = extractText(content, true, 500).replace("\ufffc", "").replaceAll("\n{2,}", "\n").trim();
            summary = Html.fromHtml(summary, emptyImageGetter, null).toString();
            return Pattern.compile("\t|\r|\n", 2).matcher(summary).replaceAll("   ");
        } catch (Exception e) {
            Logger.error(e, "extractSummary");
            try {
                // Fallback path: the same steps with 1000 characters, then cut to 249 characters
                // when longer than 250. If this also fails, whatever summary last held, possibly
                // "", is returned.
                summary = extractText(content, true, 1000).replace("\ufffc", "").replaceAll("\n{2,}", "\n").trim();
                summary = Html.fromHtml(summary, emptyImageGetter, null).toString();
                summary = Pattern.compile("\t|\r|\n", 2).matcher(summary).replaceAll("   ");
                if (summary.length() > 250) {
                    summary = summary.substring(0, 249);
                }

            } catch (Exception e2) {
                Logger.error(e2, "extractSummary2");
            }
        }

        return summary;
    }

    /**
     * Emits a line break, an auto-preloading audio element with controls, and a 30px play icon
     * from the app's assets chosen by whether the current theme is dark; tapping the icon calls
     * the page's Article.playAudio with the URL.
     */
    public static StringBuilder buildAudioTag(String url, String type) {
        String audioIcon = MyApp.getPrefs(MyApp.getInstance()).currentTheme.getValue().isDark()
                ? "ic_action_audio_play_white.png" : "ic_action_audio_play.png";
        StringBuilder elements = new StringBuilder();
        // The URL inside onClick is JS-escaped first and HTML-encoded second, because the browser
        // decodes attribute entities before running the handler; the reverse order would let a
        // quote end the JS string. String.valueOf turns a null URL into "null".
        StringBuilder sb = elements.append("<br>").append("<audio src=\"").append(encodeAttribute(url)).append("\" preload=\"auto\" type=\"")
                .append(encodeAttribute(type)).append("\" controls></audio>").append("<img data-keep-click-event=true ")
                .append("width=\"30px\" ")
                .append("height=\"30px\" src=\"file:///android_asset/img/" + audioIcon + "\" ")
                .append("onClick=\"Article.playAudio( '")
                .append(encodeAttribute(escapeJsString(String.valueOf(url))))
                .append("' )\" ")
                .append("/>");
        return sb;
    }

    /**
     * String.valueOf makes a null value encode as the text "null" instead of throwing.
     */
    private static String encodeAttribute(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Backslash-escapes characters that could end or break a single- or double-quoted JavaScript
     * string; U+2028 and U+2029 are included because JavaScript treats them as line terminators.
     * Example: it's becomes it\'s.
     */
    private static String escapeJsString(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '\'': out.append("\\'"); break;
                case '"': out.append("\\\""); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\u2028': out.append("\\u2028"); break;
                case '\u2029': out.append("\\u2029"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
    private static String getSchemeAndHost(String url) {
        try {
            URI initialPage = new URI(url);
            return initialPage.getScheme() + "://" + initialPage.getAuthority();
        } catch (URISyntaxException e) {
            Logger.error(e, "");
        }
        return url;
    }
    /**
     * Plain text search for the first exact lowercase `<base href="` with double quotes; returns
     * "" when it is absent or its closing quote is missing.
     */
    private static String getBaseHref(String content) {
        final String baseHref = "<base href=\"";
        int index = content.indexOf(baseHref, 0);
        if (index == -1) return "";

        index += baseHref.length();
        int end = content.indexOf("\"", index);
        if (end == -1) return "";
        return content.substring(index, end);
    }
    /**
     * Returns the href of the first enclosure whose type starts with "audio/"; enclosures with
     * empty types are skipped, and empty input, no match or a JSON failure all give "".
     */
    public static String getEnclosureAudioUrl(String enclosures) {
        if (!TextUtils.isEmpty(enclosures)) {
            try {
                Type type = new TypeToken<List<Enclosure>>(){}.getType();
                List<Enclosure> enclosureList = (List<Enclosure>) JsonHelper.fromJson(enclosures, type);
                for (Enclosure enclosure : enclosureList) {
                    if (!TextUtils.isEmpty(enclosure.getType())) {
                        if (enclosure.getType().startsWith("audio/")) {
                            Logger.debug("find audio type " + enclosure.getHref());
                            return enclosure.getHref();
                        }
                    }

                }
            } catch (Exception e) {
                Logger.error(e, "getEnclosureAudioUrl failed");
            }
        }
        return "";
    }

    /**
     * Builds HTML to append to an article: one audio or video tag per distinct enclosure href,
     * plus a thumbnail image when includeImages is set and content does not already contain the
     * thumbnail path. Returns "" when there is nothing to add.
     */
    public static String getEnclosureDiv(String content, String enclosures, String thumbnailUrl, boolean includeImages) {
        StringBuilder divs = new StringBuilder();
        ArrayList<String> urls = new ArrayList<String>();
        if (!TextUtils.isEmpty(enclosures)) {
            try {
                Type type = new TypeToken<List<Enclosure>>(){}.getType();
                List<Enclosure> enclosureList = (List<Enclosure>) JsonHelper.fromJson(enclosures, type);
                for (Enclosure enclosure : enclosureList) {
                    if (!TextUtils.isEmpty(enclosure.getType())) {
                        // Duplicates are checked by href among typed enclosures only, and an href
                        // is recorded before its type is examined, so an enclosure of an
                        // unsupported type still suppresses a later one with the same href.
                        if (urls.contains(enclosure.getHref())) {
                            Logger.debug("find exist url %s", enclosure.getHref());
                            continue;
                        }
                        urls.add(enclosure.getHref());
                        if (enclosure.getType().startsWith("audio/")) {
                            Logger.debug("get audio type " + enclosure.getHref());
                            divs.append(buildAudioTag(enclosure.getHref(), enclosure.getType()));
                        } else if (enclosure.getType().startsWith("video/")) {
                            Logger.debug("get video type " + enclosure.getHref());
                            divs.append(buildVideoTag(enclosure.getHref(), enclosure.getType()));
                        } else if (enclosure.getType().startsWith("image/") && includeImages) {
                            Logger.debug("get image type " + enclosure.getHref());
                            enclosure.getHref();
                        } else {
                            Logger.debug("not support type " + enclosure.getType());
                        }
                    } else {
                        Logger.debug("getEnclosureDiv type is null %s", enclosure.getHref());
                    }
                }
            } catch (Exception e) {
                Logger.error(e, "getEnclosureDiv failed");
            }
        }

        String parsedString;
        if (!TextUtils.isEmpty(thumbnailUrl)) {
            Logger.debug("before thumbnailUrl " + thumbnailUrl);
            // Only the path, when present, is compared, so a thumbnail whose host or query differs from the one
            // in content still counts as present. Example: "/img/a.jpg?w=100" becomes
            // "/img/a.jpg".
            parsedString = Uri.parse(thumbnailUrl).getPath();
            if (parsedString == null) {
                parsedString = thumbnailUrl;
            }
            Logger.debug("after thumbnailUrl " + parsedString);
        } else {
            parsedString = thumbnailUrl;
        }
        // With includeImages true and a non-empty thumbnail, the tag is added when content is
        // empty or lacks parsedString; the full thumbnailUrl, not the path, goes into the tag.
        if (includeImages && !TextUtils.isEmpty(thumbnailUrl) && (TextUtils.isEmpty(content) || !content.contains(parsedString))) {
            Logger.debug("no image in content and enclosure so append thumbnail");
            divs.append(buildImageTag(thumbnailUrl));
        }
        return divs.toString();
    }
    /**
     * Returns the first enclosure href that has an "image/" type, is non-empty and is not a data
     * URI by isDataUri; otherwise "", including on JSON failure.
     */
    public static String getEnclosureImageUrl(String enclosures) {
        if (!TextUtils.isEmpty(enclosures)) {
            try {
                Type type = new TypeToken<List<Enclosure>>(){}.getType();
                List<Enclosure> enclosureList = (List<Enclosure>) JsonHelper.fromJson(enclosures, type);
                for (Enclosure enclosure : enclosureList) {
                    if (!TextUtils.isEmpty(enclosure.getType())) {
                        if (enclosure.getType().startsWith("image/")) {
                            if (!TextUtils.isEmpty(enclosure.getHref()) && !isDataUri(enclosure.getHref())) {
                                Logger.debug("getEnclosureImageUrl " + enclosure.getHref());
                                return enclosure.getHref();
                            }
                        } else {
                            Logger.debug("is not image " + enclosure.getHref());
                        }
                    }else {
                        Logger.debug("type is null %s", enclosure.getHref());
                    }
                }
            } catch (Exception e) {
                Logger.error(e, "getEnclosureImageUrl failed");
            }
        }
        return "";
    }
    /**
     * Takes the first ` src="..."` found after the first "<img " and makes it absolute from the
     * page url; returns null for empty content or when no quoted src follows. Every branch inside
     * the loop returns, so only that first src is ever examined.
     */
    public static String getFirstImageUrl(String content, String url) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        String baseHref = getBaseHref(content);


        int indexImg = content.indexOf("<img ", 0);

        // Find correct image
        while (indexImg != -1) {
            indexImg = content.indexOf(" src=\"", indexImg);
            if (indexImg == -1)
                break;

            // 6 is the length of ` src="`, so indexImg now points at the URL's first character.
            indexImg += 6;
            int indexQuote = content.indexOf("\"", indexImg);
            if (indexQuote == -1)
                break;
            String imageUrl = content.substring(indexImg, indexQuote);

            // Note workaround for feeds that does not use absolute links
            if (isHttpUrl(imageUrl)) {
                return imageUrl;
            }

            // Protocol-relative URLs get the page's scheme and a colon prepended.
            if (imageUrl.startsWith("//")) {
                return getSchemePrefix(url) + imageUrl;
            }

            // A base href wins over the page URL and is joined by plain concatenation, with no
            // separator inserted.
            if (!TextUtils.isEmpty(baseHref)) {
                return baseHref + imageUrl;
            }


            // Otherwise the image is resolved against scheme and host only, adding "/" for paths
            // like "img/a.png"; the page's own directory is not used.
            String sep;
            if (imageUrl.startsWith("/")) {
                sep = "";
            } else {
                sep = "/";
            }
            return getSchemeAndHost(url) + sep + imageUrl;
        }

        // No image found
        return null;
    }
    private static StringBuilder buildImageTag(String url) {
        StringBuilder elements = new StringBuilder();
        StringBuilder sb = elements.append("<br>").append("<img src=\"").append(encodeAttribute(url)).append("\" ")
                .append("/>");
        return sb;
    }

    /**
     * Content passes through untouched unless isPurchase(null, false) reports true; only then is
     * the Inoreader footer removed.
     */
    public static String filterContent(String originContent) {
        if (TextUtils.isEmpty(originContent)) {
            return "";
        } else {
            if (!MyApp.getInstance().isPurchase(null, false)) {
                return originContent;
            }
            return removeInoreaderFooter(originContent);
        }
    }

    /**
     * Returns the scheme plus a colon for prefixing "//" URLs; a parse failure returns the whole
     * input instead.
     */
    private static String getSchemePrefix(String input) {
        try {
            URI initialPage = new URI(input);
            return initialPage.getScheme() + ":";
        } catch (URISyntaxException e) {
            Logger.error(e, "");
        }
        return input;
    }

    private static boolean isHttpUrl(String url) {
        String testUrl = url.toLowerCase();
        return testUrl.startsWith("http://") || testUrl.startsWith("https://");
    }

    /**
     * Walks the HTML once, skipping everything between '<' and '>', and stops after maxLength
     * visible non-newline characters; newlines do not count toward the limit and are kept only
     * when keepNewlines is set. Example: "<p>Hi\nyo</p>" with maxLength 3 gives "Hi\ny".
     */
    private static String extractText(String html, boolean keepNewlines, int maxLength) {
        int len = html.length();

        StringBuilder text = new StringBuilder();
        boolean bInsideTag = false;
        int i = 0;

        // Extract text


        while (i < len && maxLength > 0) {
            char c = html.charAt(i);

            if (c == '<') {
                bInsideTag = true;
            } else if (c == '>') {
                bInsideTag = false;
            } else if (!bInsideTag) {
                if (c != '\n') {
                    text.append(c);
                    maxLength -= 1;
                } else if (keepNewlines) {
                    text.append(c);
                }
            }

            i += 1;
        }

        return text.toString();
    }
    /**
     * Same structure as the audio tag, without the play icon.
     */
    public static StringBuilder buildVideoTag(String url, String type) {
        StringBuilder elements = new StringBuilder();
        StringBuilder sb = elements.append("<br>").append("<video src=\"").append(encodeAttribute(url)).append("\" preload=\"auto\" type=\"")
                .append(encodeAttribute(type)).append("\" controls></video>");
        return sb;
    }

    /**
     * True for any non-empty value that begins with "data", compared case-sensitively.
     */
    public static boolean isDataUri(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("data");
    }
    /**
     * 处理响应体
     */
    public static String readResponseBody(Response response, String url) throws Exception {

        // 获取字符集信息
        MediaType contentType = response.body().contentType();
        String charset = "UTF-8"; // 默认字符集

        // With no declared content type, the byte stream is decoded as UTF-8 through
        // CharsetHtmlReader.
        if (contentType == null) {
            String body;// 获取响应内容并指定字符集
            body = CharsetHtmlReader.readToString(response.body().byteStream(), charset);
            return body;
        }
        // An audio response body is not read; the caller gets a minimal audio player pointing at
        // url. With a declared charset, OkHttp's string() decodes using it; otherwise the UTF-8
        // path below applies. A body can be consumed only once, so each path returns right after
        // reading it.
        if ("audio".equals(contentType.type())) {
            return "<audio controls><source src=\"" + encodeAttribute(url) + "\"></audio>";
        } else if (contentType.charset() != null) {
            // 获取响应内容
            String body = response.body().string();
            return body;
        }

        // 获取响应内容并指定字符集
        String body = CharsetHtmlReader.readToString(response.body().byteStream(), charset);

        return body;
    }
}
