package replacement;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement OpenAI-compatible chat server, written from the app's caller (ai/AiSummarizer through openai4j):
 * POST <base>chat/completions with "Authorization: Bearer <key>". A key other than the one it was started with
 * gets 401 with an {"error": {...}} body. The answer is an extractive summary of the article in the last user
 * message: the text after the prompt's leading instruction line (one ending in ':'), cut to its first sentences
 * within {@link #SUMMARY_LENGTH} characters. Keeps the requests it was sent, in memory.
 *
 * Start: ChatServer <port> <key>; the app's AI base URL setting is then http://127.0.0.1:<port>/v1/
 */
public final class ChatServer implements AutoCloseable {
    static final int SUMMARY_LENGTH = 300;

    private final HttpServer server;
    private final String key;
    public final List<JsonObject> requests = new ArrayList<>();

    public ChatServer(int port, String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().endsWith("/chat/completions")
                    || !"POST".equals(exchange.getRequestMethod())) {
                Http.send(exchange, 404, "application/json; charset=utf-8", error("Unknown request URL: " + exchange.getRequestURI().getPath(),
                        "invalid_request_error", "unknown_url"));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.equals("Bearer " + key)) {
                Http.send(exchange, 401, "application/json; charset=utf-8", error("Incorrect API key provided: "
                        + (auth == null ? "" : auth.replaceFirst("^Bearer ", "")) + ".", "invalid_request_error",
                        "invalid_api_key"));
                return;
            }
            JsonObject request = JsonParser.parseString(Http.body(exchange)).getAsJsonObject();
            synchronized (requests) {
                requests.add(request);
            }
            String prompt = "";
            for (JsonElement message : request.getAsJsonArray("messages")) {
                if ("user".equals(message.getAsJsonObject().get("role").getAsString())) {
                    prompt = message.getAsJsonObject().get("content").getAsString();
                }
            }
            String summary = summarize(prompt);
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("id", "chatcmpl-" + System.nanoTime());
            reply.put("object", "chat.completion");
            reply.put("created", System.currentTimeMillis() / 1000);
            reply.put("model", request.get("model").getAsString());
            reply.put("choices", List.of(Map.of("index", 0, "finish_reason", "stop",
                    "message", Map.of("role", "assistant", "content", summary))));
            int in = prompt.split("\\s+").length, out = summary.split("\\s+").length;
            reply.put("usage", Map.of("prompt_tokens", in, "completion_tokens", out, "total_tokens", in + out));
            Http.json(exchange, 200, reply);
        });
        server.start();
    }

    /** OpenAI's error body (its "param" is null here, written as such). */
    private static String error(String message, String type, String code) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("message", message);
        error.put("type", type);
        error.put("param", null);
        error.put("code", code);
        return new GsonBuilder().serializeNulls().create().toJson(Map.of("error", error));
    }

    /** The article's leading sentences, as many as fit in SUMMARY_LENGTH (at least one). */
    static String summarize(String prompt) {
        String text = prompt.trim();
        int colon = text.indexOf(":\n");
        if (colon >= 0 && text.lastIndexOf('\n', colon) < 0) {
            text = text.substring(colon + 2);
        }
        text = text.replaceAll("\\s+", " ").trim();
        StringBuilder summary = new StringBuilder();
        for (String sentence : text.split("(?<=[.!?])\\s+")) {
            if (summary.length() > 0 && summary.length() + 1 + sentence.length() > SUMMARY_LENGTH) {
                break;
            }
            summary.append(summary.length() > 0 ? " " : "").append(sentence);
        }
        return summary.toString();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ChatServer server = new ChatServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("chat completions listening on " + server.url() + "chat/completions");
    }
}
