package replacement;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * A replacement for the app's notice and config backend (focus_common.http.LeanService), written from the app's
 * client: it serves what a JSON data file holds, read at start and kept in memory.
 *   GET upgrade/{id}  the object "upgrade"."id" ({"version_code": n})
 *   GET ads_id/{id}   the object "ads_id"."id" ({"content": "[{\"type\":..,\"id\":..}]"})
 *   GET notify        {"results": "notify"} (objects with content_cn, content_en, version, enable)
 *   GET feedly_key    {"results": "feedly_key"} (objects with client_id, client_secret, enable)
 * A request that carries the app's id header (X-LC-Id) must carry the key header (X-LC-Key) the file names under
 * "app_id" and "app_key", else it gets 401. Run: LeanServer PORT DATA_FILE (binds 127.0.0.1).
 */
public final class LeanServer {
    private final HttpServer server;
    private final JsonObject data;

    public LeanServer(int port, String dataFile) throws IOException {
        data = Http.GSON.fromJson(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8),
                JsonObject.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestHeaders().getFirst("X-LC-Id");
        if (id != null && (!id.equals(string("app_id"))
                || !String.valueOf(exchange.getRequestHeaders().getFirst("X-LC-Key")).equals(string("app_key")))) {
            Http.json(exchange, 401, Map.of("code", 401, "error", "Unauthorized."));
            return;
        }
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        JsonElement found = null;
        if (path.length == 2 && isObjectClass(path[0]) && data.has(path[0])) {
            found = data.getAsJsonObject(path[0]).get(path[1]);
        } else if (path.length == 1 && ("notify".equals(path[0]) || "feedly_key".equals(path[0])) && data.has(path[0])) {
            JsonObject results = new JsonObject();
            results.add("results", data.get(path[0]));
            found = results;
        }
        if (found == null) {
            Http.json(exchange, 404, Map.of("code", 101, "error", "Object not found."));
        } else {
            Http.send(exchange, 200, "application/json; charset=utf-8", found.toString());
        }
    }

    private static boolean isObjectClass(String name) {
        return "upgrade".equals(name) || "ads_id".equals(name);
    }

    private String string(String name) {
        return data.has(name) ? data.get(name).getAsString() : null;
    }

    public static void main(String[] args) throws IOException {
        LeanServer server = new LeanServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("LeanServer listens on http://127.0.0.1:" + server.port() + "/ (focus.lean.url)");
    }
}
