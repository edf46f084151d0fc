// A stand-in for the app's admin messages host (https://messages-admin.example): lists the official
// messages of stubs/data/messages/messages.json, newest first, at most 50, and keeps the read
// marks the app posts, in memory, per app token (Bearer).
//   GET  /api/public/messages          -> {"ok":true,"messages":[{id,title,body,sentAt,category,read}]}
//   POST /api/public/messages/{id}/read -> {"ok":true}; needs a Bearer token
// Run: java stubs/MessagesStandIn.java --bind 127.0.0.4 --port 443 --keystore <p12> [--storepass p] [--data dir]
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

public class MessagesStandIn {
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
        for (Object item : (List<Object>) new Json(Files.readString(dataDir.resolve("messages.json"))).value()) {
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
        byte[] bytes = toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    static String toJson(Object value) {
        if (value == null) return "null";
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        if (value instanceof Map<?, ?> map) {
            List<String> parts = new ArrayList<>();
            for (Map.Entry<?, ?> e : map.entrySet()) parts.add(toJson(e.getKey().toString()) + ":" + toJson(e.getValue()));
            return "{" + String.join(",", parts) + "}";
        }
        if (value instanceof List<?> list) {
            List<String> parts = new ArrayList<>();
            for (Object item : list) parts.add(toJson(item));
            return "[" + String.join(",", parts) + "]";
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    /** A small JSON reader: objects, arrays, strings, numbers, true/false/null. */
    static final class Json {
        final String text;
        int at;

        Json(String text) { this.text = text; }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                skip();
                if (text.charAt(at) == '}') { at++; return map; }
                while (true) {
                    skip();
                    String key = (String) value();
                    skip();
                    at++; // ':'
                    map.put(key, value());
                    skip();
                    if (text.charAt(at++) == '}') return map;
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                skip();
                if (text.charAt(at) == ']') { at++; return list; }
                while (true) {
                    list.add(value());
                    skip();
                    if (text.charAt(at++) == ']') return list;
                }
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                at++;
                while (text.charAt(at) != '"') {
                    char ch = text.charAt(at++);
                    if (ch == '\\') {
                        char esc = text.charAt(at++);
                        switch (esc) {
                            case 'n' -> out.append('\n');
                            case 't' -> out.append('\t');
                            case 'r' -> out.append('\r');
                            case 'b' -> out.append('\b');
                            case 'f' -> out.append('\f');
                            case 'u' -> { out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; }
                            default -> out.append(esc);
                        }
                    } else {
                        out.append(ch);
                    }
                }
                at++;
                return out.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            if (word.equals("true")) return true;
            if (word.equals("false")) return false;
            if (word.equals("null")) return null;
            return word.contains(".") || word.contains("e") || word.contains("E") ? (Object) Double.parseDouble(word) : (Object) Long.parseLong(word);
        }

        void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }
    }
}
