// A stand-in for the app's admin messages host (https://messages-admin.example): lists the official
// messages of stubs/data/messages/messages.json, newest first, at most 50, and keeps the read
// marks the app posts, in memory, per app token (Bearer).
//   GET  /api/public/messages          -> {"ok":true,"messages":[{id,title,body,sentAt,category,read}]}
//   POST /api/public/messages/{id}/read -> {"ok":true}; needs a Bearer token
// Run: java -cp <gson jar> stubs/MessagesStandIn.java --bind 127.0.0.4 --port 443 --keystore <p12> [--storepass p] [--data dir]
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads the message file once at startup and sorts it by sentAt, newest first, then serves it over
 * HTTPS from a cached thread pool, so handle only reads that fixed list. A GET copies each of the
 * first 50 messages and adds a read flag, which is true only when a Bearer token is given and that
 * token earlier posted the message's id. A POST to an id's read path answers 401 without a token,
 * 404 for an unlisted id, and otherwise records the id under the token. Read marks live in a map
 * locked on itself and are lost when the process stops.
 */
public class MessagesStandIn {
    /** JSON as the app reads it: nulls kept, numbers read as Long or Double. */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).setStrictness(Strictness.STRICT).create();
    static final String PREFIX = "/api/public/messages";
    static final int MAX_MESSAGES = 50;
    static List<Map<String, Object>> messages;
    /** Read message ids per app token. */
    static final Map<String, Set<String>> readMarks = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        String bind = options.getOrDefault("--bind", "127.0.0.4");
        int port = Integer.parseInt(options.getOrDefault("--port", "443"));
        Path dataDir = Path.of(options.getOrDefault("--data", "stubs/data/messages"));
        char[] password = options.getOrDefault("--storepass", "standins").toCharArray();

        messages = new ArrayList<>();
        for (Object item : (List<Object>) GSON.fromJson(Files.readString(dataDir.resolve("messages.json")), Object.class)) {
            messages.add((Map<String, Object>) item);
        }
        // Newest first.
        messages.sort(Comparator.comparingLong((Map<String, Object> m) -> ((Number) m.get("sentAt")).longValue()).reversed());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(options.get("--keystore"))) { keyStore.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(bind, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", MessagesStandIn::handle);
        server.start();
        System.out.println("LISTENING " + server.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()).trim() : "";
            if (path.equals(PREFIX) && method.equals("GET")) {
                Set<String> read;
                synchronized (readMarks) { read = new HashSet<>(readMarks.getOrDefault(token, Set.of())); }
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> message : messages) {
                    if (list.size() >= MAX_MESSAGES) break;
                    Map<String, Object> out = new LinkedHashMap<>(message);
                    out.put("read", !token.isEmpty() && read.contains((String) message.get("id")));
                    list.add(out);
                }
                Map<String, Object> envelope = new LinkedHashMap<>();
                envelope.put("ok", true);
                envelope.put("messages", list);
                send(exchange, 200, envelope);
            } else if (path.startsWith(PREFIX + "/") && path.endsWith("/read") && method.equals("POST")) {
                String id = URLDecoder.decode(path.substring(PREFIX.length() + 1, path.length() - "/read".length()), StandardCharsets.UTF_8);
                if (token.isEmpty()) {
                    send(exchange, 401, Map.of("ok", false, "error", "missing token"));
                } else if (messages.stream().noneMatch(m -> id.equals(m.get("id")))) {
                    send(exchange, 404, Map.of("ok", false, "error", "unknown message"));
                } else {
                    synchronized (readMarks) { readMarks.computeIfAbsent(token, t -> new HashSet<>()).add(id); }
                    send(exchange, 200, Map.of("ok", true));
                }
            } else {
                send(exchange, 404, Map.of("ok", false, "error", "not found"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
