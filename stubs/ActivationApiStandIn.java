// A stand-in for the activation and device-playlist API of api.media-activation.example, for tests
// on this machine (run: java -cp <gson jar> stubs/ActivationApiStandIn.java --bind 127.0.0.2
// --port 443 --keystore target/standins/standins.p12 [--data stubs/data/activation]).
//
// Activation is a licence check and this stand-in ALWAYS refuses it: bootstrap issues an app token
// with an inactive entitlement and canEnterApp false, a link session gets a code and stays pending
// (then expires), polling never activates. No switch, flag, file or endpoint grants entry.
//
// The device-playlist side (the website's side) is kept for real, in memory, per bootstrapped
// device: a revision counter, the playlists (seeded from device-playlists.json), upsert and delete
// with the PIN rule (PBKDF2-HMAC-SHA256 salt/hash/iterations), PIN-reset requests and decisions,
// runtime-status reports and category customizations. Every answer uses the envelope
// {ok, data, error:{code,message,details}, requestId}.
//
// TEST-ONLY paths under /_standin/site/ let a test act as "the website" (add a playlist, ask for a
// PIN reset, read what the site has received). They touch only device playlists, never activation.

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
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every request through handle, which runs route while holding the single LOCK, so the
 * shared maps and each Device's playlists and revision change one request at a time. The result,
 * or a thrown ApiError, is wrapped in the envelope; any other RuntimeException becomes a 500 with
 * code internal_error. Only /_standin/site/ paths and POST /v1/bootstrap skip the bearer app token
 * lookup in DEVICES_BY_TOKEN. Bootstrap must come first: it reuses the Device for a known
 * fingerprint, seeds playlists only for a new one, and issues a fresh token on each call. Playlist
 * writes and deletes require the device's current revision and increment it.
 */
public class ActivationApiStandIn {
    static final SecureRandom RANDOM = new SecureRandom();
    static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final Duration LINK_TTL = Duration.ofMinutes(10);
    static final Duration PIN_RESET_TTL = Duration.ofMinutes(15);
    static final int PIN_ITERATIONS = 120_000;
    static final Set<String> SECTIONS = Set.of("live", "movies", "series", "radios");
    static final AtomicLong REQUESTS = new AtomicLong();

    static final Object LOCK = new Object();
    static final Map<String, Device> DEVICES_BY_FINGERPRINT = new LinkedHashMap<>();
    static final Map<String, Device> DEVICES_BY_TOKEN = new LinkedHashMap<>();
    static final Map<String, LinkSession> SESSIONS = new LinkedHashMap<>();
    static final Map<String, PinReset> PIN_RESETS = new LinkedHashMap<>();
    static List<Object> seedPlaylists = List.of();

    static class Device {
        String id, fingerprint, platform, model, appVersion;
        long revision = 1;
        final List<PlaylistRecord> playlists = new ArrayList<>();
        Map<String, Object> runtimeStatus;
    }

    static class LinkSession {
        String id, code, deviceId;
        Instant createdAt, expiresAt;
        boolean cancelled;

        String status(Instant now) {
            if (cancelled) return "cancelled";
            return now.isBefore(expiresAt) ? "pending" : "expired";
        }
    }

    static class PinReset {
        String id, playlistId, playlistName, status = "pending";
        Device device;
        Instant createdAt, expiresAt, respondedAt;

        String status(Instant now) {
            return status.equals("pending") && !now.isBefore(expiresAt) ? "expired" : status;
        }
    }

    static class PlaylistRecord {
        String id, name, type, server, username, password, m3uUrl, pinSalt, pinHash;
        boolean enabled = true;
        int pinIterations;
        final Map<String, Map<String, Object>> categoryCustomizations = new LinkedHashMap<>();

        boolean pinProtected() { return pinHash != null; }

