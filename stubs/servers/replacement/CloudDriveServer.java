/*
 * Answers Dropbox, Google Drive and OneDrive file calls from in-memory lists on the loopback
 * address, with far fewer checks than those services. The Dropbox sign-in hands out a code at once
 * without asking anyone. Google and OneDrive bearer tokens are taken as account names without any
 * check. Only the calls and fields used here are served.
 */
package replacement;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Replacement for the three file APIs that the backup screen calls, written from the app's callers
 * (backup/dropbox/DropboxBackup with the Dropbox SDK, backup/drive/GoogleDriveBackup with the Drive client,
 * backup/onedrive/OneDriveBackup): in-memory files kept per account, only the endpoints and fields the app uses.
 * <ul>
 * <li>Dropbox: GET /oauth2/authorize signs in the server's user (as a browser already signed in would) and sends
 * the browser on to the redirect_uri with a code; POST /oauth2/token trades the code (PKCE: the verifier must
 * match the challenge) or a refresh token for an access token; /2/files/upload, /2/files/list_folder(/continue),
 * /2/files/download work in the user's app folder.</li>
 * <li>Google Drive: multipart upload (POST /upload/drive/v3/files), list (GET /drive/v3/files?spaces=appDataFolder),
 * download (GET /drive/v3/files/{id}?alt=media).</li>
 * <li>OneDrive (Microsoft Graph): PUT and GET /v1.0/me/drive/special/approot:/{name}:/content,
 * GET /v1.0/me/drive/special/approot/children.</li>
 * </ul>
 * Google and Microsoft tokens come from the sign-in stand-ins, which this server cannot check: each bearer token
 * names its own account there. Dropbox tokens are the ones this server gave out.
 *
 * Start: CloudDriveServer &lt;port&gt; [dropbox user]; the app finds it through -Dfocus.dropbox.url=http://127.0.0.1:&lt;port&gt;
 * -Dfocus.dropbox.appkey=&lt;any key&gt; -Dfocus.googledrive.url=http://127.0.0.1:&lt;port&gt;/
 * -Dfocus.onedrive.url=http://127.0.0.1:&lt;port&gt;/v1.0
 */
public final class CloudDriveServer implements AutoCloseable {
    private static final int PAGE = 25;
    private static final String APPROOT = "/v1.0/me/drive/special/approot";

    /** One stored file. */
    private static final class Item {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final String name, parent;
        final byte[] data;
        final long modified = System.currentTimeMillis();

        Item(String name, String parent, byte[] data) {
            this.name = name;
            this.parent = parent;
            this.data = data;
        }
    }

    private final HttpServer server;
    private final String dropboxUser;
    /** account → its files in upload order */
    private final Map<String, List<Item>> files = new HashMap<>();
    /** authorization code → [client_id, redirect_uri, code_challenge] */
    private final Map<String, String[]> codes = new HashMap<>();
    /** access and refresh tokens given out → Dropbox account */
    private final Map<String, String> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();

