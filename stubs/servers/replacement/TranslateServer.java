package replacement;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement translators, written from the app's callers (util/webview/GoogleTranslatorUtil and
 * MicrosoftTranslatorUtil). No served library translates offline, so this is a plain stand-in: it translates word
 * by word from the small German-English word list below (a word it does not know stays as it is). It answers
 * - GET /translate_a/single?q=&sl=&tl= as Google's: [[[translation, original, ...], ...], null, source];
 * - GET /translate/auth as Microsoft's token service: a token "header.payload.signature" whose Base64 payload
 *   holds "exp" (seconds), remembered in memory for ten minutes;
 * - POST /translate?api-version=3.0&from=&to= with "Authorization: Bearer <token>" and [{"Text": ...}] as
 *   Microsoft's: [{"translations": [{"text": ..., "to": ...}]}]; a token it did not issue gets 401.
 *
 * Start: TranslateServer <port>; the app finds it through -Dfocus.googletranslate.url, -Dfocus.microsoftauth.url
 * and -Dfocus.microsofttranslate.url, each http://127.0.0.1:<port>/
 */
public final class TranslateServer implements AutoCloseable {
    /** German word = English word ('_' stands for a space). */
    static final String WORDS = "der=the die=the das=the den=the dem=the ein=a eine=a einen=a und=and oder=or "
            + "ist=is sind=are war=was nicht=not mit=with im=in_the in=in auf=on von=of zu=to für=for heute=today "
            + "morgen=tomorrow hier=here sehr=very alle=all es=it ich=I wir=we sie=they er=he Hund=dog Katze=cat "
            + "Garten=garden spielen=play spielt=plays Wetter=weather schön=nice Haus=house Stadt=city Zeit=time "
            + "Tag=day neue=new neu=new gut=good groß=big klein=small Buch=book lesen=read Artikel=article "
            + "Nachrichten=news Welt=world Jahr=year Menschen=people Sonne=sun scheint=shines";
    private static final Map<String, Map<String, String>> DICTIONARIES = new HashMap<>();
    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    static {
        Map<String, String> deEn = new HashMap<>(), enDe = new HashMap<>();
        for (String pair : WORDS.split(" ")) {
            String[] words = pair.split("=");
            deEn.put(words[0].toLowerCase(Locale.ROOT), words[1].replace('_', ' '));
            enDe.putIfAbsent(words[1].toLowerCase(Locale.ROOT), words[0]);
        }
        DICTIONARIES.put("de>en", deEn);
        DICTIONARIES.put("en>de", enDe);
    }

    private final HttpServer server;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    public TranslateServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/translate_a/single", exchange -> {
            Map<String, List<String>> params = Http.params(exchange);
            String text = Http.first(params, "q"), to = Http.first(params, "tl"), from = Http.first(params, "sl");
            if (from == null || from.equals("auto")) {
                from = detect(text);
            }
            List<Object> sentences = new ArrayList<>();
            for (String sentence : text.split("(?<=[.!?])(?=\\s)")) {
                sentences.add(new Object[]{translate(sentence, from, to), sentence, null, null, 10});
            }
            Http.json(exchange, 200, new Object[]{sentences, null, from});
        });
        server.createContext("/translate/auth", exchange -> {
            long exp = System.currentTimeMillis() / 1000 + 600;
            String token = base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64("{\"region\":\"local\",\"exp\":" + exp
                    + "}") + "." + base64(UUID.randomUUID().toString());
            tokens.put(token, exp);
            Http.send(exchange, 200, "text/plain", token);
        });
        server.createContext("/translate", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Long exp = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
            if (exp == null || exp < System.currentTimeMillis() / 1000) {
                Http.json(exchange, 401, Map.of("error", Map.of("code", 401000, "message",
                        "The request is not authorized because credentials are missing or invalid.")));
                return;
            }
            Map<String, List<String>> params = Http.params(exchange);
            String to = Http.first(params, "to"), from = Http.first(params, "from");
            List<Object> results = new ArrayList<>();
            for (JsonElement item : JsonParser.parseString(Http.body(exchange)).getAsJsonArray()) {
                String text = item.getAsJsonObject().get("Text").getAsString();
                results.add(Map.of("translations", List.of(Map.of("text", translate(text, from, to), "to", to))));
            }
            Http.json(exchange, 200, results);
        });
        server.start();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The language whose words the text holds most of ("en" when it holds none of the list). */
    static String detect(String text) {
        int german = 0, english = 0;
        Matcher m = WORD.matcher(text);
        while (m.find()) {
            String word = m.group().toLowerCase(Locale.ROOT);
            german += DICTIONARIES.get("de>en").containsKey(word) ? 1 : 0;
            english += DICTIONARIES.get("en>de").containsKey(word) ? 1 : 0;
        }
        return german > english ? "de" : "en";
    }

    /** Each known word replaced by its translation, the rest of the text as it was; a sentence starts capitalised. */
    static String translate(String text, String from, String to) {
        Map<String, String> words = DICTIONARIES.get(from + ">" + to);
        if (words == null) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        Matcher m = WORD.matcher(text);
        while (m.find()) {
            String word = words.getOrDefault(m.group().toLowerCase(Locale.ROOT), m.group());
            String before = text.substring(0, m.start()).trim();
            if (before.isEmpty() || before.endsWith(".") || before.endsWith("!") || before.endsWith("?")) {
                word = word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(word));
        }
        m.appendTail(out);
        return out.toString();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TranslateServer server = new TranslateServer(Integer.parseInt(args[0]));
        System.out.println("translators listening on " + server.url());
    }
}
