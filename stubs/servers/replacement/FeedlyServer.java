/*
 * Imitates the Feedly cloud API for one in-memory user on the loopback address. Feeds are fetched
 * by the server itself only at start, on subscribing, on search or when a stream is read. Search
 * covers only the feeds it already knows, and sign-in issues a code without any login page.
 */
package replacement;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A replacement for the Feedly cloud API, written from the app's callers (api/feedly: FeedlyApiService, the models
 * it reads, FeedlyProvider's authorization URL), not from any server's code. One user, in-memory state.
 * <p>
 * Sign-in: the authorize page (v3/auth/auth) stands in for the browser step and sends the browser on to the
 * redirect_uri with a code; v3/auth/token exchanges the code, or a refresh token, for an access token that lasts
 * the token lifetime. The server fetches each subscribed feed's address itself (RSS or Atom) when a stream is
 * read and keeps its items. v3/search/feeds (open to all, as the app searches for every account type) searches the titles, sites and addresses of the feeds it knows: those
 * it was started with and those subscribed. Another client of the same user tags entries with PUT v3/tags/{tag}.
 * <p>
 * Start: {@code FeedlyServer <port> [token lifetime in seconds] [feed URL ...]}
 */
public final class FeedlyServer implements AutoCloseable {

    private static final class Entry {
        final String id, feedId;
        final Feeds.Item item;
        final long crawled;
        boolean unread = true;
        final Set<String> tags = new LinkedHashSet<>();

        Entry(String id, String feedId, Feeds.Item item, long crawled) {
            this.id = id;
            this.feedId = feedId;
            this.item = item;
            this.crawled = crawled;
        }
    }

    private static final class Sub {
        String title;
        List<String> categories = new ArrayList<>();
    }

    private final HttpServer server;
    private final long tokenMillis;
    private final String user = "user/" + UUID.randomUUID();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Set<String> refreshTokens = new LinkedHashSet<>();
    /** Known feeds by address; null until fetched. */
    private final Map<String, Feeds.Feed> feeds = new LinkedHashMap<>();
    private final Map<String, Sub> subs = new LinkedHashMap<>();
    private final Map<String, String> categories = new LinkedHashMap<>();
    private final Map<String, String> tags = new LinkedHashMap<>();
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /** Read state changes: entry id to the time of its last change. */
    private final Map<String, Long> readChanges = new LinkedHashMap<>();
    /** Feeds marked read: feed id to {asOf, time of the marking}. */
    private final Map<String, long[]> feedMarkers = new LinkedHashMap<>();

