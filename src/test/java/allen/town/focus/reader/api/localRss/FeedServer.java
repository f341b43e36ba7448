/*
 * Serves in-memory bodies over HTTP on a free port of the loopback address, each under its path
 * with its content type, and counts the requests per path. hold makes new requests wait until
 * release or close, so a test can catch the app mid-fetch. The static builders produce RSS 2.0 and
 * Atom text for put, with dates cut to whole seconds through hoursAgo.
 */
package allen.town.focus.reader.api.localRss;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The web sites a local account reads: files served from 127.0.0.1, changeable while the test runs.
 * A path with no file answers 404.
 */
public final class FeedServer implements AutoCloseable {
    /**
     * One hour in milliseconds.
     */
    public static final long HOUR = 3600_000L;
    public static final long DAY = 24 * HOUR;

    private final HttpServer server;
    /**
     * Path to {content type, body}; concurrent because handler threads read it while the test
     * thread puts.
     */
    private final Map<String, String[]> files = new ConcurrentHashMap<>();
    /**
     * Counted by the path alone, without the query, so "/feed.xml?n=1" and "/feed.xml?n=2" both
     * count as "/feed.xml".
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * A latch of count 0 lets requests straight through; volatile, so handler threads see the
     * latch hold swaps in.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    public FeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the wait, so a held request already shows in hits.
            hits.merge(path, 1, Integer::sum);
            try {
                // Waits at most 30 s, then answers anyway.
                gate.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String[] file = files.get(path);
            // The length is taken from the UTF-8 bytes, so non-ASCII text still gets a matching
            // content length.
            byte[] body = (file == null ? "not found" : file[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", file == null ? "text/plain" : file[0]);
            exchange.sendResponseHeaders(file == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // A cached pool lets several requests be handled at once, including while others wait at
        // the gate.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public FeedServer put(String path, String contentType, String body) {
        files.put(path, new String[]{contentType, body});
        return this;
    }

    /** Requests wait from now until {@link #release()}: the app is caught in the middle of a fetch. */
    public void hold() {
        // Only requests that read the gate after this call wait.
        gate = new CountDownLatch(1);
    }

    public void release() {
        gate.countDown();
    }

    public int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    @Override
    public void close() {
        // Lets any held request finish before the server stops, so no handler thread stays
        // waiting.
        release();
        server.stop(0);
    }

    /** An RSS 2.0 channel; items come from {@link #rssItem}. */
    public static String rss(String title, String site, String image, String... items) {
        // Title, site and image go into the XML as given, so callers pass text with no markup
        // characters.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>" + title
                + "</title><link>" + site + "</link><description>" + title + " news</description>"
                + (image == null ? "" : "<image><url>" + image + "</url><title>" + title + "</title><link>" + site
                + "</link></image>")
                + String.join("", items) + "</channel></rss>";
    }

    /** An RSS item; a null date leaves pubDate out. */
    public static String rssItem(String title, String link, Date date) {
        // Formatted in the default time zone with its numeric offset, such as "+0000".
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        // The description carries escaped HTML, "<p>title text</p>" once unescaped.
        return "<item><title>" + title + "</title><link>" + link + "</link><description>&lt;p&gt;" + title
                + " text&lt;/p&gt;</description>" + (date == null ? "" : "<pubDate>" + rfc822.format(date) + "</pubDate>")
                + "</item>";
    }

    /** An Atom feed; entries come from {@link #atomEntry}. */
    public static String atom(String title, String site, String... entries) {
        // The feed's own updated date is the time the text is built.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>" + title
                + "</title><link href=\"" + site + "\"/><id>" + site + "</id><updated>" + iso(new Date())
                + "</updated>" + String.join("", entries) + "</feed>";
    }

    /** An Atom entry; a null published date gives an entry with only its updated date. */
    public static String atomEntry(String title, String link, Date published, Date updated) {
        return "<entry><title>" + title + "</title><link href=\"" + link + "\"/><id>" + link + "</id>"
                + (published == null ? "" : "<published>" + iso(published) + "</published>")
                + "<updated>" + iso(updated) + "</updated><content type=\"html\">&lt;p&gt;" + title
                + "&lt;/p&gt;</content></entry>";
    }

    private static String iso(Date date) {
        // ISO 8601 in UTC; the XXX pattern prints "Z" for a zero offset.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** A time some hours ago, on a whole second (feed dates carry no milliseconds). */
    public static Date hoursAgo(double hours) {
        // Example: 1.5 hours subtracts 5,400,000 ms, then the milliseconds are dropped. The date
        // then survives the round trip through either feed format, and equality checks hold.
        long t = System.currentTimeMillis() - (long) (hours * HOUR);
        return new Date(t - t % 1000);
    }
}
