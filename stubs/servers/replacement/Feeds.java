/*
 * Fetches a feed address over HTTP with ten-second connect and read timeouts and reads the RSS or
 * Atom it gets with Rome into a Feed of Items. Where an entry lacks a field it uses the
 * description for content, the updated date for the date and the link for the guid.
 */
package replacement;

import com.rometools.rome.feed.synd.SyndContent;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Part of the replacement servers (stubs/servers, not compiled into the app): fetches a feed's address, as a sync
 * service does for its users, and reads the RSS or Atom it gets with the served Rome library.
 */
public final class Feeds {
    private Feeds() {
    }

    /** One item of a fetched feed. */
    public static final class Item {
        public final String guid, title, link, content, author;
        public final long published;

        Item(String guid, String title, String link, String content, String author, long published) {
            this.guid = guid;
            this.title = title;
            this.link = link;
            this.content = content;
            this.author = author;
            this.published = published;
        }
    }

    /** A fetched feed: its address, title, site and items as the site serves them now. */
    public static final class Feed {
        public final String url, title, site;
        public final List<Item> items = new ArrayList<>();

        Feed(String url, String title, String site) {
            this.url = url;
            this.title = title;
            this.site = site;
        }
    }

    public static Feed fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        if (connection.getResponseCode() != 200) {
            throw new IOException(url + " answered " + connection.getResponseCode());
        }
        SyndFeed syndFeed;
        try (InputStream in = connection.getInputStream()) {
            syndFeed = new SyndFeedInput().build(new XmlReader(in));
        } catch (Exception e) {
            throw new IOException(url + " is no feed: " + e.getMessage(), e);
        }
        String site = syndFeed.getLink() != null ? syndFeed.getLink() : url;
        Feed feed = new Feed(url, syndFeed.getTitle() != null ? syndFeed.getTitle() : url, site);
        for (SyndEntry entry : syndFeed.getEntries()) {
            String content = null;
            if (!entry.getContents().isEmpty()) {
                content = ((SyndContent) entry.getContents().get(0)).getValue();
            } else if (entry.getDescription() != null) {
                content = entry.getDescription().getValue();
            }
            Date date = entry.getPublishedDate() != null ? entry.getPublishedDate() : entry.getUpdatedDate();
            String guid = entry.getUri() != null ? entry.getUri() : entry.getLink();
            feed.items.add(new Item(guid, entry.getTitle(), entry.getLink(), content == null ? "" : content,
                    entry.getAuthor(), date != null ? date.getTime() : System.currentTimeMillis()));
        }
        return feed;
    }
}