        Map<String, Object> toJson() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", id);
            out.put("name", name);
            out.put("type", type);
            out.put("server", server);
            out.put("username", username);
            out.put("password", password);
            out.put("m3uUrl", m3uUrl);
            out.put("enabled", enabled);
            out.put("pinProtected", pinProtected());
            out.put("pinSalt", pinSalt);
            out.put("pinHash", pinHash);
            out.put("pinIterations", pinIterations);
            out.put("categoryCustomizations", categoryCustomizations);
            return out;
        }
    }

    /** An answer with an HTTP status and the API error that goes in the envelope. */
    static class ApiError extends RuntimeException {
        final int status;
        final String code;
        final Map<String, Object> details;

        ApiError(int status, String code, String message) { this(status, code, message, null); }

        ApiError(int status, String code, String message, Map<String, Object> details) {
            super(message);
            this.status = status;
            this.code = code;
            this.details = details;
        }
    }

    public static void main(String[] args) throws Exception {
        String bind = "127.0.0.2", keystore = null, data = "stubs/data/activation";
        int port = 443;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--bind" -> bind = args[i + 1];
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--keystore" -> keystore = args[i + 1];
                case "--data" -> data = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (keystore == null) throw new IllegalArgumentException("--keystore is required");
        Object seed = Json.parse(Files.readString(Path.of(data, "device-playlists.json")));
        seedPlaylists = Json.list(Json.map(seed).get("playlists"));

        char[] password = "standins".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(bind, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ActivationApiStandIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("LISTENING " + server.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange exchange) throws IOException {
        String requestId = "req_" + REQUESTS.incrementAndGet();
        int status = 200;
        Map<String, Object> envelope = new LinkedHashMap<>();
        try {
            Object data;
            synchronized (LOCK) { data = route(exchange); }
            envelope.put("ok", true);
            envelope.put("data", data);
            envelope.put("error", null);
        } catch (ApiError error) {
            status = error.status;
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("code", error.code);
            body.put("message", error.getMessage());
            if (error.details != null) body.put("details", error.details); // absent, not null, when none
            envelope.put("ok", false);
            envelope.put("data", null);
            envelope.put("error", body);
        } catch (RuntimeException error) {
            status = 500;
            envelope.put("ok", false);
            envelope.put("data", null);
            envelope.put("error", Map.of("code", "internal_error", "message", String.valueOf(error)));
        }
        envelope.put("requestId", requestId);
        byte[] bytes = Json.write(envelope).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    static Object route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> body = raw.isBlank() ? new LinkedHashMap<>() : Json.map(parseBody(raw));
        Instant now = Instant.now();
        Matcher m;

        if (path.startsWith("/_standin/site/")) return siteRoute(method, path, exchange, body, now);
        if (method.equals("POST") && path.equals("/v1/bootstrap")) return bootstrap(body, now);

        Device device = authorize(exchange);
        if (method.equals("POST") && path.equals("/v1/link-sessions")) return createLinkSession(device, now);
        if (method.equals("GET") && (m = match("/v1/link-sessions/([^/]+)", path)) != null)
            return linkStatus(device, m.group(1), now);
        if (path.equals("/v1/device-playlists/sync")) {
            if (method.equals("GET")) return syncData(device, null);
            if (method.equals("POST")) return writePlaylist(device, null, body);
        }
        if ((m = match("/v1/device-playlists/sync/([^/]+)", path)) != null) {
            if (method.equals("PUT")) return writePlaylist(device, findPlaylist(device, m.group(1)), body);
            if (method.equals("DELETE")) return deletePlaylist(device, findPlaylist(device, m.group(1)), body);
        }
        if (method.equals("POST") && path.equals("/v1/device-playlists/runtime-status")) return runtimeStatus(device, body, now);
        if (method.equals("GET") && path.equals("/v1/device-playlists/pin-reset-requests/pending")) return pendingPinReset(device, now);
        if (method.equals("POST") && (m = match("/v1/device-playlists/pin-reset-requests/([^/]+)/decision", path)) != null)
            return decidePinReset(device, m.group(1), body, now);
        if ((m = match("/v1/device-playlists/category-customizations/sync/([^/]+)/([^/]+)", path)) != null) {
            PlaylistRecord playlist = findPlaylist(device, m.group(1));
            String section = m.group(2);
            if (!SECTIONS.contains(section)) throw new ApiError(422, "invalid_section", "Section inconnue.");
            if (method.equals("PUT")) return saveCustomization(playlist, section, body, now);
            if (method.equals("DELETE")) return resetCustomization(playlist, section, now);
        }
        throw new ApiError(404, "not_found", "Ressource introuvable.");
    }

    static Object parseBody(String raw) {
        try {
            return Json.parse(raw);
        } catch (RuntimeException error) {
            throw new ApiError(400, "invalid_json", "Corps JSON invalide.");
        }
    }

    static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return null;
        return m;
    }

    static Device authorize(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        Device device = DEVICES_BY_TOKEN.get(token);
        if (device == null) throw new ApiError(401, "invalid_token", "Jeton d'application invalide ou expiré.");
        return device;
    }

    // ---- activation (always refused) ------------------------------------------------------------

    static Object bootstrap(Map<String, Object> body, Instant now) {
        String fingerprint = text(body, "deviceFingerprint");
        String platform = text(body, "platform");
        if (fingerprint == null || fingerprint.isBlank())
            throw new ApiError(422, "invalid_request", "Empreinte de l'appareil manquante.");
        if (!"android_tv".equals(platform) && !"fire_tv".equals(platform))
            throw new ApiError(422, "invalid_request", "Plateforme non prise en charge.");
        Device device = DEVICES_BY_FINGERPRINT.get(fingerprint);
        if (device == null) {
            device = new Device();
            device.id = "dev_" + randomHex(8);
            device.fingerprint = fingerprint;
            for (Object seed : seedPlaylists) device.playlists.add(newPlaylist(Json.map(seed), true));
            DEVICES_BY_FINGERPRINT.put(fingerprint, device);
        }
        device.platform = platform;
        device.model = text(body, "model");
        device.appVersion = text(body, "appVersion");
        String token = "apt_" + randomHex(24);
        DEVICES_BY_TOKEN.put(token, device);

        Map<String, Object> deviceJson = new LinkedHashMap<>();
        deviceJson.put("id", device.id);
        deviceJson.put("platform", device.platform);
        deviceJson.put("model", device.model);
        deviceJson.put("appVersion", device.appVersion);
        deviceJson.put("status", "unactivated");
        deviceJson.put("customerId", null);
        deviceJson.put("licenseId", null);
        LinkSession latest = null;
        for (LinkSession session : SESSIONS.values()) if (session.deviceId.equals(device.id)) latest = session;

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("appToken", token);
        data.put("device", deviceJson);
        data.put("entitlement", inactiveEntitlement());
        data.put("managementLinkCode", null);
        data.put("linkSession", latest == null ? null : sessionJson(latest, now, false));
        data.put("navigation", refusedNavigation());
        data.put("serverTime", now.toString());
        return data;
    }

    static Object createLinkSession(Device device, Instant now) {
        LinkSession live = null;
        for (LinkSession session : SESSIONS.values())
            if (session.deviceId.equals(device.id) && session.status(now).equals("pending")) live = session;
        if (live == null) {
            live = new LinkSession();
            live.id = "lks_" + randomHex(12);
            live.code = linkCode();
            live.deviceId = device.id;
            live.createdAt = now;
            live.expiresAt = now.plus(LINK_TTL);
            SESSIONS.put(live.id, live);
        }
        return Map.of("linkSession", sessionJson(live, now, true));
    }

    static Object linkStatus(Device device, String id, Instant now) {
        LinkSession session = SESSIONS.get(id);
        if (session == null || !session.deviceId.equals(device.id))
            throw new ApiError(404, "link_session_not_found", "Session de liaison introuvable.");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("linkSession", sessionJson(session, now, false));
        data.put("entitlement", inactiveEntitlement());
        data.put("navigation", refusedNavigation());
        data.put("serverTime", now.toString());
        return data;
    }

    static Map<String, Object> sessionJson(LinkSession session, Instant now, boolean withCode) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", session.id);
        if (withCode) {
            out.put("code", session.code);
            out.put("qrUrl", "https://media-activation.example/link?code=" + session.code.replace("-", ""));
        }
        out.put("status", session.status(now));
        out.put("expiresAt", session.expiresAt.toString());
        out.put("activatedAt", null);
        out.put("claimedAt", null);
        out.put("entitlementType", null);
        out.put("pollAfterSeconds", 5);
        return out;
    }

    static Map<String, Object> inactiveEntitlement() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("active", false);
        out.put("type", null);
        out.put("state", "no_entitlement");
        out.put("startedAt", null);
        out.put("expiresAt", null);
        out.put("daysRemaining", 0);
        return out;
    }

    static Map<String, Object> refusedNavigation() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("canEnterApp", false);
        out.put("showActivationSuccess", false);
        return out;
    }

    static String linkCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == 4) code.append('-');
            code.append(CODE_ALPHABET.charAt(RANDOM.nextInt(CODE_ALPHABET.length())));
        }
        return code.toString();
    }

    // ---- device playlists (the website's side) --------------------------------------------------

    static Map<String, Object> syncData(Device device, String changedPlaylistId) {
        List<Object> playlists = new ArrayList<>();
        for (PlaylistRecord playlist : device.playlists) playlists.add(playlist.toJson());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("revision", String.valueOf(device.revision));
        data.put("playlists", playlists);
        data.put("changedPlaylistId", changedPlaylistId);
        return data;
    }

    static PlaylistRecord findPlaylist(Device device, String id) {
        for (PlaylistRecord playlist : device.playlists) if (playlist.id.equals(id)) return playlist;
        throw new ApiError(404, "playlist_not_found", "Liste introuvable sur le site.");
    }

    static void checkRevision(Device device, Map<String, Object> body) {
        String revision = text(body, "revision");
        if (!String.valueOf(device.revision).equals(revision)) {
            throw new ApiError(409, "revision_conflict", "Les listes ont changé sur le site. Synchronisez puis réessayez.",
                Map.of("revision", String.valueOf(device.revision)));
        }
    }

    /** A protected playlist changes or goes only with its current PIN. */
    static void checkCurrentPin(PlaylistRecord playlist, Map<String, Object> body) {
        if (!playlist.pinProtected()) return;
        String pin = text(body, "currentPin");
        if (pin == null || pin.isBlank()) throw new ApiError(403, "pin_required", "Le code PIN de cette liste est requis.");
        if (!pinMatches(playlist, pin)) throw new ApiError(403, "invalid_pin", "Code PIN incorrect.");
    }

    static Object writePlaylist(Device device, PlaylistRecord existing, Map<String, Object> body) {
        checkRevision(device, body);
        if (existing != null) checkCurrentPin(existing, body);
        PlaylistRecord fields = newPlaylist(body, false);
        PlaylistRecord target = existing != null ? existing : fields;
        target.name = fields.name;
        target.type = fields.type;
        target.server = fields.server;
        target.username = fields.username;
        target.password = fields.password;
        target.m3uUrl = fields.m3uUrl;
        target.enabled = fields.enabled;
        if (!Boolean.TRUE.equals(body.get("pinProtected"))) {
            target.pinSalt = null;
            target.pinHash = null;
            target.pinIterations = 0;
        } else if (text(body, "pin") != null) {
            if (!text(body, "pin").equals(text(body, "pinConfirmation")))
                throw new ApiError(422, "pin_mismatch", "Les deux codes PIN ne correspondent pas.");
            setPin(target, text(body, "pin"));
        } else if (!target.pinProtected()) {
            throw new ApiError(422, "pin_required", "Choisissez un code PIN à 4 chiffres.");
        }
        if (existing == null) device.playlists.add(target);
        device.revision++;
        return syncData(device, target.id);
    }

    static Object deletePlaylist(Device device, PlaylistRecord playlist, Map<String, Object> body) {
        checkRevision(device, body);
        checkCurrentPin(playlist, body);
        device.playlists.remove(playlist);
        for (PinReset reset : PIN_RESETS.values())
            if (reset.playlistId.equals(playlist.id) && reset.status.equals("pending")) reset.status = "cancelled";
        device.revision++;
        return syncData(device, playlist.id);
    }

    /** Builds a record from a write body or a seed entry; a seed may carry a plain "pin". */
    static PlaylistRecord newPlaylist(Map<String, Object> body, boolean seed) {
        PlaylistRecord playlist = new PlaylistRecord();
        playlist.id = "dpl_" + randomHex(12);
        playlist.name = text(body, "name") == null ? "" : text(body, "name").trim();
        playlist.type = text(body, "type") == null ? "" : text(body, "type").trim().toLowerCase();
        playlist.server = blankToNull(text(body, "server"));
        playlist.username = blankToNull(text(body, "username"));
        playlist.password = blankToNull(text(body, "password"));
        playlist.m3uUrl = blankToNull(text(body, "m3uUrl"));
        playlist.enabled = !Boolean.FALSE.equals(body.get("enabled"));
        if (playlist.name.isEmpty() || playlist.name.length() > 120)
            throw new ApiError(422, "invalid_playlist", "Nom de liste invalide.");
        if (playlist.type.equals("xtream")) {
            if (playlist.server == null || playlist.username == null || playlist.password == null)
                throw new ApiError(422, "invalid_playlist", "Serveur, utilisateur et mot de passe sont requis.");
            playlist.m3uUrl = null;
        } else if (playlist.type.equals("m3u")) {
            if (playlist.m3uUrl == null) playlist.m3uUrl = playlist.server;
            if (playlist.m3uUrl == null) throw new ApiError(422, "invalid_playlist", "Adresse M3U requise.");
            playlist.server = playlist.m3uUrl;
            playlist.username = null;
            playlist.password = null;
        } else {
            throw new ApiError(422, "invalid_playlist", "Type de liste inconnu.");
        }
        if (seed && text(body, "pin") != null) setPin(playlist, text(body, "pin"));
        return playlist;
    }

    static void setPin(PlaylistRecord playlist, String pin) {
        if (!pin.matches("\\d{4}")) throw new ApiError(422, "invalid_pin_format", "Le code PIN doit avoir 4 chiffres.");
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        playlist.pinSalt = Base64.getUrlEncoder().withoutPadding().encodeToString(salt);
        playlist.pinHash = Base64.getUrlEncoder().withoutPadding().encodeToString(pbkdf2(pin, salt, PIN_ITERATIONS));
        playlist.pinIterations = PIN_ITERATIONS;
    }

    static boolean pinMatches(PlaylistRecord playlist, String pin) {
        byte[] salt = Base64.getUrlDecoder().decode(playlist.pinSalt);
        byte[] expected = Base64.getUrlDecoder().decode(playlist.pinHash);
        return MessageDigest.isEqual(expected, pbkdf2(pin, salt, playlist.pinIterations));
    }

    static byte[] pbkdf2(String pin, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static Object runtimeStatus(Device device, Map<String, Object> body, Instant now) {
        String activeId = text(body, "activePlaylistId");
        boolean known = activeId == null || device.playlists.stream().anyMatch(p -> p.id.equals(activeId));
        List<Object> items = new ArrayList<>();
        for (Object item : Json.list(body.get("playlists"))) {
            Map<String, Object> entry = Json.map(item);
            items.add(new LinkedHashMap<>(Map.of("id", String.valueOf(entry.get("id")),
                "isExpired", Boolean.TRUE.equals(entry.get("isExpired")))));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("accepted", known);
        data.put("activePlaylistId", known ? activeId : null);
        data.put("serverTime", now.toString());
        if (known) {
            Map<String, Object> report = new LinkedHashMap<>(data);
            report.put("playlists", items);
            device.runtimeStatus = report;
        }
        return data;
    }

    static Object pendingPinReset(Device device, Instant now) {
        PinReset pending = null;
        for (PinReset reset : PIN_RESETS.values()) {
            if (reset.device == device && reset.status(now).equals("pending")) { pending = reset; break; }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("pinReset", pending == null ? null : pinResetJson(pending, now));
        data.put("pollAfterSeconds", pending == null ? 45 : 3);
        data.put("applied", false);
        return data;
    }

    static Object decidePinReset(Device device, String id, Map<String, Object> body, Instant now) {
        PinReset reset = PIN_RESETS.get(id);
        if (reset == null || reset.device != device)
            throw new ApiError(404, "pin_reset_not_found", "Demande de réinitialisation introuvable.");
        if (!reset.status(now).equals("pending"))
            throw new ApiError(409, "pin_reset_not_pending", "Cette demande n'est plus en attente.");
        String decision = text(body, "decision");
        boolean applied;
        if ("confirm".equals(decision)) {
            PlaylistRecord playlist = findPlaylist(device, reset.playlistId);
            playlist.pinSalt = null;
            playlist.pinHash = null;
            playlist.pinIterations = 0;
            device.revision++;
            reset.status = "confirmed";
            applied = true;
        } else if ("reject".equals(decision)) {
            reset.status = "rejected";
            applied = false;
        } else {
            throw new ApiError(422, "invalid_decision", "Décision attendue : confirm ou reject.");
        }
        reset.respondedAt = now;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("pinReset", pinResetJson(reset, now));
        data.put("pollAfterSeconds", 45);
        data.put("applied", applied);
        return data;
    }

    static Map<String, Object> pinResetJson(PinReset reset, Instant now) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", reset.id);
        out.put("playlistId", reset.playlistId);
        out.put("playlistName", reset.playlistName);
        out.put("status", reset.status(now));
        out.put("expiresAt", reset.expiresAt.toString());
        out.put("createdAt", reset.createdAt.toString());
        out.put("respondedAt", reset.respondedAt == null ? null : reset.respondedAt.toString());
        out.put("pollAfterSeconds", 3);
        return out;
    }

    static Object saveCustomization(PlaylistRecord playlist, String section, Map<String, Object> body, Instant now) {
        Map<String, Object> previous = playlist.categoryCustomizations.getOrDefault(section, Map.of());
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("categoryIds", body.get("categoryIds") != null ? stringList(body.get("categoryIds")) : previous.getOrDefault("categoryIds", List.of()));
        List<Object> categories = new ArrayList<>();
        for (Object item : Json.list(body.get("categories"))) {
            Map<String, Object> category = Json.map(item);
            if (text(category, "id") == null || text(category, "name") == null)
                throw new ApiError(422, "invalid_category", "Chaque catégorie a un id et un nom.");
            Map<String, Object> clean = new LinkedHashMap<>();
            clean.put("id", text(category, "id"));
            clean.put("name", text(category, "name"));
            clean.put("itemCount", category.get("itemCount"));
            categories.add(clean);
        }
        saved.put("categories", categories);
        saved.put("hiddenCategoryIds", body.get("hiddenCategoryIds") != null ? stringList(body.get("hiddenCategoryIds")) : previous.getOrDefault("hiddenCategoryIds", List.of()));
        saved.put("totalCount", body.get("totalCount"));
        saved.put("updatedAt", now.toString());
        playlist.categoryCustomizations.put(section, saved);
        return customizationData(playlist, section, saved);
    }

    static Object resetCustomization(PlaylistRecord playlist, String section, Instant now) {
        playlist.categoryCustomizations.remove(section);
        Map<String, Object> empty = new LinkedHashMap<>();
        empty.put("categoryIds", List.of());
        empty.put("categories", List.of());
        empty.put("hiddenCategoryIds", List.of());
        empty.put("totalCount", null);
        empty.put("updatedAt", now.toString());
        return customizationData(playlist, section, empty);
    }

    static Map<String, Object> customizationData(PlaylistRecord playlist, String section, Map<String, Object> values) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("playlistId", playlist.id);
        data.put("section", section);
        data.putAll(values);
        return data;
    }

    // ---- TEST-ONLY: the website's own actions. Never touches activation. ------------------------

    static Object siteRoute(String method, String path, HttpExchange exchange, Map<String, Object> body, Instant now) {
        if (method.equals("POST") && path.equals("/_standin/site/playlists")) {
            Device device = siteDevice(text(body, "appToken"));
            PlaylistRecord playlist = newPlaylist(body, true);
            device.playlists.add(playlist);
            device.revision++;
            return syncData(device, playlist.id);
        }
        if (method.equals("POST") && path.equals("/_standin/site/pin-reset-requests")) {
            Device device = siteDevice(text(body, "appToken"));
            PlaylistRecord playlist = findPlaylist(device, String.valueOf(body.get("playlistId")));
            if (!playlist.pinProtected()) throw new ApiError(409, "playlist_not_protected", "Cette liste n'a pas de code PIN.");
            PinReset reset = new PinReset();
            reset.id = "ppr_" + randomHex(12);
            reset.playlistId = playlist.id;
            reset.playlistName = playlist.name;
            reset.device = device;
            reset.createdAt = now;
            reset.expiresAt = now.plus(PIN_RESET_TTL);
            PIN_RESETS.put(reset.id, reset);
            return pinResetJson(reset, now);
        }
        if (method.equals("GET") && path.equals("/_standin/site/state")) {
            String query = exchange.getRequestURI().getRawQuery();
            String token = query != null && query.startsWith("appToken=")
                ? URLDecoder.decode(query.substring(9), StandardCharsets.UTF_8) : null;
            Device device = siteDevice(token);
            Map<String, Object> data = syncData(device, null);
            data.put("runtimeStatus", device.runtimeStatus);
            List<Object> resets = new ArrayList<>();
            for (PinReset reset : PIN_RESETS.values()) if (reset.device == device) resets.add(pinResetJson(reset, now));
            data.put("pinResets", resets);
            return data;
        }
        throw new ApiError(404, "not_found", "Ressource introuvable.");
    }

    static Device siteDevice(String token) {
        Device device = token == null ? null : DEVICES_BY_TOKEN.get(token);
        if (device == null) throw new ApiError(404, "device_not_found", "Appareil inconnu.");
        return device;
    }

    // ---- small helpers --------------------------------------------------------------------------

    static String text(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    static List<Object> stringList(Object value) {
        List<Object> out = new ArrayList<>();
        for (Object item : Json.list(value)) if (item != null && !String.valueOf(item).isBlank()) out.add(String.valueOf(item));
        return out;
    }

    static String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    /** Reads and writes JSON through Gson; map and list refuse a body of another shape. */
    static final class Json {
        static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).setStrictness(Strictness.STRICT).create();

        static Object parse(String text) { return GSON.fromJson(text, Object.class); }

        static String write(Object value) { return GSON.toJson(value); }

        @SuppressWarnings("unchecked")
        static Map<String, Object> map(Object value) {
            if (value instanceof Map) return (Map<String, Object>) value;
            throw new ApiError(422, "invalid_request", "Objet JSON attendu.");
        }

        @SuppressWarnings("unchecked")
        static List<Object> list(Object value) {
            if (value == null) return List.of();
            if (value instanceof List) return (List<Object>) value;
            throw new ApiError(422, "invalid_request", "Tableau JSON attendu.");
        }
    }
}
