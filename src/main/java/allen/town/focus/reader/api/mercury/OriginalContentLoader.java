/*
 * Fetches an article's full text on subscription, either from a parser service that answers with
 * JSON whose content field holds the article, or by downloading the page and running Readability4J
 * on it. Both paths share one static OkHttp client with 30-second connect and read timeouts and
 * close the response when done. They fail with ApiRequestException on a non-success status, or
 * IOException when no content results.
 */
package allen.town.focus.reader.api.mercury;

import allen.town.focus.reader.api.ApiRequestException;
import allen.town.focus.reader.api.MercuryArticle;
import allen.town.focus.reader.util.HtmlUtils;

import android.text.TextUtils;

import com.google.gson.Gson;

import net.dankito.readability4j.Article;
import net.dankito.readability4j.extended.Readability4JExtended;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;

/**
 * Loads the full text of an article: either through the parser service (a Mercury-style JSON
 * reply with content), or by fetching the page itself and extracting the article with
 * Readability.
 */
public class OriginalContentLoader {
    /**
     * Static, so every loader instance shares one client and its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public Observable<String> getOriginalContent(String url, boolean useFeedbin) {
        // fromCallable defers the network work until subscription and emits any thrown exception
        // as onError; useFeedbin picks the parser path.
        return Observable.fromCallable(() -> useFeedbin ? loadFromParser(url) : loadAndExtract(url));
    }

    private String loadFromParser(String url) throws IOException {
        // The parser service's base URL; the default is a placeholder for a real server.
        String server = System.getProperty("focus.parser.url", "https://parser.example.com/");
        // The article URL goes in as the encoded url query parameter under a parser path segment
        // of the server URL.
        HttpUrl parserUrl = HttpUrl.get(server).newBuilder()
                .addPathSegment("parser")
                .addQueryParameter("url", url)
                .build();
        try (Response response = client.newCall(new Request.Builder().url(parserUrl).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new ApiRequestException(response.message(), response.code());
            }
            // A null parse result and empty content both count as failure.
            MercuryArticle article = new Gson().fromJson(response.body().charStream(), MercuryArticle.class);
            if (article == null || TextUtils.isEmpty(article.content)) {
                throw new IOException("no content parsed for " + url);
            }
            return article.content;
        }
    }

    private String loadAndExtract(String url) throws Exception {
        Request request = new Request.Builder()
                .url(url)
                .header("User-agent", "Mozilla/5.0 (compatible) AppleWebKit Chrome Safari")
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new ApiRequestException(response.message(), response.code());
            }
            // The content type is read before the body is consumed so an audio response can be
            // spotted.
            MediaType contentType = response.body().contentType();
            String html = HtmlUtils.readResponseBody(response, url);
            // An audio file comes back as an audio element, which is the content as it is.
            if (contentType != null && "audio".equals(contentType.type())) {
                return html;
            }
            Article article = new Readability4JExtended(url, html).parse();
            if (TextUtils.isEmpty(article.getContent())) {
                throw new IOException("no readable content in " + url);
            }
            // The extracted HTML goes through HtmlUtils.replaceLazySrc before it is returned.
            return HtmlUtils.replaceLazySrc(article.getContent());
        }
    }
}
