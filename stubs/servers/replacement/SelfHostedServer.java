package replacement;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement server for the app's self-hosted sync accounts, written from the app's clients (api/ttrss, api/feedbin,
 * api/fever: the requests they send and the fields their models read), not from any server's code. One user's
 * account, in memory, under three paths of one address:
 * <ul>
 * <li>{@code /tt-rss/}: Tiny Tiny RSS, {@code POST api/} with a JSON body chosen by {@code op};</li>
 * <li>{@code /feedbin/}: Feedbin, {@code v2/...json} with Basic auth;</li>
 * <li>{@code /fever/}: Fever, {@code ?api} with {@code api_key} = md5 of "user:password".</li>
 * </ul>
 * The three read the same feeds, folders, entries and read/starred marks. The server fetches each feed
 * ({@link Feeds#fetch}) when it is subscribed and again when a client starts a sync, and keeps new items.
 * Start: {@code main(port, user, password, [folder=]feedUrl... label:Caption...)}; a Tiny Tiny RSS client puts
 * the labels on entries with {@code setArticleLabel}.
 */
public final class SelfHostedServer implements AutoCloseable {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'")
            .withZone(ZoneOffset.UTC);
    private static final Pattern FEEDBIN_ID = Pattern.compile("/feedbin/v2/(subscriptions|taggings|feeds)/(\\d+)(/update|/entries)?\\.json");

    private static final class Feed {
        int id, subscriptionId;
        String url, title, site;
        final Set<String> guids = new HashSet<>();
    }

    private static final class Entry {
        int id;
        Feed feed;
        Feeds.Item item;
        long created;
    }

    private static final class Tagging {
        int id, feedId;
        String name;
    }

    private final String user, password, basic, apiKey;
    private final HttpServer server;
    private final Map<Integer, Feed> feeds = new TreeMap<>();
    private final Map<Integer, Entry> entries = new TreeMap<>();
    private final List<Tagging> taggings = new ArrayList<>();
    private final Map<String, Integer> folderIds = new LinkedHashMap<>();
    private final Map<Integer, String> labels = new TreeMap<>();
    private final Map<Integer, Set<Integer>> labelled = new TreeMap<>();
    private final Set<Integer> unread = new HashSet<>(), starred = new HashSet<>();
    private final Set<String> sessions = new HashSet<>();
    private int nextFeed = 1, nextSubscription = 101, nextEntry = 1, nextFolder = 1, nextTagging = 1;

    public SelfHostedServer(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        this.basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.apiKey = md5(user + ":" + password);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tt-rss/", exchange -> answer(exchange, this::ttrss));
        server.createContext("/feedbin/", exchange -> answer(exchange, this::feedbin));
        server.createContext("/fever/", exchange -> answer(exchange, this::fever));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SelfHostedServer server = new SelfHostedServer(Integer.parseInt(args[0]), args[1], args[2]);
        for (String feed : Arrays.asList(args).subList(3, args.length)) {
            int eq = feed.indexOf('=');
            if (feed.startsWith("label:")) {
                server.label(feed.substring("label:".length()));
                continue;
            }
            server.subscribe(feed.substring(eq + 1), eq < 0 ? null : feed.substring(0, eq));
        }
        System.out.println("Tiny Tiny RSS at " + server.url("/tt-rss/") + ", Feedbin at " + server.url("/feedbin/")
                + ", Fever at " + server.url("/fever/") + " for " + args[1]);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        try {
            synchronized (this) {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            Http.send(exchange, 400, "text/plain", String.valueOf(e));
        }
    }

    // ---- what the user does on the server itself

    /** Subscribes to a feed (fetched now) in the folder, if one is given; returns the feed id, or -1 if it can't be fetched. */
    public synchronized int subscribe(String url, String folder) {
        for (Feed feed : feeds.values()) {
            if (feed.url.equals(url)) {
                return feed.id;
            }
        }
        Feed feed = new Feed();
        feed.url = url;
        if (!refresh(feed)) {
            return -1;
        }
        feed.id = nextFeed++;
        feed.subscriptionId = nextSubscription++;
        feeds.put(feed.id, feed);
        if (folder != null && !folder.isEmpty()) {
            tag(feed.id, folder);
        }
        return feed.id;
    }

    /** The id of the entry with this title. */
    public synchronized int entry(String title) {
        for (Entry entry : entries.values()) {
            if (title.equals(entry.item.title)) {
                return entry.id;
            }
        }
        throw new IllegalArgumentException("no entry " + title);
    }

    public synchronized void mark(int entryId, boolean isUnread, boolean isStarred) {
        set(unread, entryId, isUnread);
        set(starred, entryId, isStarred);
    }

    public synchronized boolean isUnread(int entryId) {
        return unread.contains(entryId);
    }

    public synchronized boolean isStarred(int entryId) {
        return starred.contains(entryId);
    }

    /** Forgets every Tiny Tiny RSS session, as a restart does. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** Puts a Tiny Tiny RSS label on the entries. */
    public synchronized void label(String caption, int... entryIds) {
        int id = -1000 - labels.size();
        labels.put(id, caption);
        Set<Integer> set = labelled.computeIfAbsent(id, k -> new HashSet<>());
        for (int entryId : entryIds) {
            set.add(entryId);
        }
    }

    /** The feed titles in each folder, and "" for those in none. */
    public synchronized Map<String, List<String>> folders() {
        Map<String, List<String>> folders = new TreeMap<>();
        for (Feed feed : feeds.values()) {
            List<String> names = folderNames(feed.id);
            for (String name : names.isEmpty() ? List.of("") : names) {
                folders.computeIfAbsent(name, k -> new ArrayList<>()).add(feed.title);
            }
        }
        return folders;
    }

    // ---- the account's state

    /** Fetches the feed and keeps its new items (unread); false if it can't be fetched. */
    private boolean refresh(Feed feed) {
        Feeds.Feed fetched;
        try {
            fetched = Feeds.fetch(feed.url);
        } catch (IOException e) {
            return false;
        }
        if (feed.title == null) {
            feed.title = fetched.title;
        }
        feed.site = fetched.site;
        List<Feeds.Item> items = new ArrayList<>(fetched.items);
        items.sort((a, b) -> Long.compare(a.published, b.published));
        for (Feeds.Item item : items) {
            if (feed.guids.add(item.guid)) {
                Entry entry = new Entry();
                entry.id = nextEntry++;
                entry.feed = feed;
                entry.item = item;
                entry.created = System.currentTimeMillis();
                entries.put(entry.id, entry);
                unread.add(entry.id);
            }
        }
        return true;
    }

    private void refreshAll() {
        for (Feed feed : feeds.values()) {
            refresh(feed);
        }
    }

    private void unsubscribe(Feed feed) {
        feeds.remove(feed.id);
        entries.values().removeIf(entry -> entry.feed == feed);
        taggings.removeIf(tagging -> tagging.feedId == feed.id);
    }

    private Feed feedBySubscription(int subscriptionId) {
        for (Feed feed : feeds.values()) {
            if (feed.subscriptionId == subscriptionId) {
                return feed;
            }
        }
        return null;
    }

    private Tagging tag(int feedId, String name) {
        for (Tagging tagging : taggings) {
            if (tagging.feedId == feedId && tagging.name.equals(name)) {
                return tagging;
            }
        }
        Tagging tagging = new Tagging();
        tagging.id = nextTagging++;
        tagging.feedId = feedId;
        tagging.name = name;
        taggings.add(tagging);
        folderIds.computeIfAbsent(name, k -> nextFolder++);
        return tagging;
    }

    private List<String> folderNames(int feedId) {
        List<String> names = new ArrayList<>();
        for (Tagging tagging : taggings) {
            if (tagging.feedId == feedId) {
                names.add(tagging.name);
            }
        }
        return names;
    }

    /** Folders that hold a feed, by id. */
    private Map<Integer, String> folderList() {
        Map<Integer, String> folders = new TreeMap<>();
        for (Tagging tagging : taggings) {
            folders.put(folderIds.get(tagging.name), tagging.name);
        }
        return folders;
    }

    private static void set(Set<Integer> set, int id, boolean on) {
        if (on) {
            set.add(id);
        } else {
            set.remove(id);
        }
    }

    private static List<Integer> ids(Iterable<?> values) {
        List<Integer> ids = new ArrayList<>();
        for (Object value : values) {
            String id = value instanceof JsonElement ? ((JsonElement) value).getAsString() : String.valueOf(value);
            if (!id.trim().isEmpty()) {
                ids.add(Integer.parseInt(id.trim()));
            }
        }
        return ids;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Tiny Tiny RSS: POST /tt-rss/api/ {op, sid, ...}

    private void ttrss(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(Http.body(exchange)).getAsJsonObject();
        String op = text(request, "op");
        Object content;
        if ("login".equals(op)) {
            if (!user.equals(text(request, "user")) || !password.equals(text(request, "password"))) {
                ttrssError(exchange, "LOGIN_ERROR");
                return;
            }
            String sid = UUID.randomUUID().toString();
            sessions.add(sid);
            content = Map.of("session_id", sid);
        } else if (!sessions.contains(text(request, "sid"))) {
            ttrssError(exchange, "NOT_LOGGED_IN");
            return;
        } else if ("getCategories".equals(op)) {
            refreshAll();
            List<Object> categories = new ArrayList<>();
            for (Map.Entry<Integer, String> folder : folderList().entrySet()) {
                categories.add(Map.of("id", folder.getKey(), "title", folder.getValue(), "order_id", folder.getKey()));
            }
            content = categories;
        } else if ("getFeeds".equals(op)) {
            List<Object> list = new ArrayList<>();
            for (Feed feed : feeds.values()) {
                List<String> names = folderNames(feed.id);
                list.add(Map.of("id", feed.id, "title", feed.title, "feed_url", feed.url, "site_url", feed.site,
                        "cat_id", names.isEmpty() ? 0 : folderIds.get(names.get(0)), "unread", count(feed, unread)));
            }
            content = list;
        } else if ("getHeadlines".equals(op)) {
            content = headlines(request);
        } else if ("getLabels".equals(op)) {
            List<Object> list = new ArrayList<>();
            labels.forEach((id, caption) -> list.add(Map.of("id", id, "caption", caption)));
            content = list;
        } else if ("updateArticle".equals(op)) {
            List<Integer> ids = ids(Arrays.asList(text(request, "article_ids").split(",")));
            // In Tiny Tiny RSS, field 0 is starred, 1 published, 2 unread and 3 the note. Here
            // every field other than 0 changes the unread mark, so a request to set published or
            // the note changes unread instead.
            Set<Integer> set = "0".equals(text(request, "field")) ? starred : unread;
            String mode = text(request, "mode");
            for (int id : ids) {
                set(set, id, "2".equals(mode) ? !set.contains(id) : "1".equals(mode));
            }
            content = Map.of("status", "OK", "updated", ids.size());
        } else if ("setArticleLabel".equals(op)) {
            List<Integer> ids = ids(Arrays.asList(text(request, "article_ids").split(",")));
            Set<Integer> set = labelled.get(Integer.parseInt(text(request, "label_id")));
            if (set == null) {
                ttrssError(exchange, "LABEL_NOT_FOUND");
                return;
            }
            boolean assign = Arrays.asList("true", "1").contains(text(request, "assign"));
            for (int id : ids) {
                set(set, id, assign);
            }
            content = Map.of("status", "OK", "updated", ids.size());
        } else if ("subscribeToFeed".equals(op)) {
            content = Map.of("status", Map.of("code", ttrssSubscribe(text(request, "feed_url"), text(request, "category_id"))));
        } else if ("unsubscribeFeed".equals(op)) {
            Feed feed = feeds.get(Integer.parseInt(text(request, "feed_id")));
            if (feed == null) {
                ttrssError(exchange, "FEED_NOT_FOUND");
                return;
            }
            unsubscribe(feed);
            content = Map.of("status", "OK");
        } else {
            ttrssError(exchange, "UNKNOWN_METHOD");
            return;
        }
        Http.json(exchange, 200, Map.of("seq", 0, "status", 0, "content", content));
    }

    /** 1: subscribed; 0: already there, moved to the category; 5: the feed can't be fetched. */
    private int ttrssSubscribe(String url, String categoryId) {
        String folder = null;
        for (Map.Entry<String, Integer> entry : folderIds.entrySet()) {
            if (String.valueOf(entry.getValue()).equals(categoryId)) {
                folder = entry.getKey();
            }
        }
        for (Feed feed : feeds.values()) {
            if (feed.url.equals(url)) {
                taggings.removeIf(tagging -> tagging.feedId == feed.id);
                if (folder != null) {
                    tag(feed.id, folder);
                }
                return 0;
            }
        }
        return subscribe(url, folder) < 0 ? 5 : 1;
    }

    private List<Object> headlines(JsonObject request) {
        int feedId = Integer.parseInt(text(request, "feed_id"));
        boolean unreadOnly = "unread".equals(text(request, "view_mode"));
        int sinceId = request.has("since_id") ? Integer.parseInt(text(request, "since_id")) : 0;
        int limit = request.has("limit") ? Math.min(200, Integer.parseInt(text(request, "limit"))) : 200;
        int skip = request.has("skip") ? Integer.parseInt(text(request, "skip")) : 0;
        boolean content = request.has("show_content") && request.get("show_content").getAsBoolean();
        List<Object> list = new ArrayList<>();
        for (Entry entry : entries.values()) {
            // Tiny Tiny RSS gives its special feeds negative ids as well: -4 is all articles, -3
            // fresh and -2 published. Here only -1 (starred) is special, and any lower id is
            // looked up among the labels alone, so those feeds give an empty list.
            boolean inFeed = feedId == -1 ? starred.contains(entry.id)
                    : feedId < -1 ? labelled.getOrDefault(feedId, Set.of()).contains(entry.id) : entry.feed.id == feedId;
            if (!inFeed || entry.id <= sinceId || unreadOnly && !unread.contains(entry.id) || skip-- > 0) {
                continue;
            }
            if (list.size() == limit) {
                break;
            }
            Map<String, Object> headline = new LinkedHashMap<>();
            headline.put("id", entry.id);
            headline.put("title", entry.item.title);
            headline.put("author", entry.item.author);
            headline.put("feed_id", entry.feed.id);
            headline.put("unread", unread.contains(entry.id));
            headline.put("link", entry.item.link);
            headline.put("updated", entry.item.published / 1000);
            if (content) {
                headline.put("content", entry.item.content);
            }
            list.add(headline);
        }
        return list;
    }

    private int count(Feed feed, Set<Integer> set) {
        int n = 0;
        for (int id : set) {
            Entry entry = entries.get(id);
            n += entry != null && entry.feed == feed ? 1 : 0;
        }
        return n;
    }

    private static void ttrssError(HttpExchange exchange, String error) throws IOException {
        Http.json(exchange, 200, Map.of("seq", 0, "status", 1, "content", Map.of("error", error)));
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    // ---- Feedbin: /feedbin/v2/*.json, Basic auth

    private void feedbin(HttpExchange exchange) throws IOException {
        if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            Http.send(exchange, 401, "text/plain", "");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, List<String>> query = Http.params(exchange);
        String body = "GET".equals(method) ? "" : Http.body(exchange);
        JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        Matcher id = FEEDBIN_ID.matcher(path);
        String name = path.substring("/feedbin/v2/".length());
        if (name.equals("authentication.json")) {
            Http.json(exchange, 200, Map.of());
        } else if (name.equals("subscriptions.json") && method.equals("GET")) {
            refreshAll();
            List<Object> list = new ArrayList<>();
            for (Feed feed : feeds.values()) {
                list.add(feedbinSubscription(feed));
            }
            Http.json(exchange, 200, list);
        } else if (name.equals("subscriptions.json")) {
            // Feedbin answers 302 when the feed is already subscribed and 300 when the page lists
            // several feeds. Here an existing URL gets 201 with that subscription, because
            // subscribe returns the existing id. Any fetch failure gets 404.
            int feedId = subscribe(text(json, "feed_url"), null);
            if (feedId < 0) {
                Http.send(exchange, 404, "text/plain", "");
            } else {
                Http.json(exchange, 201, feedbinSubscription(feeds.get(feedId)));
            }
        } else if (id.matches() && id.group(1).equals("subscriptions")) {
            Feed feed = feedBySubscription(Integer.parseInt(id.group(2)));
            if (feed == null) {
                Http.send(exchange, 404, "text/plain", "");
            } else if (method.equals("DELETE")) {
                unsubscribe(feed);
                Http.send(exchange, 204, "text/plain", "");
            } else {
                feed.title = text(json, "title");
                Http.json(exchange, 200, feedbinSubscription(feed));
            }
        } else if (name.equals("taggings.json") && method.equals("GET")) {
            Http.json(exchange, 200, feedbinTaggings());
        } else if (name.equals("taggings.json")) {
            Tagging tagging = tag(Integer.parseInt(text(json, "feed_id")), text(json, "name"));
            Http.json(exchange, 201, Map.of("id", tagging.id, "feed_id", tagging.feedId, "name", tagging.name));
        } else if (id.matches() && id.group(1).equals("taggings")) {
            taggings.removeIf(tagging -> tagging.id == Integer.parseInt(id.group(2)));
            Http.send(exchange, 204, "text/plain", "");
        } else if (name.equals("tags.json")) {
            String oldName = text(json, method.equals("DELETE") ? "name" : "old_name");
            for (Tagging tagging : new ArrayList<>(taggings)) {
                if (tagging.name.equals(oldName)) {
                    taggings.remove(tagging);
                    if (method.equals("POST")) {
                        tag(tagging.feedId, text(json, "new_name"));
                    }
                }
            }
            Http.json(exchange, 200, feedbinTaggings());
        } else if (name.equals("entries.json") || id.matches() && id.group(1).equals("feeds")) {
            Http.json(exchange, 200, feedbinEntries(query, id.matches() ? Integer.parseInt(id.group(2)) : 0));
        } else if (name.equals("unread_entries.json") && method.equals("GET")) {
            Http.json(exchange, 200, new ArrayList<>(new TreeSet<>(unread)));
        } else if (name.matches("(unread|starred)_entries(/delete)?\\.json")) {
            boolean isUnread = name.startsWith("unread");
            // Feedbin accepts at most 1,000 entry ids per request. No such limit is checked here,
            // so any number of ids is marked.
            for (int entryId : ids(json.getAsJsonArray(isUnread ? "unread_entries" : "starred_entries"))) {
                set(isUnread ? unread : starred, entryId, !name.contains("delete"));
            }
            Http.json(exchange, 200, List.of());
        } else {
            Http.send(exchange, 404, "text/plain", "");
        }
    }

    private static Map<String, Object> feedbinSubscription(Feed feed) {
        return Map.of("id", feed.subscriptionId, "feed_id", feed.id, "title", feed.title, "feed_url", feed.url,
                "site_url", feed.site);
    }

    private List<Object> feedbinTaggings() {
        List<Object> list = new ArrayList<>();
        for (Tagging tagging : taggings) {
            list.add(Map.of("id", tagging.id, "feed_id", tagging.feedId, "name", tagging.name));
        }
        return list;
    }

    /** entries.json and feeds/{id}/entries.json: read, starred, since, page, per_page. */
    private List<Object> feedbinEntries(Map<String, List<String>> query, int feedId) {
        String read = Http.first(query, "read"), since = Http.first(query, "since");
        boolean starredOnly = "true".equals(Http.first(query, "starred"));
        int perPage = Http.first(query, "per_page") == null ? 100 : Integer.parseInt(Http.first(query, "per_page"));
        int skip = Http.first(query, "page") == null ? 0 : (Integer.parseInt(Http.first(query, "page")) - 1) * perPage;
        long after = since == null ? Long.MIN_VALUE : Instant.parse(since).toEpochMilli();
        List<Object> list = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (feedId != 0 && entry.feed.id != feedId || starredOnly && !starred.contains(entry.id)
                    || read != null && unread.contains(entry.id) == "true".equals(read) || entry.created <= after
                    || skip-- > 0) {
                continue;
            }
            if (list.size() == perPage) {
                break;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", entry.id);
            item.put("feed_id", entry.feed.id);
            item.put("title", entry.item.title);
            item.put("author", entry.item.author);
            item.put("content", entry.item.content);
            item.put("url", entry.item.link);
            item.put("published", ISO.format(Instant.ofEpochMilli(entry.item.published)));
            item.put("created_at", ISO.format(Instant.ofEpochMilli(entry.created)));
            list.add(item);
        }
        return list;
    }

    // ---- Fever: /fever/?api&..., api_key in the form

    private void fever(HttpExchange exchange) throws IOException {
        Map<String, List<String>> params = Http.params(exchange);
        Map<String, Object> answer = new LinkedHashMap<>();
        // Fever puts last_refreshed_on_time in every authenticated answer; this one never sends
        // it.
        answer.put("api_version", 3);
        answer.put("auth", apiKey.equals(Http.first(params, "api_key")) ? 1 : 0);
        if (answer.get("auth").equals(0)) {
            Http.json(exchange, 200, answer);
            return;
        }
        if (params.containsKey("groups") || params.containsKey("feeds")) {
            List<Object> feedsGroups = new ArrayList<>();
            for (Map.Entry<Integer, String> folder : folderList().entrySet()) {
                List<String> ids = new ArrayList<>();
                for (Tagging tagging : taggings) {
                    if (tagging.name.equals(folder.getValue())) {
                        ids.add(String.valueOf(tagging.feedId));
                    }
                }
                feedsGroups.add(Map.of("group_id", folder.getKey(), "feed_ids", String.join(",", ids)));
            }
            answer.put("feeds_groups", feedsGroups);
        }
        if (params.containsKey("groups")) {
            refreshAll();
            List<Object> groups = new ArrayList<>();
            folderList().forEach((id, title) -> groups.add(Map.of("id", id, "title", title)));
            answer.put("groups", groups);
        }
        if (params.containsKey("feeds")) {
            List<Object> list = new ArrayList<>();
            for (Feed feed : feeds.values()) {
                list.add(Map.of("id", feed.id, "title", feed.title, "url", feed.url, "site_url", feed.site));
            }
            answer.put("feeds", list);
        }
        if (params.containsKey("unread_item_ids")) {
            answer.put("unread_item_ids", join(unread));
        }
        if (params.containsKey("saved_item_ids")) {
            answer.put("saved_item_ids", join(starred));
        }
        if (params.containsKey("items")) {
            List<Object> items = new ArrayList<>();
            // Fever without with_ids returns items chosen by since_id or max_id. Here with_ids is
            // required: without it, Http.first gives null, and split throws. The exception reaches
            // answer, which replies 400.
            for (int id : ids(Arrays.asList(Http.first(params, "with_ids").split(",")))) {
                Entry entry = entries.get(id);
                if (entry != null && items.size() < 50) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", entry.id);
                    item.put("feed_id", entry.feed.id);
                    item.put("title", entry.item.title);
                    item.put("author", entry.item.author);
                    item.put("html", entry.item.content);
                    item.put("url", entry.item.link);
                    item.put("created_on_time", entry.item.published / 1000);
                    items.add(item);
                }
            }
            answer.put("items", items);
        }
        // Fever can also mark a whole feed or group as read up to a before time (mark=feed or
        // mark=group). Here only mark=item is acted on, and any other mark value is ignored.
        if ("item".equals(Http.first(params, "mark"))) {
            int id = Integer.parseInt(Http.first(params, "id"));
            String as = Http.first(params, "as");
            set(as.endsWith("saved") ? starred : unread, id, as.equals("saved") || as.equals("unread"));
        }
        Http.json(exchange, 200, answer);
    }

    private String join(Set<Integer> ids) {
        List<String> list = new ArrayList<>();
        for (int id : new TreeSet<>(ids)) {
            if (entries.containsKey(id)) {
                list.add(String.valueOf(id));
            }
        }
        return String.join(",", list);
    }
}
