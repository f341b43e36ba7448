/*
 * Serves a Google Reader style API over HTTP on the loopback address for one user, with
 * subscriptions, items, tags and tokens kept in memory. Each request goes from the root context to
 * handle. Sign-in and OAuth calls are answered there. Calls under reader/api/0 pass a token check
 * and then run in api under the server's lock. A subscription's feed is fetched through Feeds when
 * it is added, and every feed is fetched again on a stream request that has no continuation. Items
 * are matched to ones already kept by guid within their feed. The public synchronized methods read
 * and change the same state, as a user of the service's web site would.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Replacement server (stubs/servers, not compiled into the app) for the app's Google Reader style accounts, written
 * from the app's clients (api/Gr, api/bazqux, api/theoldreader, api/inoreader: the requests they send and the fields
 * their models read). One user with a password; state in memory, one account's data whichever of the four paths asks.
 * The same API answers under any path prefix: FreshRSS at {@code <address>/api/greader.php/}, BazQux, The Old Reader
 * and Inoreader at whatever {@code focus.bazqux.url}, {@code focus.theoldreader.url} and {@code focus.inoreader.url}
 * name on this server. Sign-in: accounts/ClientLogin, and for Inoreader OAuth (oauth2/auth, the browser step, sends
 * the browser straight on to the redirect URI with a code; oauth2/token gives access tokens that live the given number
 * of seconds, and renews them by refresh token).
 * Feeds are fetched with {@link Feeds} when added and again whenever a stream is asked for.
 */
public final class GReaderServer implements AutoCloseable {
    static final String READ = "user/-/state/com.google/read";
    static final String STARRED = "user/-/state/com.google/starred";
    static final String READING_LIST = "user/-/state/com.google/reading-list";
    static final String LABEL = "user/-/label/";

    static final class Sub {
        final String id, url, site;
        String title, sortid;
        final Set<String> labels = new LinkedHashSet<>();

        Sub(String url, String title, String site, String sortid) {
            this.id = "feed/" + url;
            this.url = url;
            this.title = title;
            this.site = site;
            this.sortid = sortid;
        }
    }

    static final class Item {
        final long id;
        final String feedId;
        final Feeds.Item item;
        final long crawled = System.currentTimeMillis();
        final Set<String> tags = new LinkedHashSet<>();

        Item(long id, String feedId, Feeds.Item item) {
            this.id = id;
            this.feedId = feedId;
            this.item = item;
        }
    }

    private final HttpServer server;
    private final String user, password;
    private final long tokenSeconds;
    private final Map<String, Sub> subs = new LinkedHashMap<>();
    private final Map<Long, Item> items = new LinkedHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet(), codes = ConcurrentHashMap.newKeySet(),
            refreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private long nextItem = 1, nextSort = 1;