    public CloudDriveServer(int port, String dropboxUser) throws IOException {
        this.dropboxUser = dropboxUser;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/oauth2/authorize", this::authorize);
        server.createContext("/oauth2/token", this::token);
        server.createContext("/2/files/", this::dropboxFiles);
        server.createContext("/upload/drive/v3/files", this::driveUpload);
        server.createContext("/drive/v3/files", this::driveFiles);
        server.createContext(APPROOT, this::oneDrive);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CloudDriveServer server = new CloudDriveServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "user");
        System.out.println("Dropbox, Google Drive and OneDrive file APIs listening on " + server.url());
    }

    /** The names of an account's files (for the Dropbox user: "dropbox:" + user; else "google:" or "onedrive:" + token). */
    public synchronized List<String> names(String account) {
        List<String> names = new ArrayList<>();
        for (Item item : files.getOrDefault(account, List.of())) {
            names.add(item.name);
        }
        return names;
    }

    private synchronized List<Item> of(String account) {
        return files.computeIfAbsent(account, k -> new ArrayList<>());
    }

    private synchronized Item find(String account, String parent, String name) {
        for (Item item : of(account)) {
            if (item.parent.equals(parent) && item.name.equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }

    /** Stores data under the name, replacing a file of that name in the same folder. */
    private synchronized Item put(String account, String parent, String name, byte[] data) {
        of(account).remove(find(account, parent, name));
        Item item = new Item(name, parent, data);
        of(account).add(item);
        return item;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static void bytes(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    // Dropbox

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, List<String>> params = Http.params(exchange);
        String redirect = Http.first(params, "redirect_uri");
        String clientId = Http.first(params, "client_id");
        if (redirect == null || clientId == null || !"code".equals(Http.first(params, "response_type"))) {
            Http.send(exchange, 400, "text/plain", "client_id, response_type=code and redirect_uri are needed");
            return;
        }
        // Unlike Dropbox, any client_id is accepted and no sign-in or consent page is shown. The
        // browser goes straight back to redirect_uri with a fresh code.
        String code = UUID.randomUUID().toString();
        synchronized (this) {
            codes.put(code, new String[]{clientId, redirect, Http.first(params, "code_challenge")});
        }
        String state = Http.first(params, "state");
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
        Http.send(exchange, 302, "text/plain", "");
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, List<String>> params = Http.params(exchange);
        String grant = Http.first(params, "grant_type");
        synchronized (this) {
            String refresh = null;
            String account;
            if ("authorization_code".equals(grant)) {
                String[] code = codes.remove(String.valueOf(Http.first(params, "code")));
                String redirect = Http.first(params, "redirect_uri");
                // code_challenge_method is ignored and the challenge is always checked as S256,
                // where Dropbox also allows plain. When no challenge was stored, neither a
                // verifier nor a client secret is asked for.
                if (code == null || !code[0].equals(Http.first(params, "client_id"))
                        || (redirect != null && !redirect.equals(code[1]))
                        || (code[2] != null && !code[2].equals(challenge(Http.first(params, "code_verifier"))))) {
                    Http.json(exchange, 400, Map.of("error", "invalid_grant", "error_description", "code does not match"));
                    return;
                }
                account = "dropbox:" + dropboxUser;
                refresh = UUID.randomUUID().toString();
                refreshTokens.put(refresh, account);
            } else if ("refresh_token".equals(grant) && refreshTokens.containsKey(Http.first(params, "refresh_token"))) {
                account = refreshTokens.get(Http.first(params, "refresh_token"));
            } else {
                Http.json(exchange, 400, Map.of("error", "invalid_grant", "error_description", "unknown grant"));
                return;
            }
            String access = UUID.randomUUID().toString();
            accessTokens.put(access, account);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("access_token", access);
            answer.put("token_type", "bearer");
            // expires_in says four hours, but tokens given out here never expire and are kept
            // until the server stops, whereas Dropbox rejects an expired token.
            answer.put("expires_in", 14400);
            if (refresh != null) {
                answer.put("refresh_token", refresh);
                answer.put("account_id", "dbid:" + dropboxUser);
                answer.put("uid", dropboxUser);
            }
            Http.json(exchange, 200, answer);
        }
    }

    private static String challenge(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> dropboxMetadata(Item item) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put(".tag", "file");
        metadata.put("name", item.name);
        metadata.put("id", "id:" + item.id);
        metadata.put("client_modified", time(item.modified));
        metadata.put("server_modified", time(item.modified));
        metadata.put("rev", item.id.substring(0, 16));
        metadata.put("size", item.data.length);
        metadata.put("path_lower", "/" + item.name.toLowerCase(Locale.ROOT));
        metadata.put("path_display", "/" + item.name);
        return metadata;
    }

    private static Map<String, Object> dropboxError(String summary, String tag) {
        return Map.of("error_summary", summary, "error", Map.of(".tag", tag));
    }

    private void dropboxFiles(HttpExchange exchange) throws IOException {
        String account;
        synchronized (this) {
            account = accessTokens.get(String.valueOf(bearer(exchange)));
        }
        if (account == null) {
            Http.json(exchange, 401, dropboxError("invalid_access_token/", "invalid_access_token"));
            return;
        }
        String call = exchange.getRequestURI().getPath().substring("/2/files/".length());
        String argHeader = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        JsonObject arg = argHeader != null ? JsonParser.parseString(argHeader).getAsJsonObject()
                : JsonParser.parseString(Http.body(exchange)).getAsJsonObject();
        switch (call) {
            case "upload": {
                // The mode argument is ignored and a file of the same name is always replaced. The
                // folder part of path is dropped, so every upload lands in one flat folder,
                // whereas Dropbox keeps folders and honours mode.
                String path = arg.get("path").getAsString();
                byte[] data = exchange.getRequestBody().readAllBytes();
                Http.json(exchange, 200, dropboxMetadata(put(account, "", path.substring(path.lastIndexOf('/') + 1), data)));
                return;
            }
            // The path and recursive arguments are ignored and the whole account is listed, unlike
            // Dropbox, which lists only the given folder.
            case "list_folder":
            case "list_folder/continue": {
                // the app lists its app folder's root; a cursor is the offset of the next page
                int from = call.equals("list_folder") ? 0 : Integer.parseInt(arg.get("cursor").getAsString());
                List<Object> entries = new ArrayList<>();
                List<Item> items;
                synchronized (this) {
                    items = new ArrayList<>(of(account));
                }
                for (int i = from; i < Math.min(items.size(), from + PAGE); i++) {
                    entries.add(dropboxMetadata(items.get(i)));
                }
                int next = Math.min(items.size(), from + PAGE);
                Http.json(exchange, 200, Map.of("entries", entries, "cursor", String.valueOf(next), "has_more", next < items.size()));
                return;
            }
            case "download": {
                String path = arg.get("path").getAsString();
                Item item = find(account, "", path.substring(path.lastIndexOf('/') + 1));
                if (item == null) {
                    Http.json(exchange, 409, Map.of("error_summary", "path/not_found/",
                            "error", Map.of(".tag", "path", "path", Map.of(".tag", "not_found"))));
                    return;
                }
                exchange.getResponseHeaders().set("Dropbox-API-Result", Http.GSON.toJson(dropboxMetadata(item)));
                bytes(exchange, 200, item.data);
                return;
            }
            default:
                Http.send(exchange, 404, "text/plain", "no such call " + call);
        }
    }

    // Google Drive

    private static Map<String, Object> driveFile(Item item) {
        return Map.of("id", item.id, "name", item.name, "modifiedTime", time(item.modified), "size", String.valueOf(item.data.length));
    }

    private void driveUpload(HttpExchange exchange) throws IOException {
        String token = bearer(exchange);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        // Only uploadType=multipart is taken, where Drive also accepts media and resumable
        // uploads.
        if (token == null || at < 0 || !"multipart".equals(Http.first(Http.params(exchange), "uploadType"))) {
            Http.json(exchange, 400, Map.of("error", Map.of("code", 400, "message", "a multipart upload with a token is needed")));
            return;
        }
        // the parts: metadata JSON, then the content; bytes kept one to one as ISO-8859-1 characters
        String boundary = "--" + type.substring(at + 9).replace("\"", "");
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        String[] parts = body.split(java.util.regex.Pattern.quote(boundary));
        String metadata = parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4).trim();
        String content = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4);
        content = content.substring(0, content.length() - 2);
        JsonObject file = JsonParser.parseString(new String(metadata.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).getAsJsonObject();
        String parent = file.has("parents") ? file.getAsJsonArray("parents").get(0).getAsString() : "root";
        Item item = new Item(file.get("name").getAsString(), parent, content.getBytes(StandardCharsets.ISO_8859_1));
        synchronized (this) {
            of("google:" + token).add(item);
        }
        Http.json(exchange, 200, driveFile(item));
    }

    private void driveFiles(HttpExchange exchange) throws IOException {
        String token = bearer(exchange);
        if (token == null) {
            Http.json(exchange, 401, Map.of("error", Map.of("code", 401, "message", "no token")));
            return;
        }
        String account = "google:" + token;
        Map<String, List<String>> params = Http.params(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/drive/v3/files")) {
            // The q filter and pageToken are ignored and no nextPageToken is given, whereas Drive
            // applies q and pages its results.
            String space = Http.first(params, "spaces");
            List<Item> items = new ArrayList<>();
            synchronized (this) {
                for (Item item : of(account)) {
                    if (space == null ? !item.parent.equals("appDataFolder") : item.parent.equals(space)) {
                        items.add(item);
                    }
                }
            }
            if ("modifiedTime desc".equals(Http.first(params, "orderBy"))) {
                items.sort((a, b) -> Long.compare(b.modified, a.modified));
            }
            String size = Http.first(params, "pageSize");
            List<Object> answer = new ArrayList<>();
            for (Item item : items.subList(0, size == null ? items.size() : Math.min(items.size(), Integer.parseInt(size)))) {
                answer.add(driveFile(item));
            }
            Http.json(exchange, 200, Map.of("files", answer));
            return;
        }
        String id = path.substring("/drive/v3/files/".length());
        Item found = null;
        synchronized (this) {
            for (Item item : of(account)) {
                if (item.id.equals(id)) {
                    found = item;
                }
            }
        }
        if (found == null) {
            Http.json(exchange, 404, Map.of("error", Map.of("code", 404, "message", "File not found: " + id)));
        } else if (!"media".equals(Http.first(params, "alt"))) {
            Http.json(exchange, 200, driveFile(found));
        } else {
            // the Drive client asks for the media in ranges ("bytes=first-last")
            String range = exchange.getRequestHeaders().getFirst("Range");
            byte[] data = found.data;
            if (range == null || data.length == 0) {
                bytes(exchange, 200, data);
                return;
            }
            String[] bounds = range.substring(range.indexOf('=') + 1).split("-");
            int first = Integer.parseInt(bounds[0]);
            int last = bounds.length > 1 ? Math.min(data.length - 1, Integer.parseInt(bounds[1])) : data.length - 1;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + data.length);
            bytes(exchange, 206, java.util.Arrays.copyOfRange(data, first, last + 1));
        }
    }

    // OneDrive

    private static Map<String, Object> driveItem(Item item) {
        return Map.of("id", item.id, "name", item.name, "size", item.data.length,
                "lastModifiedDateTime", time(item.modified), "file", Map.of());
    }

    private void oneDrive(HttpExchange exchange) throws IOException {
        String token = bearer(exchange);
        if (token == null) {
            Http.json(exchange, 401, Map.of("error", Map.of("code", "InvalidAuthenticationToken", "message", "no token")));
            return;
        }
        String account = "onedrive:" + token;
        String rest = exchange.getRequestURI().getRawPath().substring(APPROOT.length());
        String method = exchange.getRequestMethod();
        if (rest.equals("/children") && method.equals("GET")) {
            // All children come back in one answer with no @odata.nextLink, where Graph pages long
            // lists.
            List<Object> value = new ArrayList<>();
            synchronized (this) {
                for (Item item : of(account)) {
                    value.add(driveItem(item));
                }
            }
            Http.json(exchange, 200, Map.of("value", value));
        } else if (rest.startsWith(":/") && rest.endsWith(":/content")) {
            String name = URLDecoder.decode(rest.substring(2, rest.length() - ":/content".length()), StandardCharsets.UTF_8);
            if (method.equals("PUT")) {
                // This is always 201, also when a file is replaced, where Graph answers 200 for a
                // replacement.
                Http.json(exchange, 201, driveItem(put(account, "", name, exchange.getRequestBody().readAllBytes())));
                return;
            }
            Item item = find(account, "", name);
            if (item == null) {
                Http.json(exchange, 404, Map.of("error", Map.of("code", "itemNotFound", "message", "no " + name)));
            } else {
                bytes(exchange, 200, item.data);
            }
        } else {
            Http.json(exchange, 400, Map.of("error", Map.of("code", "invalidRequest", "message", method + " " + rest)));
        }
    }
}
