// A stand-in for an IPTV provider, an Xtream Codes panel as the app's Xtream and M3U playlists
// use it: the player_api.php JSON API, M3U playlists built from the same catalog, and the streams.
// Plain http. It reads its catalog from stubs/data/iptv/*.txt (accounts.txt, live.txt with the
// EPG, films.txt, series.txt, radios.txt; the format is told at the top of accounts.txt) and
// serves the media files beside them (live.ts, video.mp4, radio.mp3, radio.ts, image.png) and
// broken.m3u. Nothing is canned: lists, filters, expiry, EPG times and M3U lines come from the data.
//
// Run: java -cp <gson jar> stubs/IptvStandIn.java --port 0 [--bind 127.0.0.1] [--data stubs/data/iptv] [--no-radio-actions]
//   Prints "LISTENING <port>" once ready, then one line per request, e.g. "GET /live/demo/demo/1001.ts 200".
//   --no-radio-actions: get_radio_categories/get_radio_streams are unknown actions (400) and the
//   radios are live streams of the live category "Radio" (the app's live fallback).
//
// Endpoints (U/P = username/password; HOST = the request's Host, used in every URL served):
//   GET /player_api.php?username=U&password=P          account: {"user_info":{auth,status,exp_date,...},"server_info":{...}}
//         &action=get_live_categories | get_live_streams[&category_id=C] | get_short_epg&stream_id=N[&limit=L]
//         &action=get_vod_categories  | get_vod_streams[&category_id=C]  | get_vod_info&vod_id=N
//         &action=get_series_categories | get_series[&category_id=C]    | get_series_info&series_id=N
//         &action=get_radio_categories | get_radio_streams[&category_id=C]
//   GET /get.php?username=U&password=P[&type=m3u_plus|m3u][&output=ts]   M3U of the live streams
//   GET /playlist.m3u, /playlist.m3u.gz                    the same for demo/demo (.gz: a gzip body)
//       (an M3U answer is gzip-encoded, Content-Encoding: gzip, when the request accepts gzip)
//   GET /broken.m3u                                        a malformed playlist (no #EXTM3U, garbage)
//   GET|HEAD /live/U/P/ID.ts (channels, radios), /live/U/P/ID.mp3 (radios), /movie/U/P/ID.mp4,
//       /series/U/P/EPISODE_ID.mp4                          media, with Range (206/416); a radio asked
//       with "Icy-MetaData: 1" answers icy-metaint/icy-br/icy-name and StreamTitle blocks, no Range
//   GET /images/KIND-ID.png, /images/KIND-ID-backdrop.png  the icon/poster of a catalog item (image.png)
//   ANY /status/CODE/...                                   answers CODE: point a playlist at
//       http://127.0.0.1:PORT/status/500 for a server that fails every call
// Credentials: an unknown pair gets {"user_info":{"auth":0}} (200) on the account call and 401 on
// actions, playlists and streams; an expired or banned account gets its user_info on the account
// call and 403 elsewhere.
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

public class IptvStandIn {
    static Path dataDir = Path.of("stubs/data/iptv");
    static boolean radioActions = true;
    static final long startSeconds = System.currentTimeMillis() / 1000L;
    static final List<Rec> catalog = new ArrayList<>();
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    static final int ICY_METAINT = 2048;

    /** One catalog record: "[kind id]" and its "key = value" lines (a key may repeat). */
    static final class Rec {
        final String kind, id;
        final Map<String, List<String>> fields = new LinkedHashMap<>();
        Rec(String kind, String id) { this.kind = kind; this.id = id; }
        String s(String key) { List<String> v = fields.get(key); return v == null ? "" : v.get(0); }
        String s(String key, String fallback) { String v = s(key); return v.isEmpty() ? fallback : v; }
        long n(String key) { String v = s(key); return v.isEmpty() ? 0 : Long.parseLong(v); }
        List<String> all(String key) { return fields.getOrDefault(key, List.of()); }
        int num() { return Integer.parseInt(id); }
    }

