package replacement;

import com.sun.net.httpserver.HttpServer;

import net.dankito.readability4j.Article;
import net.dankito.readability4j.extended.Readability4JExtended;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Replacement full-text parser, written from the app's caller (api/mercury/OriginalContentLoader): answers
 * GET /parser?url=... with {"content": html}. It fetches the page itself and extracts the article with the
 * served Readability4J; a page it cannot fetch answers 502, a page with no readable article 422. It counts the
 * requests it was sent.
 *
 * Start: ParserServer <port>; the app finds it through -Dfocus.parser.url=http://127.0.0.1:<port>/
 */
public final class ParserServer implements AutoCloseable {
    private final HttpServer server;
    public final AtomicInteger requests = new AtomicInteger();

    public ParserServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/parser", exchange -> {
            requests.incrementAndGet();
            String url = Http.first(Http.params(exchange), "url");
            String html;
            try {
                html = fetch(url);
            } catch (IOException | RuntimeException e) {
                Http.json(exchange, 502, Map.of("error", "cannot fetch " + url + ": " + e.getMessage()));
                return;
            }
            Article article = new Readability4JExtended(url, html).parse();
            if (article.getContent() == null || article.getContent().isEmpty()) {
                Http.json(exchange, 422, Map.of("error", "no readable article at " + url));
                return;
            }
            Http.json(exchange, 200, Map.of("content", article.getContent()));
        });
        server.start();
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        if (connection.getResponseCode() != 200) {
            throw new IOException("answered " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ParserServer server = new ParserServer(Integer.parseInt(args[0]));
        System.out.println("parser listening on " + server.url());
    }
}
