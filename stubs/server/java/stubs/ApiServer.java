// Stand-in for the music service's API and update servers, for tests and the start under Robolectric.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves /api/ (app Basic credentials plus a per-user access_token in the query), /utils/ (the
 * version check) and /media/ (covers) from one data file, keeping favourites, ratings, logs and
 * tokens in memory. Answers the app must read as errors come as HTTP 200 with an "error" object.
 */
public class ApiServer {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Set<String> TOKEN_ROUTES = Set.of(
            "GET user", "GET playlists", "GET playlists/{id}/tracks", "POST playlists/{id}/favorite",
            "DELETE playlists/{id}/favorite", "POST tracks/{id}/likes", "POST log", "GET ping",
            "GET schedule", "GET tracks/{id}/stream");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject data;
    private final Path mediaDir;
    private final String appCredentials;                                     // "login:password"
    private final Map<String, JsonObject> users = new LinkedHashMap<>();     // email -> user
    private final Map<Integer, JsonObject> playlists = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> tracks = new LinkedHashMap<>();
    private final Map<Integer, String> categories = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();              // token -> email
    private final Map<String, Set<Integer>> favorites = new HashMap<>();     // email -> playlist ids
    private final Map<Integer, Integer> ratings = new LinkedHashMap<>();
    private final List<JsonObject> receivedLogs = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    /** One request as the router sees it; user is filled in once known, for the log line. */
    private static final class Call {
        final String method, path, auth, body;
        final Map<String, String> query;
        String user = "-";

        Call(String method, String path, Map<String, String> query, String auth, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.auth = auth;
            this.body = body;
        }
    }

    private record Reply(int status, String type, byte[] body, String outcome) {
    }