    public static void main(String[] args) throws Exception {
        String bind = "127.0.0.1";
        int port = 0;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--bind" -> bind = args[++i];
                case "--data" -> dataDir = Path.of(args[++i]);
                case "--no-radio-actions" -> radioActions = false;
                default -> throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        List<Path> files;
        try (var list = Files.list(dataDir)) { files = list.filter(p -> p.toString().endsWith(".txt")).sorted().toList(); }
        for (Path file : files) load(file);

        HttpServer server = HttpServer.create(new InetSocketAddress(bind, port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", IptvStandIn::handle);
        server.start();
        System.out.println("LISTENING " + server.getAddress().getPort());
        System.out.flush();
    }

    static void load(Path file) throws IOException {
        Rec current = null;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                String[] head = line.substring(1, line.length() - 1).trim().split("\\s+");
                catalog.add(current = new Rec(head[0], head[1]));
            } else if (current != null && line.contains("=")) {
                String key = line.substring(0, line.indexOf('=')).trim();
                current.fields.computeIfAbsent(key, k -> new ArrayList<>()).add(line.substring(line.indexOf('=') + 1).trim());
            } else {
                throw new IOException(file + ": unreadable line: " + raw);
            }
        }
    }

    static List<Rec> all(String kind) {
        return catalog.stream().filter(r -> r.kind.equals(kind)).toList();
    }

    static Rec find(String kind, String id) {
        return catalog.stream().filter(r -> r.kind.equals(kind) && r.id.equals(id)).findFirst().orElse(null);
    }

    /** Categories of a section: live, vod, series, radio ("live" takes the "Radio" one when radios are live). */
    static List<Rec> categories(String section) {
        return all("category").stream().filter(c -> c.s("section").equals(section)
            || section.equals("live") && !radioActions && c.s("section").equals("live-radios")).toList();
    }

    // ---------------------------------------------------------------- requests