    public GReaderServer(int port, String user, String password, long tokenSeconds) throws IOException {
        this.user = user;
        this.password = password;
        this.tokenSeconds = tokenSeconds;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                Http.send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GReaderServer s = new GReaderServer(Integer.parseInt(args[0]), args[1], args[2],
                args.length > 3 ? Long.parseLong(args[3]) : 3600);
        System.out.println("Google Reader API for " + args[1] + " on " + s.url("/") + " (FreshRSS: "
                + s.url("/") + ", BazQux: -Dfocus.bazqux.url=" + s.url("/bazqux/") + ", The Old Reader: "
                + "-Dfocus.theoldreader.url=" + s.url("/theoldreader/") + ", Inoreader: -Dfocus.inoreader.url="
                + s.url("/inoreader/") + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawPath();
        Map<String, List<String>> p = Http.params(ex);
        if (raw.contains("/accounts/ClientLogin")) {
            if (user.equals(Http.first(p, "Email")) && password.equals(Http.first(p, "Passwd"))) {
                String token = user + "/" + UUID.randomUUID();
                tokens.add(token);
                Http.send(ex, 200, "text/plain", "SID=" + token + "\nLSID=null\nAuth=" + token + "\n");
            } else {
                Http.send(ex, 401, "text/plain", "Error=BadAuthentication\n");
            }
        } else if (raw.endsWith("/oauth2/auth")) {
            // the browser step: the user is taken as signed in and sent on with a one-time code
            String code = UUID.randomUUID().toString();
            codes.add(code);
            String redirect = Http.first(p, "redirect_uri");
            ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                    + "&state=" + enc(Http.first(p, "state")));
            Http.send(ex, 302, "text/plain", "");
        } else if (raw.endsWith("/oauth2/token")) {
            String grant = Http.first(p, "grant_type");
            String refresh = Http.first(p, "refresh_token");
            // The client's id and secret and the redirect URI are never checked here. An OAuth
            // provider accepts only clients it knows, but this one accepts any client that brings
            // a code it issued or a refresh token it knows.
            boolean ok = "authorization_code".equals(grant) ? codes.remove(Http.first(p, "code"))
                    : "refresh_token".equals(grant) && refresh != null && refreshTokens.contains(refresh);
            if (!ok) {
                Http.json(ex, 400, Map.of("error", "invalid_grant"));
                return;
            }
            if (refresh == null) {
                refresh = UUID.randomUUID().toString();
                refreshTokens.add(refresh);
            }
            String access = UUID.randomUUID().toString();
            // Access tokens expire after the tokenSeconds given to the constructor, 3600 by
            // default from main. For example, with 60 a token fails authorized one minute after it
            // is issued, and the client must use its refresh token to get a new one.
            accessTokens.put(access, System.currentTimeMillis() + tokenSeconds * 1000);
            Http.json(ex, 200, Map.of("access_token", access, "token_type", "Bearer", "expires_in", tokenSeconds,
                    "refresh_token", refresh, "scope", "read write"));
        } else if (raw.contains("/reader/api/0/")) {
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                Http.send(ex, 401, "text/plain", "Unauthorized");
                return;
            }
            String path = raw.substring(raw.indexOf("/reader/api/0/") + "/reader/api/0/".length());
            synchronized (this) {
                api(ex, path, p);
            }
        } else {
            Http.send(ex, 404, "text/plain", "not found");
        }
    }

    private boolean authorized(String header) {
        if (header == null) {
            return false;
        }
        if (header.startsWith("GoogleLogin auth=")) {
            return tokens.contains(header.substring("GoogleLogin auth=".length()));
        }
        Long expires = header.startsWith("Bearer ") ? accessTokens.get(header.substring(7)) : null;
        return expires != null && expires > System.currentTimeMillis();
    }

    private void api(HttpExchange ex, String path, Map<String, List<String>> p) throws IOException {
        if (path.equals("user-info")) {
            Http.json(ex, 200, Map.of("userId", "1", "userName", user, "userProfileId", "1", "userEmail", user));
        } else if (path.equals("subscription/list")) {
            List<Object> list = new ArrayList<>();
            for (Sub s : subs.values()) {
                List<Object> categories = new ArrayList<>();
                for (String label : s.labels) {
                    categories.add(Map.of("id", label, "label", label.substring(LABEL.length())));
                }
                list.add(Map.of("id", s.id, "title", s.title, "url", s.url, "htmlUrl", s.site, "iconUrl", "",
                        "sortid", s.sortid, "categories", categories));
            }
            Http.json(ex, 200, Map.of("subscriptions", list));
        } else if (path.equals("subscription/quickadd")) {
            String url = Http.first(p, "quickadd");
            url = url.startsWith("feed/") ? url.substring(5) : url;
            Sub sub;
            try {
                sub = add(url);
            } catch (IOException e) {
                Http.json(ex, 400, Map.of("numResults", 0, "error", String.valueOf(e.getMessage())));
                return;
            }
            Http.json(ex, 200, Map.of("numResults", 1, "query", url, "streamId", sub.id, "streamName", sub.title));
        } else if (path.equals("subscription/edit")) {
            for (String id : p.getOrDefault("s", List.of())) {
                Sub s = subs.get(id);
                if ("subscribe".equals(Http.first(p, "ac")) && s == null) {
                    try {
                        s = add(id.startsWith("feed/") ? id.substring(5) : id);
                    } catch (IOException e) {
                        Http.send(ex, 400, "text/plain", String.valueOf(e.getMessage()));
                        return;
                    }
                }
                if (s == null) {
                    Http.send(ex, 404, "text/plain", "no subscription " + id);
                    return;
                }
                if ("unsubscribe".equals(Http.first(p, "ac"))) {
                    subs.remove(id);
                    items.values().removeIf(i -> i.feedId.equals(id));
                    continue;
                }
                if (Http.first(p, "t") != null) {
                    s.title = Http.first(p, "t");
                }
                s.labels.removeAll(p.getOrDefault("r", List.of()));
                for (String label : p.getOrDefault("a", List.of())) {
                    s.labels.add(label.startsWith(LABEL) ? label : LABEL + label);
                }
            }
            Http.send(ex, 200, "text/plain", "OK");
        } else if (path.equals("tag/list")) {
            List<Object> tags = new ArrayList<>();
            tags.add(Map.of("id", STARRED, "sortid", "00000000"));
            Set<String> folders = folders();
            for (String label : folders) {
                tags.add(Map.of("id", label, "type", "folder", "sortid", sortid(label)));
            }
            for (Item i : items.values()) {
                for (String tag : i.tags) {
                    if (tag.startsWith(LABEL) && !folders.contains(tag) && folders.add(tag)) {
                        tags.add(Map.of("id", tag, "type", "tag", "sortid", sortid(tag)));
                    }
                }
            }
            Http.json(ex, 200, Map.of("tags", tags));
        } else if (path.equals("rename-tag") || path.equals("disable-tag")) {
            String from = Http.first(p, "s");
            String to = Http.first(p, "dest");
            for (Sub s : subs.values()) {
                if (s.labels.remove(from) && to != null) {
                    s.labels.add(to);
                }
            }
            for (Item i : items.values()) {
                if (i.tags.remove(from) && to != null) {
                    i.tags.add(to);
                }
            }
            Http.send(ex, 200, "text/plain", "OK");
        } else if (path.equals("preference/stream/list")) {
            // the order of the folders and top-level feeds, then of each folder's feeds, as sortids in a row
            Map<String, Object> prefs = new LinkedHashMap<>();
            StringBuilder root = new StringBuilder();
            for (String label : folders()) {
                root.append(sortid(label));
                StringBuilder inFolder = new StringBuilder();
                for (Sub s : subs.values()) {
                    if (s.labels.contains(label)) {
                        inFolder.append(s.sortid);
                    }
                }
                prefs.put(label, List.of(Map.of("id", "subscription-ordering", "value", inFolder.toString())));
            }
            for (Sub s : subs.values()) {
                if (s.labels.isEmpty()) {
                    root.append(s.sortid);
                }
            }
            Map<String, Object> all = new LinkedHashMap<>();
            all.put("user/-/state/com.google/root",
                    List.of(Map.of("id", "subscription-ordering", "value", root.toString())));
            all.putAll(prefs);
            Http.json(ex, 200, Map.of("streamprefs", all));
        } else if (path.startsWith("stream/contents") || path.equals("stream/items/ids")) {
            String stream = path.startsWith("stream/contents/")
                    ? URLDecoder.decode(path.substring("stream/contents/".length()), StandardCharsets.UTF_8)
                    : Http.first(p, "s");
            String c = Http.first(p, "c");
            if (c == null) {
                // A real service polls feeds on its own schedule. Here the feeds are fetched only
                // when a first page is asked for, so new items appear when a client syncs, not in
                // between.
                refresh();
            }
            List<Item> found = stream(stream == null ? READING_LIST : stream, Http.first(p, "xt"), Http.first(p, "ot"));
            int from = c == null ? 0 : Integer.parseInt(c);
            int n = Http.first(p, "n") == null ? 20 : Integer.parseInt(Http.first(p, "n"));
            // The continuation is the plain offset of the next page. For example, with 45 items
            // and n=20, page one sends continuation 20, page two sends 40, and page three, from 40
            // to 45, sends none.
            List<Item> page = found.subList(Math.min(from, found.size()), Math.min(from + n, found.size()));
            Map<String, Object> answer = new LinkedHashMap<>();
            if (path.equals("stream/items/ids")) {
                List<Object> refs = new ArrayList<>();
                for (Item i : page) {
                    refs.add(Map.of("id", String.valueOf(i.id), "directStreamIds", List.of(i.feedId),
                            "timestampUsec", String.valueOf(i.crawled * 1000)));
                }
                answer.put("itemRefs", refs);
            } else {
                answer.put("id", stream == null ? READING_LIST : stream);
                answer.put("items", json(page));
            }
            if (from + n < found.size()) {
                answer.put("continuation", String.valueOf(from + n));
            }
            Http.json(ex, 200, answer);
        } else if (path.equals("stream/items/contents")) {
            List<Item> found = new ArrayList<>();
            for (String id : p.getOrDefault("i", List.of())) {
                Item i = items.get(itemId(id));
                if (i != null) {
                    found.add(i);
                }
            }
            Http.json(ex, 200, Map.of("items", json(found)));
        } else if (path.equals("edit-tag")) {
            for (String id : p.getOrDefault("i", List.of())) {
                Item i = items.get(itemId(id));
                if (i != null) {
                    i.tags.addAll(p.getOrDefault("a", List.of()));
                    i.tags.removeAll(p.getOrDefault("r", List.of()));
                }
            }
            Http.send(ex, 200, "text/plain", "OK");
        } else {
            Http.send(ex, 404, "text/plain", "no such call " + path);
        }
    }

    /** Subscribes to the feed at the address: the server fetches it and keeps its items. */
    private Sub add(String url) throws IOException {
        Sub sub = subs.get("feed/" + url);
        if (sub == null) {
            Feeds.Feed feed = Feeds.fetch(url);
            sub = new Sub(url, feed.title, feed.site, String.format("%08X", nextSort++));
            subs.put(sub.id, sub);
            keep(sub, feed);
        }
        return sub;
    }

    private void keep(Sub sub, Feeds.Feed feed) {
        outer:
        for (Feeds.Item fetched : feed.items) {
            for (Item known : items.values()) {
                if (known.feedId.equals(sub.id) && known.item.guid.equals(fetched.guid)) {
                    continue outer;
                }
            }
            long id = nextItem++;
            items.put(id, new Item(id, sub.id, fetched));
        }
    }

    /** Fetches every feed again; a site that does not answer keeps what the server has. */
    private void refresh() {
        for (Sub sub : subs.values()) {
            try {
                keep(sub, Feeds.fetch(sub.url));
            } catch (IOException e) {
                System.err.println("GReaderServer: " + e.getMessage());
            }
        }
    }

    /** A stream's items, newest first: everything, a state (starred, read), a label (folder or tag) or a feed. */
    private List<Item> stream(String stream, String exclude, String newerThan) {
        // The ot cutoff is in seconds and is compared with when this server first kept the item,
        // not with when the feed published it.
        long since = newerThan == null ? 0 : Long.parseLong(newerThan) * 1000;
        List<Item> found = new ArrayList<>();
        for (Item i : items.values()) {
            Set<String> categories = categories(i);
            if (categories.contains(stream) && (exclude == null || !categories.contains(exclude))
                    && i.crawled >= since) {
                found.add(i);
            }
        }
        found.sort((a, b) -> Long.compare(b.item.published, a.item.published));
        return found;
    }

    private Set<String> categories(Item i) {
        Set<String> categories = new LinkedHashSet<>();
        categories.add(READING_LIST);
        categories.add(i.feedId);
        Sub sub = subs.get(i.feedId);
        if (sub != null) {
            categories.addAll(sub.labels);
        }
        categories.addAll(i.tags);
        return categories;
    }

    private List<Object> json(List<Item> page) {
        List<Object> list = new ArrayList<>();
        for (Item i : page) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", String.format("tag:google.com,2005:reader/item/%016x", i.id));
            m.put("crawlTimeMsec", String.valueOf(i.crawled));
            m.put("timestampUsec", String.valueOf(i.crawled * 1000));
            m.put("categories", new ArrayList<>(categories(i)));
            m.put("title", i.item.title);
            m.put("published", i.item.published / 1000);
            m.put("updated", i.item.published / 1000);
            m.put("canonical", List.of(Map.of("href", i.item.link)));
            m.put("alternate", List.of(Map.of("href", i.item.link, "type", "text/html")));
            m.put("summary", Map.of("direction", "ltr", "content", i.item.content));
            m.put("author", i.item.author == null ? "" : i.item.author);
            Sub sub = subs.get(i.feedId);
            m.put("origin", Map.of("streamId", i.feedId, "title", sub == null ? "" : sub.title,
                    "htmlUrl", sub == null ? "" : sub.site));
            list.add(m);
        }
        return list;
    }

    /** An item id in its long form (tag:google.com,2005:reader/item/ and 16 hex digits) or its short decimal form. */
    private static long itemId(String id) {
        // The long form is read as unsigned hexadecimal, so a value such as 0000000000000010 gives
        // item 16, the same item as the short form 16.
        return id.startsWith("tag:") ? Long.parseUnsignedLong(id.substring(id.lastIndexOf('/') + 1), 16)
                : Long.parseLong(id);
    }

    private Set<String> folders() {
        Set<String> folders = new LinkedHashSet<>();
        for (Sub s : subs.values()) {
            folders.addAll(s.labels);
        }
        return folders;
    }

    private static String sortid(String label) {
        // Setting the top bit gives a label's sortid the form 8XXXXXXX to FXXXXXXX. Feed sortids
        // count up from 00000001, so the two cannot clash until more than 2^31 feeds have been
        // added. Two labels whose hashCodes match in the low 31 bits get the same sortid.
        return String.format("%08X", 0x80000000L | (label.hashCode() & 0x7fffffffL));
    }

    private static String enc(String s) {
        return s == null ? "" : java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** The titles of a stream's items (less those with the excluded tag), as the service's web site would list them. */
    public synchronized List<String> titles(String stream, String exclude) {
        refresh();
        List<String> titles = new ArrayList<>();
        for (Item i : stream(stream, exclude, null)) {
            titles.add(i.item.title);
        }
        Collections.sort(titles);
        return titles;
    }

    /** Does on the server what a user does on the service's web site: tags an entry (e.g. read) by its title. */
    public synchronized void tag(String title, String tag, boolean add) {
        for (Item i : items.values()) {
            if (i.item.title.equals(title)) {
                if (add) {
                    i.tags.add(tag);
                } else {
                    i.tags.remove(tag);
                }
            }
        }
    }

    /** Subscribes on the server, as the user would on the service's web site, into the folder if one is given. */
    public synchronized void subscribe(String url, String folder) throws IOException {
        Sub sub = add(url);
        if (folder != null) {
            sub.labels.add(LABEL + folder);
        }
    }

    public synchronized List<String> feeds() {
        List<String> titles = new ArrayList<>();
        for (Sub s : subs.values()) {
            List<String> labels = new ArrayList<>();
            for (String label : s.labels) {
                labels.add(label.substring(LABEL.length()));
            }
            titles.add(s.title + (labels.isEmpty() ? "" : " " + labels));
        }
        Collections.sort(titles);
        return titles;
    }
}