    public ApiServer(Path dataFile) {
        try {
            data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mediaDir = dataFile.toAbsolutePath().getParent().resolve("media");
        JsonObject app = data.getAsJsonObject("app");
        appCredentials = app.get("login").getAsString() + ":" + app.get("password").getAsString();
        for (JsonObject u : objects("users")) {
            String email = u.get("email").getAsString().toLowerCase();
            users.put(email, u);
            Set<Integer> fav = new TreeSet<>();
            if (u.has("favorites")) u.getAsJsonArray("favorites").forEach(f -> fav.add(f.getAsInt()));
            favorites.put(email, fav);
        }
        for (JsonObject c : objects("categories")) categories.put(c.get("id").getAsInt(), c.get("name").getAsString());
        for (JsonObject p : objects("playlists")) playlists.put(p.get("id").getAsInt(), p);
        for (JsonObject t : objects("tracks")) tracks.put(t.get("id").getAsInt(), t);
    }

    public ApiServer start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    public String appStartUrl() {
        return "http://127.0.0.1:" + getPort() + "/utils/";
    }

    public synchronized List<String> log() {
        return List.copyOf(log);
    }

    public synchronized List<JsonObject> receivedLogs() {
        return receivedLogs.stream().map(JsonObject::deepCopy).toList();
    }

    public synchronized Map<Integer, Integer> ratings() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(ratings));
    }

    public synchronized Set<Integer> favorites(String email) {
        return Collections.unmodifiableSet(new TreeSet<>(favorites.getOrDefault(email.toLowerCase(), Set.of())));
    }

    public static void main(String[] args) {
        Path dataFile = Paths.get(args.length > 0 ? args[0] : "stubs/server/data.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        ApiServer s = new ApiServer(dataFile).start(port);
        System.out.println("Stub API server: " + s.baseUrl() + " (update server: " + s.appStartUrl() + ")");
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Call call = new Call(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    parseQuery(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders().getFirst("Authorization"), body);
            Reply reply;
            try {
                reply = route(call);
            } catch (IOException | RuntimeException e) {
                reply = new Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8), "500 " + e);
            }
            String line = call.method + " " + call.path + " " + call.user + " " + reply.outcome();
            synchronized (this) {
                log.add(line);
            }
            System.out.println(line);
            ex.getResponseHeaders().set("Content-Type", reply.type());
            if (reply.status() == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"api\"");
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            if (reply.body().length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body());
                }
            }
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private Reply json(JsonElement root) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(root).getBytes(StandardCharsets.UTF_8), "200 ok");
    }

    private Reply ok(JsonElement payload) {
        JsonObject root = new JsonObject();
        root.add("data", payload);
        return json(root);
    }

    private Reply error(int code, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        JsonObject root = new JsonObject();
        root.add("error", err);
        Reply r = json(root);
        return new Reply(200, r.type(), r.body(), "200 error " + code + ": " + message);
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), "404 not found");
    }

    private Reply file(Path file, String type) throws IOException {
        return new Reply(200, type, Files.readAllBytes(file), "200 ok (" + Files.size(file) + " bytes)");
    }

    // ---- Routing ----

    private synchronized Reply route(Call c) throws IOException {
        if (c.method.equals("GET") && c.path.startsWith("/media/")) return media(c.path.substring("/media/".length()));
        if (c.method.equals("GET") && c.path.equals("/utils/get-cm-version.php")) return json(data.get("version"));
        if (!c.path.startsWith("/api/")) return notFound();
        if (!appCredentialsOk(c.auth)) {
            return new Reply(401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8),
                    c.auth == null ? "401 no app credentials" : "401 wrong app credentials");
        }

        // "playlists/12/tracks" -> key "GET playlists/{id}/tracks", id 12
        String[] seg = c.path.substring("/api/".length()).split("/");
        int id = -1;
        for (int i = 0; i < seg.length; i++) {
            if (seg[i].matches("-?\\d{1,9}")) {
                id = Integer.parseInt(seg[i]);
                seg[i] = "{id}";
            }
        }
        String key = c.method + " " + String.join("/", seg);
        if (key.equals("POST access_token")) return login(c);
        if (!TOKEN_ROUTES.contains(key)) return notFound();

        String token = c.query.get("access_token");
        String email = token == null ? null : tokens.get(token);
        if (email == null) {
            Reply err = error(401, token == null || token.isEmpty() ? "Missing access_token" : "Invalid access_token");
            if (!key.equals("GET tracks/{id}/stream")) return err;
            // The app reads the stream's first line and looks for "error" and "access_token".
            byte[] body = (new String(err.body(), StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8);
            return new Reply(200, err.type(), body, err.outcome());
        }
        c.user = email;

        switch (key) {
            case "GET user": {
                JsonObject u = users.get(email), o = new JsonObject();
                o.add("id", u.get("id"));
                o.add("email", u.get("email"));
                o.add("download_limit", u.get("download_limit"));
                return ok(o);
            }
            case "GET playlists":
                return ok(playlistList(email));
            case "GET playlists/{id}/tracks":
                return playlists.containsKey(id) ? ok(playlistTracks(id)) : error(404, "Playlist not found");
            case "POST playlists/{id}/favorite":
            case "DELETE playlists/{id}/favorite": {
                if (!playlists.containsKey(id)) return error(404, "Playlist not found");
                Set<Integer> fav = favorites.computeIfAbsent(email, e -> new TreeSet<>());
                if (c.method.equals("POST")) fav.add(id); else fav.remove(id);
                return ok(new JsonPrimitive(true));
            }
            case "POST tracks/{id}/likes": {
                if (!tracks.containsKey(id)) return error(404, "Track not found");
                JsonObject b = parseObject(c.body);
                if (b == null || !b.has("value")) return error(400, "Missing value");
                int value = b.get("value").getAsInt();
                if (value != 1 && value != -1) return error(400, "value must be 1 or -1");
                ratings.put(id, value);
                return ok(new JsonPrimitive(true));
            }
            case "POST log": {
                JsonObject b = parseObject(c.body);
                if (b == null || !b.has("log") || !b.get("log").isJsonArray()) return error(400, "Missing log");
                int n = 0;
                for (JsonElement e : b.getAsJsonArray("log")) {
                    if (e.isJsonObject()) {
                        receivedLogs.add(e.getAsJsonObject());
                        n++;
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("received", n);
                return ok(o);
            }
            case "GET ping":
                return ok(ping());
            case "GET schedule": {
                JsonObject o = new JsonObject();
                o.add("list", data.getAsJsonArray("schedule").deepCopy());
                o.add("ads", data.getAsJsonArray("ads").deepCopy());
                return ok(o);
            }
            case "GET tracks/{id}/stream": {
                JsonObject t = tracks.get(id);
                if (t == null) return notFound();
                Path f = mediaFile(t.get("file").getAsString());
                return f == null ? notFound() : file(f, "audio/mpeg");
            }
            default:
                return notFound();
        }
    }

    private boolean appCredentialsOk(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return decoded.equals(appCredentials);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // ---- Endpoints ----

    private Reply login(Call c) {
        JsonObject b = parseObject(c.body);
        String email = b != null && b.has("email") ? b.get("email").getAsString().trim().toLowerCase() : "";
        String password = b != null && b.has("password") ? b.get("password").getAsString() : "";
        if (!email.isEmpty()) c.user = email;
        JsonObject u = users.get(email);
        if (u == null || !u.get("password").getAsString().equals(password)) return error(401, "Wrong credentials");
        tokens.values().removeIf(email::equals); // one live token per user: the old one stops working
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, email);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        return ok(o);
    }

    private JsonArray playlistList(String email) {
        JsonArray list = new JsonArray();
        Set<Integer> fav = favorites.getOrDefault(email, Set.of());
        for (JsonObject p : playlists.values()) {
            int id = p.get("id").getAsInt(), category = p.get("category_id").getAsInt();
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.add("title", p.get("title"));
            o.add("name", p.get("name"));
            o.addProperty("category_id", category);
            o.addProperty("category_name", categories.getOrDefault(category, ""));
            o.addProperty("favorite", fav.contains(id));
            o.add("description", p.get("description"));
            o.addProperty("cover", "http://127.0.0.1:" + getPort() + "/media/" + p.get("cover").getAsString());
            list.add(o);
        }
        return list;
    }

    private JsonArray playlistTracks(int playlistId) {
        JsonArray list = new JsonArray();
        for (JsonObject t : tracks.values()) {
            boolean inPlaylist = false;
            for (JsonElement p : t.getAsJsonArray("playlists")) inPlaylist |= p.getAsInt() == playlistId;
            if (!inPlaylist) continue;
            JsonObject o = new JsonObject();
            o.add("id", t.get("id"));
            o.add("artist", t.get("artist"));
            o.add("title", t.get("title"));
            list.add(o);
        }
        return list;
    }

    /** The weekly schedule and ads laid onto the current week, Monday to Sunday, local time. */
    private JsonObject ping() {
        LocalDateTime now = LocalDateTime.now();
        LocalDate monday = now.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        JsonArray timeline = new JsonArray();
        for (JsonObject s : objects("schedule")) {
            LocalDate day = monday.plusDays(s.get("day").getAsInt() - 1);
            LocalDateTime start = day.atTime(LocalTime.parse(s.get("start").getAsString()));
            LocalDateTime end = day.atTime(LocalTime.parse(s.get("end").getAsString()));
            if (!end.isAfter(start)) end = end.plusDays(1); // e.g. 22:00-02:00 runs past midnight
            JsonObject o = new JsonObject();
            o.addProperty("start", STAMP.format(start));
            o.addProperty("end", STAMP.format(end));
            o.add("playlist", s.get("playlist"));
            timeline.add(o);
        }
        JsonArray adverts = new JsonArray();
        for (JsonObject a : objects("ads")) {
            LocalDate day = monday.plusDays(a.get("day").getAsInt() - 1);
            JsonArray paths = new JsonArray();
            a.getAsJsonArray("tracks").forEach(t -> paths.add("/api/tracks/" + t.getAsInt() + "/stream"));
            JsonObject o = new JsonObject();
            o.addProperty("start", STAMP.format(day.atTime(LocalTime.parse(a.get("start").getAsString()))));
            o.add("tracks", paths);
            adverts.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("time", STAMP.format(now));
        o.addProperty("timeline_active", timeline.size() > 0 ? 1 : 0);
        o.add("timeline", timeline);
        o.add("advert", adverts);
        return o;
    }

    private Reply media(String name) throws IOException {
        Path f = mediaFile(name);
        if (f == null) return notFound();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".mp3") ? "audio/mpeg" : "image/jpeg";
        return file(f, type);
    }

    /** A file directly inside the media folder, or null; names with a path in them are refused. */
    private Path mediaFile(String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
        Path f = mediaDir.resolve(name);
        return Files.isRegularFile(f) ? f : null;
    }

    // ---- Small helpers ----

    private List<JsonObject> objects(String member) {
        List<JsonObject> list = new ArrayList<>();
        if (data.has(member)) data.getAsJsonArray(member).forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    private static JsonObject parseObject(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