    public FeedlyServer(int port, long tokenSeconds, List<String> knownFeeds) throws IOException {
        this.tokenMillis = tokenSeconds * 1000;
        for (String url : knownFeeds) {
            fetch(url);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        FeedlyServer server = new FeedlyServer(Integer.parseInt(args[0]),
                args.length > 1 ? Long.parseLong(args[1]) : 3600,
                args.length > 2 ? Arrays.asList(args).subList(2, args.length) : List.of());
        System.out.println("Feedly replacement listening on " + server.url() + " (set focus.feedly.url to it)");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Ends every access token's life now, as the lifetime does in time. */
    public synchronized void expireTokens() {
        tokens.replaceAll((token, end) -> 0L);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (this) {
                route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), Http.params(ex));
            }
        } catch (RuntimeException e) {
            error(ex, 400, String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, List<String>> params) throws IOException {
        if (path.equals("/v3/auth/auth")) {
            // No sign-in page is shown: any caller gets a code and is sent straight to
            // redirect_uri, which is not checked against registered addresses as Feedly does.
            String code = UUID.randomUUID().toString();
            String redirect = Http.first(params, "redirect_uri");
            codes.put(code, redirect);
            String state = Http.first(params, "state");
            ex.getResponseHeaders().set("Location", redirect + "?code=" + code
                    + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
            Http.send(ex, 302, "text/plain", "");
            return;
        }
        if (path.equals("/v3/auth/token")) {
            token(ex, params);
            return;
        }
        if (path.equals("/v3/search/feeds")) {
            search(ex, Http.first(params, "query"), Integer.parseInt(Http.first(params, "count")));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Long end = auth == null || !auth.startsWith("OAuth ") ? null : tokens.get(auth.substring(6));
        if (end == null || end < System.currentTimeMillis()) {
            error(ex, 401, end == null ? "unauthorized" : "token expired");
            return;
        }
        String[] parts = path.split("/", 4);
        String resource = parts.length > 2 ? parts[2] : "";
        String id = parts.length > 3 ? parts[3] : null;
        JsonObject body = method.equals("POST") || method.equals("PUT") ? JsonParser.parseString(Http.body(ex)).getAsJsonObject() : null;
        switch (method + " " + resource) {
            case "GET profile":
                // The email is a fixed value, the same for every run.
                Http.json(ex, 200, Map.of("id", user.substring(5), "email", "reader@127.0.0.1"));
                return;
            case "GET subscriptions":
                Http.json(ex, 200, subscriptions());
                return;
            case "POST subscriptions":
                subscribe(body);
                break;
            case "DELETE subscriptions":
                subs.remove(id);
                break;
            case "GET categories":
                Http.json(ex, 200, labelled(categories));
                return;
            case "POST categories":
                categories.put(id, body.get("label").getAsString());
                break;
            case "DELETE categories":
                categories.remove(id);
                subs.values().forEach(sub -> sub.categories.remove(id));
                break;
            case "GET tags":
                List<Map<String, String>> list = labelled(tags);
                list.add(0, Map.of("id", user + "/tag/global.saved"));
                Http.json(ex, 200, list);
                return;
            case "PUT tags":
                tags.put(id, id.substring(id.lastIndexOf('/') + 1));
                body.getAsJsonArray("entryIds").forEach(e -> entries.get(e.getAsString()).tags.add(id));
                break;
            case "GET streams":
                stream(ex, params);
                return;
            case "GET markers":
                reads(ex, params);
                return;
            case "POST markers":
                mark(body);
                break;
            default:
                error(ex, 404, "no " + method + " " + path);
                return;
        }
        Http.send(ex, 200, "application/json", "");
    }

    private void token(HttpExchange ex, Map<String, List<String>> params) throws IOException {
        String grant = Http.first(params, "grant_type");
        String refresh = Http.first(params, "refresh_token");
        if ("authorization_code".equals(grant)) {
            String redirect = codes.remove(Http.first(params, "code"));
            if (redirect == null || !redirect.equals(Http.first(params, "redirect_uri"))) {
                error(ex, 400, "invalid code");
                return;
            }
            refresh = UUID.randomUUID().toString();
            refreshTokens.add(refresh);
        } else if (!"refresh_token".equals(grant) || !refreshTokens.contains(refresh)) {
            error(ex, 401, "invalid refresh token");
            return;
        }
        String access = UUID.randomUUID().toString();
        tokens.put(access, System.currentTimeMillis() + tokenMillis);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", user.substring(5));
        answer.put("access_token", access);
        // The answer has no expires_in or token_type, which Feedly's token answer carries.
        if ("authorization_code".equals(grant)) {
            answer.put("refresh_token", refresh);
        }
        Http.json(ex, 200, answer);
    }

    private List<Map<String, Object>> subscriptions() {
        List<Map<String, Object>> list = new ArrayList<>();
        subs.forEach((id, sub) -> {
            Feeds.Feed feed = feeds.get(id.substring(5));
            List<Map<String, String>> cats = new ArrayList<>();
            for (String category : sub.categories) {
                cats.add(Map.of("id", category, "label", categories.get(category)));
            }
            list.add(Map.of("id", id, "title", sub.title, "website", feed == null ? "" : feed.site, "categories", cats));
        });
        return list;
    }

    private List<Map<String, String>> labelled(Map<String, String> labels) {
        List<Map<String, String>> list = new ArrayList<>();
        labels.forEach((id, label) -> list.add(Map.of("id", id, "label", label)));
        return list;
    }

    /** Adds a feed (fetching it) or updates its title and categories; a category named only by its id gets its id's last part as label. */
    private void subscribe(JsonObject body) {
        String id = body.get("id").getAsString();
        Sub sub = subs.get(id);
        if (sub == null) {
            Feeds.Feed feed = fetch(id.substring(id.indexOf("http")));
            if (feed == null) {
                throw new IllegalArgumentException("cannot fetch " + id);
            }
            sub = new Sub();
            sub.title = feed.title;
            subs.put("feed/" + feed.url, sub);
        }
        if (body.has("title") && !body.get("title").isJsonNull()) {
            sub.title = body.get("title").getAsString();
        }
        if (body.has("categories")) {
            sub.categories.clear();
            for (com.google.gson.JsonElement element : body.getAsJsonArray("categories")) {
                JsonObject category = element.getAsJsonObject();
                String categoryId = category.get("id").getAsString();
                if (categoryId.contains("/category/global.")) {
                    continue;
                }
                String label = category.has("label") ? category.get("label").getAsString() : categories.get(categoryId);
                categories.put(categoryId, label != null ? label : categoryId.substring(categoryId.lastIndexOf('/') + 1));
                sub.categories.add(categoryId);
            }
        }
    }

    /** Fetches the feed and keeps its items; a failed fetch leaves what was known (null when nothing). */
    private Feeds.Feed fetch(String url) {
        try {
            Feeds.Feed feed = Feeds.fetch(url);
            feeds.put(url, feed);
            for (Feeds.Item item : feed.items) {
                String key = "feed/" + url + "#" + item.guid;
                if (entries.values().stream().noneMatch(e -> (e.feedId + "#" + e.item.guid).equals(key))) {
                    String id = Integer.toHexString(entries.size() + 1) + "_" + Integer.toHexString(key.hashCode());
                    entries.put(id, new Entry(id, "feed/" + url, item, System.currentTimeMillis()));
                }
            }
        } catch (IOException e) {
            System.err.println("fetch " + url + ": " + e.getMessage());
            feeds.putIfAbsent(url, null);
        }
        return feeds.get(url);
    }

    private void stream(HttpExchange ex, Map<String, List<String>> params) throws IOException {
        String streamId = Http.first(params, "streamId");
        String continuation = Http.first(params, "continuation");
        boolean unreadOnly = "true".equals(Http.first(params, "unreadOnly"));
        long newerThan = params.containsKey("newerThan") ? Long.parseLong(Http.first(params, "newerThan")) : 0;
        int count = params.containsKey("count") ? Integer.parseInt(Http.first(params, "count")) : 20;
        // Feeds are fetched only when a feed or category stream is first read, not crawled in the
        // background as Feedly does. Tag streams and continuation pages therefore show only what
        // earlier reads brought in.
        if (continuation == null && !streamId.contains("/tag/")) {
            for (String feedId : new ArrayList<>(subs.keySet())) {
                fetch(feedId.substring(5));
            }
        }
        List<Entry> selected = new ArrayList<>();
        for (Entry entry : entries.values()) {
            Sub sub = subs.get(entry.feedId);
            boolean in;
            if (streamId.endsWith("/tag/global.saved") || streamId.contains("/tag/")) {
                in = entry.tags.contains(streamId.endsWith("/tag/global.saved") ? user + "/tag/global.saved" : streamId);
            } else if (streamId.endsWith("/category/global.all")) {
                in = sub != null;
            } else if (streamId.contains("/category/")) {
                in = sub != null && sub.categories.contains(streamId);
            } else {
                in = entry.feedId.equals(streamId);
            }
            if (in && (!unreadOnly || entry.unread) && entry.crawled > newerThan) {
                selected.add(entry);
            }
        }
        selected.sort((a, b) -> Long.compare(b.item.published, a.item.published));
        int from = continuation == null ? 0 : Integer.parseInt(continuation);
        int to = Math.min(selected.size(), from + count);
        List<Map<String, Object>> items = new ArrayList<>();
        for (Entry entry : selected.subList(from, to)) {
            items.add(json(entry));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", streamId);
        answer.put("items", items);
        if (to < selected.size()) {
            answer.put("continuation", String.valueOf(to));
        }
        Http.json(ex, 200, answer);
    }

    private Map<String, Object> json(Entry entry) {
        Feeds.Item item = entry.item;
        Sub sub = subs.get(entry.feedId);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", entry.id);
        json.put("title", item.title);
        json.put("author", item.author);
        json.put("unread", entry.unread);
        json.put("content", Map.of("content", item.content));
        json.put("published", item.published);
        json.put("origin", Map.of("streamId", entry.feedId, "title", sub != null ? sub.title : entry.feedId));
        if (item.link != null) {
            json.put("alternate", List.of(Map.of("href", item.link)));
        }
        return json;
    }

    private void reads(HttpExchange ex, Map<String, List<String>> params) throws IOException {
        long newerThan = params.containsKey("newerThan") ? Long.parseLong(Http.first(params, "newerThan")) : 0;
        List<String> read = new ArrayList<>(), unread = new ArrayList<>();
        readChanges.forEach((id, time) -> {
            if (time > newerThan) {
                (entries.get(id).unread ? unread : read).add(id);
            }
        });
        List<Map<String, Object>> feedList = new ArrayList<>();
        feedMarkers.forEach((id, marker) -> {
            if (marker[1] > newerThan) {
                feedList.add(Map.of("id", id, "asOf", marker[0]));
            }
        });
        Http.json(ex, 200, Map.of("entries", read, "unread", unread, "feeds", feedList));
    }

    /** markAsRead, keepUnread, markAsSaved, markAsUnsaved for entries; markAsRead (up to asOf) for feeds and categories. */
    private void mark(JsonObject body) {
        String action = body.get("action").getAsString();
        String type = body.get("type").getAsString();
        long now = System.currentTimeMillis();
        if (type.equals("entries")) {
            for (com.google.gson.JsonElement element : body.getAsJsonArray("entryIds")) {
                Entry entry = entries.get(element.getAsString());
                if (entry == null) {
                    continue;
                }
                if (action.equals("markAsSaved") || action.equals("markAsUnsaved")) {
                    if (action.equals("markAsSaved")) {
                        entry.tags.add(user + "/tag/global.saved");
                    } else {
                        entry.tags.remove(user + "/tag/global.saved");
                    }
                } else {
                    entry.unread = action.equals("keepUnread");
                    readChanges.put(entry.id, now);
                }
            }
            return;
        }
        long asOf = body.has("asOf") ? body.get("asOf").getAsLong() : now;
        Set<String> feedIds = new LinkedHashSet<>();
        for (com.google.gson.JsonElement element : body.getAsJsonArray(type.equals("feeds") ? "feedIds" : "categoryIds")) {
            String id = element.getAsString();
            subs.forEach((feedId, sub) -> {
                if (feedId.equals(id) || sub.categories.contains(id)) {
                    feedIds.add(feedId);
                }
            });
        }
        for (String feedId : feedIds) {
            feedMarkers.put(feedId, new long[]{asOf, now});
            for (Entry entry : entries.values()) {
                if (entry.feedId.equals(feedId) && entry.item.published <= asOf) {
                    entry.unread = false;
                }
            }
        }
    }

    private void search(HttpExchange ex, String query, int count) throws IOException {
        // Only feeds given at start or subscribed are searched, by plain substring match on
        // address, title and site, whereas Feedly searches its whole catalogue.
        for (String feedId : subs.keySet()) {
            feeds.putIfAbsent(feedId.substring(5), null);
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (String url : new ArrayList<>(feeds.keySet())) {
            Feeds.Feed feed = feeds.get(url) != null ? feeds.get(url) : fetch(url);
            String text = (url + " " + (feed == null ? "" : feed.title + " " + feed.site)).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : query.toLowerCase(Locale.ROOT).split("\\s+")) {
                all &= text.contains(word);
            }
            if (all && feed != null && results.size() < count) {
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("feedId", "feed/" + url);
                result.put("title", feed.title);
                result.put("website", feed.site);
                // This counts only this one user, so it is 0 or 1, where Feedly gives its total
                // subscriber count.
                result.put("subscribers", subs.containsKey("feed/" + url) ? 1 : 0);
                feed.items.stream().mapToLong(item -> item.published).max()
                        .ifPresent(last -> result.put("lastUpdated", last));
                results.add(result);
            }
        }
        Http.json(ex, 200, Map.of("results", results));
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        Http.json(ex, status, Map.of("errorCode", status, "errorMessage", message));
    }
}