    static void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getRawPath();
        try (exchange) {
            Matcher status = Pattern.compile("/status/(\\d{3})(/.*)?").matcher(path);
            Matcher stream = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)\\.(\\w+)").matcher(path);
            Matcher image = Pattern.compile("/images/(\\w+)-(\\d+)(-backdrop)?\\.png").matcher(path);
            if (status.matches()) {
                sendText(exchange, Integer.parseInt(status.group(1)), "text/plain", "stand-in status " + status.group(1));
            } else if (!exchange.getRequestMethod().equals("GET") && !exchange.getRequestMethod().equals("HEAD")) {
                sendText(exchange, 405, "text/plain", "method not allowed");
            } else if (path.equals("/player_api.php")) {
                playerApi(exchange, query(exchange));
            } else if (path.equals("/get.php")) {
                // The output parameter is never read, so every playlist entry points at a .ts URL.
                // A real panel writes HLS (.m3u8) stream URLs when get.php is asked for
                // output=m3u8.
                Map<String, String> q = query(exchange);
                Rec account = account(q.get("username"), q.get("password"));
                if (account == null) sendText(exchange, 401, "text/plain", "invalid credentials");
                else if (!usable(account)) sendText(exchange, 403, "text/plain", "account " + account.s("status"));
                else sendM3u(exchange, m3u(exchange, account, !"m3u".equals(q.get("type"))), false);
            } else if (path.equals("/playlist.m3u") || path.equals("/playlist.m3u.gz")) {
                sendM3u(exchange, m3u(exchange, find("account", "demo"), true), path.endsWith(".gz"));
            } else if (path.equals("/broken.m3u")) {
                send(exchange, 200, "audio/x-mpegurl", Files.readAllBytes(dataDir.resolve("broken.m3u")));
            } else if (stream.matches()) {
                stream(exchange, stream.group(1), decode(stream.group(2)), decode(stream.group(3)), stream.group(4), stream.group(5));
            } else if (image.matches() && find(image.group(1), image.group(2)) != null) {
                send(exchange, 200, "image/png", Files.readAllBytes(dataDir.resolve("image.png")));
            } else {
                sendText(exchange, 404, "text/plain", "not found");
            }
        } catch (IOException error) {
            // The client went away (a player stops reading a stream): nothing more to send.
        } catch (RuntimeException error) {
            error.printStackTrace();
            try { sendText(exchange, 500, "text/plain", String.valueOf(error)); } catch (IOException ignored) { }
        } finally {
            String query = exchange.getRequestURI().getRawQuery();
            synchronized (System.out) {
                System.out.println(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                    + " " + exchange.getResponseCode());
                System.out.flush();
            }
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    static String decode(String pathSegment) {
        return URLDecoder.decode(pathSegment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static Rec account(String username, String password) {
        Rec account = username == null ? null : find("account", username);
        return account != null && account.s("password").equals(password) ? account : null;
    }

    static long expDate(Rec account) { return startSeconds + account.n("exp_days") * 86_400L; }

    static boolean usable(Rec account) {
        return account.s("status").equalsIgnoreCase("Active") && expDate(account) > System.currentTimeMillis() / 1000L;
    }

    static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
        return "http://" + host;
    }

    // ---------------------------------------------------------------- player_api.php

    static void playerApi(HttpExchange exchange, Map<String, String> q) throws IOException {
        String action = q.getOrDefault("action", "");
        Rec account = account(q.get("username"), q.get("password"));
        if (account == null) {
            sendJson(exchange, action.isEmpty() ? 200 : 401, obj("user_info", obj("auth", 0)));
            return;
        }
        if (action.isEmpty()) {
            sendJson(exchange, 200, accountInfo(exchange, account));
            return;
        }
        if (!usable(account)) {
            sendJson(exchange, 403, obj("user_info", userInfo(account)));
            return;
        }
        String base = base(exchange);
        String category = q.getOrDefault("category_id", "");
        Object answer = switch (action) {
            case "get_live_categories" -> categoryList("live");
            case "get_vod_categories" -> categoryList("vod");
            case "get_series_categories" -> categoryList("series");
            case "get_radio_categories" -> radioActions ? categoryList("radio") : null;
            case "get_live_streams" -> liveStreams(base).stream().filter(s -> inCategory(s, category)).toList();
            case "get_vod_streams" -> all("film").stream().map(f -> vodStream(base, f)).filter(s -> inCategory(s, category)).toList();
            case "get_series" -> all("series").stream().map(s -> series(base, s)).filter(s -> inCategory(s, category)).toList();
            case "get_radio_streams" -> radioActions
                ? all("radio").stream().map(r -> radio(base, r, true)).filter(s -> inCategory(s, category)).toList() : null;
            case "get_vod_info" -> vodInfo(base, find("film", q.getOrDefault("vod_id", "")));
            case "get_series_info" -> seriesInfo(base, find("series", q.getOrDefault("series_id", "")));
            case "get_short_epg" -> shortEpg(find("channel", q.getOrDefault("stream_id", "")), q.get("limit"));
            default -> null;
        };
        if (answer != null) sendJson(exchange, 200, answer);
        else if (action.equals("get_vod_info") || action.equals("get_series_info")) sendJson(exchange, 404, obj("error", "not found"));
        else sendJson(exchange, 400, obj("error", "unknown action " + action));
    }

    static Map<String, Object> accountInfo(HttpExchange exchange, Rec account) {
        long now = System.currentTimeMillis() / 1000L;
        return obj(
            "user_info", userInfo(account), "server_info", obj(
                "url", exchange.getLocalAddress().getHostString(),
                "port", String.valueOf(exchange.getLocalAddress().getPort()), "https_port", "",
                "server_protocol", "http", "rtmp_port", "", "timezone", "UTC", "timestamp_now", now,
                "time_now", DATE_TIME.format(Instant.ofEpochSecond(now))));
    }

    static Map<String, Object> userInfo(Rec account) {
        // Several user_info fields are fixed in this stub: active_cons is always "0", is_trial is
        // always "0", and allowed_output_formats is always ["ts"]. max_connections is only echoed
        // back and is never checked when a stream is opened. A real panel reports the account's
        // current connections and configured formats, and refuses streams beyond the connection
        // limit.
        return obj(
            "username", account.id, "password", account.s("password"), "message", "", "auth", 1,
            "status", account.s("status"), "exp_date", String.valueOf(expDate(account)), "is_trial", "0",
            "active_cons", "0", "created_at", String.valueOf(startSeconds - 400 * 86_400L),
            "max_connections", account.s("max_connections", "1"), "allowed_output_formats", List.of("ts"));
    }

    static boolean inCategory(Map<String, Object> item, String categoryId) {
        return categoryId.isEmpty() || categoryId.equals(item.get("category_id"));
    }

    static List<Map<String, Object>> categoryList(String section) {
        return categories(section).stream()
            .map(c -> obj("category_id", c.id, "category_name", c.s("name"), "parent_id", 0)).toList();
    }

    static String added(Rec item) { return String.valueOf(startSeconds - 30 * 86_400L + item.num() % 1000 * 60L); }

    static String icon(String base, Rec item) { return base + "/images/" + item.kind + "-" + item.id + ".png"; }

    static String backdrop(String base, Rec item) { return base + "/images/" + item.kind + "-" + item.id + "-backdrop.png"; }

    /** The live list: the channels, then (radios without their own actions) the radios in the live "Radio" category. */
    static List<Map<String, Object>> liveStreams(String base) {
        List<Map<String, Object>> streams = new ArrayList<>();
        for (Rec channel : all("channel")) {
            streams.add(obj(
                "num", streams.size() + 1, "name", channel.s("name"), "stream_type", "live",
                "stream_id", channel.num(), "stream_icon", icon(base, channel),
                "epg_channel_id", channel.s("epg_channel_id"), "added", added(channel),
                "is_adult", channel.s("is_adult", "0"), "category_id", channel.s("category_id"),
                "category_ids", List.of(Integer.parseInt(channel.s("category_id"))), "custom_sid", "",
                "tv_archive", 0, "direct_source", "", "tv_archive_duration", 0));
        }
        if (!radioActions) {
            for (Rec radio : all("radio")) {
                Map<String, Object> item = radio(base, radio, false);
                item.put("num", streams.size() + 1);
                streams.add(item);
            }
        }
        return streams;
    }

    /** A radio station, as get_radio_streams lists it or (asRadio false) as a stream of the live "Radio" category. */
    static Map<String, Object> radio(String base, Rec radio, boolean asRadio) {
        String categoryId = asRadio ? radio.s("category_id") : categories("live").stream()
            .filter(c -> c.s("section").equals("live-radios")).map(c -> c.id).findFirst().orElse("");
        Map<String, Object> item = obj(
            "num", all("radio").indexOf(radio) + 1, "name", radio.s("name"), "stream_type", "radio_streams",
            "stream_id", radio.num(), "stream_icon", icon(base, radio), "epg_channel_id", "",
            "added", added(radio), "category_id", categoryId,
            "category_ids", List.of(Integer.parseInt(categoryId)), "custom_sid", "", "direct_source", "");
        if (asRadio) item.put("container_extension", radio.s("container_extension", "ts"));
        return item;
    }

    static double rating(Rec item) { return item.s("rating").isEmpty() ? 0 : Double.parseDouble(item.s("rating")); }

    static String duration(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    static Map<String, Object> vodStream(String base, Rec film) {
        return obj(
            "num", all("film").indexOf(film) + 1, "name", film.s("name"), "title", film.s("name"),
            "year", film.s("year"), "stream_type", "movie", "stream_id", film.num(),
            "stream_icon", icon(base, film), "rating", film.s("rating"),
            "rating_5based", Math.round(rating(film) * 5) / 10.0, "tmdb", film.s("tmdb_id"),
            "added", added(film), "is_adult", "0", "category_id", film.s("category_id"),
            "category_ids", List.of(Integer.parseInt(film.s("category_id"))),
            "container_extension", film.s("container_extension", "mp4"), "custom_sid", "", "direct_source", "");
    }

    static Map<String, Object> vodInfo(String base, Rec film) {
        if (film == null) return null;
        long seconds = film.n("duration_secs");
        return obj(
            "info", obj(
                "kinopoisk_url", "", "tmdb_id", film.s("tmdb_id"), "name", film.s("name"),
                "o_name", film.s("name"), "cover_big", icon(base, film), "movie_image", icon(base, film),
                "releasedate", film.s("releasedate"), "episode_run_time", String.valueOf(seconds / 60),
                "youtube_trailer", film.s("youtube_trailer"), "director", film.s("director"),
                "actors", film.s("cast"), "cast", film.s("cast"), "description", film.s("plot"),
                "plot", film.s("plot"), "age", "", "country", film.s("country"), "genre", film.s("genre"),
                "backdrop_path", List.of(backdrop(base, film)), "duration_secs", seconds,
                "duration", duration(seconds), "bitrate", 0, "rating", film.s("rating"), "status", "Released"),
            "movie_data", obj(
                "stream_id", film.num(), "name", film.s("name"), "title", film.s("name"),
                "year", film.s("year"), "added", added(film), "category_id", film.s("category_id"),
                "category_ids", List.of(Integer.parseInt(film.s("category_id"))),
                "container_extension", film.s("container_extension", "mp4"), "custom_sid", "",
                "direct_source", ""));
    }

    static Map<String, Object> series(String base, Rec series) {
        Map<String, Object> item = obj("num", all("series").indexOf(series) + 1);
        item.putAll(seriesFields(base, series));
        item.put("series_id", series.num());
        item.put("category_id", series.s("category_id"));
        item.put("category_ids", List.of(Integer.parseInt(series.s("category_id"))));
        return item;
    }

    static Map<String, Object> seriesFields(String base, Rec series) {
        return obj(
            "name", series.s("name"), "title", series.s("name"), "year", series.s("year"),
            "stream_type", "series", "cover", icon(base, series), "plot", series.s("plot"),
            "cast", series.s("cast"), "director", series.s("director"), "genre", series.s("genre"),
            "releaseDate", series.s("releasedate"), "release_date", series.s("releasedate"),
            "last_modified", added(series), "rating", series.s("rating"),
            "rating_5based", Math.round(rating(series) * 5) / 10.0,
            "backdrop_path", List.of(backdrop(base, series)), "youtube_trailer", series.s("youtube_trailer"),
            "tmdb", series.s("tmdb_id"), "episode_run_time", series.s("episode_run_time"),
            "country", series.s("country"));
    }

    static Map<String, Object> seriesInfo(String base, Rec series) {
        if (series == null) return null;
        TreeMap<Integer, List<Rec>> bySeason = all("episode").stream()
            .filter(e -> e.s("series_id").equals(series.id))
            .collect(Collectors.groupingBy(e -> (int) e.n("season"), TreeMap::new, Collectors.toList()));
        List<Map<String, Object>> seasons = new ArrayList<>();
        Map<String, Object> episodes = new LinkedHashMap<>();
        bySeason.forEach((season, list) -> {
            list = list.stream().sorted((a, b) -> Long.compare(a.n("episode_num"), b.n("episode_num"))).toList();
            seasons.add(obj(
                "air_date", list.get(0).s("releasedate"), "episode_count", list.size(),
                "id", series.num() * 100 + season, "name", "Season " + season, "overview", "",
                "season_number", season, "vote_average", 0, "cover", icon(base, series),
                "cover_big", icon(base, series)));
            episodes.put(String.valueOf(season), list.stream().map(e -> obj(
                "id", e.id, "episode_num", (int) e.n("episode_num"), "title", e.s("title"),
                "container_extension", e.s("container_extension", "mp4"), "info", obj(
                    "tmdb_id", "", "releasedate", e.s("releasedate"), "plot", e.s("plot"),
                    "duration_secs", e.n("duration_secs"), "duration", duration(e.n("duration_secs")),
                    "movie_image", icon(base, e), "bitrate", 0, "rating", "", "season", String.valueOf(season),
                    "cover_big", icon(base, e)),
                "custom_sid", "", "added", added(e), "season", season, "direct_source", "")).toList());
        });
        Map<String, Object> info = seriesFields(base, series);
        info.put("category_id", series.s("category_id"));
        return obj("seasons", seasons, "info", info, "episodes", episodes);
    }

    /** The programme on air now and the ones after it (limit, 3 by default): the channel's programmes repeat from 00:00 UTC. */
    static Map<String, Object> shortEpg(Rec channel, String limitParam) {
        List<Map<String, Object>> listings = new ArrayList<>();
        List<String[]> programmes = channel == null ? List.of() : channel.all("programme").stream()
            .map(p -> p.split("\\s*\\|\\s*", 3)).toList();
        if (!programmes.isEmpty()) {
            int limit = limitParam == null || limitParam.isEmpty() ? 3 : Math.max(1, Integer.parseInt(limitParam));
            long now = System.currentTimeMillis() / 1000L;
            long start = now - now % 86_400L;
            int index = 0;
            while (start + Long.parseLong(programmes.get(index)[0]) * 60 <= now) {
                start += Long.parseLong(programmes.get(index)[0]) * 60;
                index = (index + 1) % programmes.size();
            }
            for (int i = 0; i < limit; i++) {
                String[] programme = programmes.get(index);
                long end = start + Long.parseLong(programme[0]) * 60;
                listings.add(obj(
                    "id", String.valueOf(start / 60 * 10_000 + channel.num() % 10_000),
                    "epg_id", channel.s("epg_channel_id"), "title", base64(programme[1]), "lang", "en",
                    "start", DATE_TIME.format(Instant.ofEpochSecond(start)),
                    "end", DATE_TIME.format(Instant.ofEpochSecond(end)),
                    "description", base64(programme.length > 2 ? programme[2] : ""),
                    "channel_id", channel.s("epg_channel_id"), "start_timestamp", String.valueOf(start),
                    "stop_timestamp", String.valueOf(end), "end_timestamp", String.valueOf(end)));
                start = end;
                index = (index + 1) % programmes.size();
            }
        }
        return obj("epg_listings", listings);
    }

    static String base64(String text) { return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)); }

    // ---------------------------------------------------------------- M3U

    /** The account's live streams as an M3U playlist (m3u_plus: with tvg-* and group-title attributes). */
    static String m3u(HttpExchange exchange, Rec account, boolean plus) {
        String base = base(exchange);
        Map<String, String> groups = categories("live").stream().collect(Collectors.toMap(c -> c.id, c -> c.s("name")));
        StringBuilder out = new StringBuilder("#EXTM3U\n");
        for (Map<String, Object> s : liveStreams(base)) {
            String name = (String) s.get("name");
            out.append("#EXTINF:-1");
            if (plus) {
                out.append(" tvg-id=\"").append(s.get("epg_channel_id")).append("\" tvg-name=\"").append(name)
                    .append("\" tvg-logo=\"").append(s.get("stream_icon")).append("\" group-title=\"")
                    .append(groups.get((String) s.get("category_id"))).append('"');
            }
            out.append(',').append(name).append('\n')
                .append(base).append("/live/").append(account.id).append('/').append(account.s("password"))
                .append('/').append(s.get("stream_id")).append(".ts\n");
        }
        return out.toString();
    }

    static void sendM3u(HttpExchange exchange, String playlist, boolean gzipFile) throws IOException {
        byte[] body = playlist.getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (gzipFile) {
            send(exchange, 200, "application/gzip", gzip(body));
        } else if (accept != null && accept.contains("gzip")) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            send(exchange, 200, "audio/x-mpegurl", gzip(body));
        } else {
            send(exchange, 200, "audio/x-mpegurl", body);
        }
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) { zip.write(data); }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- streams

    static void stream(HttpExchange exchange, String kind, String username, String password, String id, String ext) throws IOException {
        Rec account = account(username, password);
        if (account == null) { sendText(exchange, 401, "text/plain", "invalid credentials"); return; }
        if (!usable(account)) { sendText(exchange, 403, "text/plain", "account " + account.s("status")); return; }
        Rec item = null;
        String file = null, type = null;
        // A channel here is the finite file live.ts, served with Content-Length and Range like a
        // film, so playback stops at its last byte. A real panel's live stream runs without end
        // and has no length to seek in.
        if (kind.equals("live") && (item = find("channel", id)) != null && ext.equals("ts")) {
            file = "live.ts"; type = "video/mp2t";
        } else if (kind.equals("live") && (item = find("radio", id)) != null && (ext.equals("ts") || ext.equals("mp3"))) {
            file = "radio." + ext; type = ext.equals("ts") ? "video/mp2t" : "audio/mpeg";
        } else if (kind.equals("movie") && (item = find("film", id)) != null && ext.equals(item.s("container_extension", "mp4"))) {
            file = "video." + ext; type = "video/" + ext;
        } else if (kind.equals("series") && (item = find("episode", id)) != null && ext.equals(item.s("container_extension", "mp4"))) {
            file = "video." + ext; type = "video/" + ext;
        }
        if (file == null) { sendText(exchange, 404, "text/plain", "no such stream"); return; }
        byte[] media = Files.readAllBytes(dataDir.resolve(file));
        Headers headers = exchange.getResponseHeaders();
        boolean head = exchange.getRequestMethod().equals("HEAD");

        if (item.kind.equals("radio") && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))) {
            // A radio like a SHOUTcast/Icecast server: no length, no range, a metadata block every ICY_METAINT bytes.
            headers.set("Content-Type", type);
            lowerCaseHeader(headers, "icy-metaint", String.valueOf(ICY_METAINT));
            lowerCaseHeader(headers, "icy-name", item.s("name"));
            lowerCaseHeader(headers, "icy-br", item.s("bitrate"));
            List<String> titles = item.all("now_playing");
            String title = titles.isEmpty() ? "" : titles.get((int) (System.currentTimeMillis() / 180_000L % titles.size()));
            if (head) { exchange.sendResponseHeaders(200, -1); return; }
            // A length of 0 makes the JDK server send the body with chunked transfer encoding.
            // Real ICY radio servers send the raw stream with neither a length nor chunking. This
            // radio also ends after one pass over radio.mp3 or radio.ts instead of playing on.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] meta = icyBlock("StreamTitle='" + title.replace("'", "") + "';");
                for (int at = 0; at < media.length; at += ICY_METAINT) {
                    out.write(media, at, Math.min(ICY_METAINT, media.length - at));
                    if (at + ICY_METAINT <= media.length) out.write(meta);
                }
            }
            return;
        }

        int from = 0, to = media.length - 1, code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, media.length - Integer.parseInt(m.group(2)));
            } else {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = (int) Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from >= media.length || from > to) {
                headers.set("Content-Range", "bytes */" + media.length);
                sendText(exchange, 416, "text/plain", "range not satisfiable");
                return;
            }
            code = 206;
            headers.set("Content-Range", "bytes " + from + "-" + to + "/" + media.length);
        }
        headers.set("Accept-Ranges", "bytes");
        headers.set("Content-Type", type);
        if (head) {
            headers.set("Content-Length", String.valueOf(to - from + 1));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) { out.write(media, from, to - from + 1); }
    }

    /**
     * Sets a header under its lower-case name, as radio servers send icy-* headers. Headers.set
     * would send "Icy-metaint", and the JVM's HttpURLConnection (the players' DefaultHttpDataSource
     * under Robolectric) gives the headers in a case-sensitive map where "icy-metaint" is then
     * missing, so the name goes into the map inside Headers (Unsafe: no --add-opens needed).
     */
    static void lowerCaseHeader(Headers headers, String name, String value) {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            @SuppressWarnings("unchecked")
            Map<String, List<String>> map = (Map<String, List<String>>) unsafe.getObject(headers,
                unsafe.objectFieldOffset(Headers.class.getDeclaredField("map")));
            map.put(name, new ArrayList<>(List.of(value)));
        } catch (ReflectiveOperationException | RuntimeException error) {
            headers.set(name, value);
        }
    }

    /** An ICY metadata block: one length byte (in 16-byte units), then the text padded with zeros. */
    static byte[] icyBlock(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int units = Math.min(255, (bytes.length + 15) / 16);
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(bytes, 0, block, 1, Math.min(bytes.length, units * 16));
        return block;
    }

    // ---------------------------------------------------------------- output

    /** JSON as the app reads it: nulls kept, numbers read as Long or Double. */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).setStrictness(Strictness.STRICT).create();

    static void sendJson(HttpExchange exchange, int code, Object value) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    /** A map keeping its keys' order, from key, value, key, value... */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
