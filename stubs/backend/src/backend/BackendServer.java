// Stand-in for the app's backend, which cannot be had: a small HTTP server on loopback (see below).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for the music player's backend, which cannot be had. It listens on 127.0.0.1 only
 * (port 18093 by default) and serves from a data folder (default {@code stubs/backend/data},
 * relative to the working directory):
 * <ul>
 * <li>GET files found in the data folder, in these shapes only:
 *   {@code Product/app/{App}/{prefix}{App}_Playlist{suffix}.json},
 *   {@code android{channel}/versions.json}, {@code playerbgimages/Theme.json},
 *   {@code playerbgimages/{name}.jpg}, {@code Product/app/{App}/mp3/{file}},
 *   {@code Product/app/{App}/lrc{suffix}/{name}.lrc}. Empty segments are ignored, so
 *   {@code //a/b} is {@code /a/b}; anything else is 404.</li>
 * <li>POST {@code LRCProject/LRCSrv.asmx/getMatchLRCWithLang} (form App, MediaDuraton in
 *   seconds, LRCs a comma list of names already shown, v, Lang): of the files in
 *   {@code Product/app/{App}/lrc/} not named in LRCs, the one whose last time tag is nearest
 *   MediaDuraton, as a JSON string of its lines joined by {@code \n} plus a line {@code L@name}
 *   (name: the file name less {@code .lrc});
 *   {@code ""} when none is left.</li>
 * <li>POST {@code musicapp_api/api/Users} logs in (form Email, Password as the app sends it):
 *   Code 0 with the user in Result, or Code 1005. PUT registers (Email, Password, Language,
 *   MemType, Status, App): Code 1007 when the email exists, else Code 0 with the new user.</li>
 * <li>PUT {@code musicapp_api/api/Favorites} (a JSON array of songs with UserID and FavType):
 *   replaces that user's songs with the uploaded ones (a song without FileName only names the
 *   user) and returns them all in Result.</li>
 * </ul>
 * Users are seeded from {@code users.json} in the data folder at each start; users and
 * favourites then live in memory only, nothing is written to the data folder.
 * <p>
 * From a test: {@code BackendServer b = new BackendServer(0, dataDir); b.start(); ...
 * b.getUrl(); ... b.stop();} (port 0 takes any free port). From a shell, after compiling this
 * folder: {@code java -cp CLASSES backend.BackendServer [port [dataFolder]]}; it runs until
 * killed.
 */
public final class BackendServer {
    public static final int DEFAULT_PORT = 18093;
    public static final Path DEFAULT_DATA = Paths.get("stubs", "backend", "data");

    /** The file shapes that are served; group 1 is the App where there is one. */
    private static final Pattern FILE = Pattern.compile(
            "Product/app/([^/]+)/(?:[^/]*\\1_Playlist[^/]*\\.json|mp3/[^/]+|lrc[^/]*/[^/]+\\.lrc)"
            + "|android[^/]*/versions\\.json|playerbgimages/(?:Theme\\.json|[^/]+\\.jpg)");
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d{1,2})(?:\\.(\\d{1,3}))?\\]");

    private static final String MATCH = "LRCProject/LRCSrv.asmx/getMatchLRCWithLang";
    private static final String USERS = "musicapp_api/api/Users";
    private static final String FAVORITES = "musicapp_api/api/Favorites";

    private final int requestedPort;
    private final Path data;
    private final List<Map<String, Object>> users = new ArrayList<>();
    private final Map<Long, List<Object>> favorites = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer() {
        this(DEFAULT_PORT, DEFAULT_DATA);
    }

    public BackendServer(int port) {
        this(port, DEFAULT_DATA);
    }

    public BackendServer(int port, Path dataFolder) {
        this.requestedPort = port;
        this.data = dataFolder.toAbsolutePath().normalize();
    }

    /** Seeds the users, binds 127.0.0.1 and starts serving. */
    public synchronized void start() throws IOException {
        if (server != null) return;
        synchronized (users) {
            users.clear();
            favorites.clear();
            Path seed = data.resolve("users.json");
            if (Files.isRegularFile(seed)) {
                for (Object user : (List<?>) Json.parse(Files.readString(seed, StandardCharsets.UTF_8))) {
                    users.add(asMap(user));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** The bound port (the chosen one when started with port 0). */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /** Base URL with a trailing slash, as the app's server entries have it. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path folder = args.length > 1 ? Paths.get(args[1]) : DEFAULT_DATA;
        BackendServer backend = new BackendServer(port, folder);
        backend.start();
        System.out.println("Backend stand-in on " + backend.getUrl() + " serving " + backend.data);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = pathOf(ex.getRequestURI());
            String method = ex.getRequestMethod();
            if (path == null) {
                send(ex, 404, "text/plain", "Not found");
            } else if (path.equals(MATCH) && method.equals("POST")) {
                matchLyric(ex, form(ex));
            } else if (path.equals(USERS) && method.equals("POST")) {
                login(ex, form(ex));
            } else if (path.equals(USERS) && method.equals("PUT")) {
                register(ex, form(ex));
            } else if (path.equals(FAVORITES) && method.equals("PUT")) {
                syncFavorites(ex, body(ex));
            } else if (method.equals("GET")) {
                sendFile(ex, path);
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (IllegalArgumentException | ClassCastException e) {
            send(ex, 400, "text/plain", "Bad request: " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    /**
     * The request path relative to the root, percent-decoded, empty segments dropped; null for a
     * "." or ".." segment. A path starting with "//" is read from the raw text, since URI takes
     * its first segment for an authority.
     */
    private static String pathOf(URI uri) {
        String raw = uri.getRawSchemeSpecificPart();
        int query = raw.indexOf('?');
        if (query >= 0) raw = raw.substring(0, query);
        String decoded = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
        List<String> segments = new ArrayList<>();
        for (String segment : decoded.split("/")) {
            if (segment.equals(".") || segment.equals("..")) return null;
            if (!segment.isEmpty()) segments.add(segment);
        }
        return String.join("/", segments);
    }

    private void sendFile(HttpExchange ex, String path) throws IOException {
        Path file = data.resolve(path).normalize();
        if (!FILE.matcher(path).matches() || !file.startsWith(data) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        String type = path.endsWith(".json") ? "application/json; charset=utf-8"
                : path.endsWith(".lrc") ? "text/plain; charset=utf-8"
                : path.endsWith(".jpg") ? "image/jpeg"
                : path.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private void matchLyric(HttpExchange ex, Map<String, String> form) throws IOException {
        String app = form.getOrDefault("App", "");
        double seconds = Double.parseDouble(form.getOrDefault("MediaDuraton", "").trim());
        Set<String> shown = new HashSet<>();
        for (String name : form.getOrDefault("LRCs", "").split(",")) {
            shown.add(name.trim());
        }
        Path apps = data.resolve("Product").resolve("app");
        Path dir = apps.resolve(app).normalize().resolve("lrc");
        Path best = null;
        double bestGap = 0;
        if (dir.getParent().getParent().equals(apps) && Files.isDirectory(dir)) {
            List<Path> files;
            try (Stream<Path> list = Files.list(dir)) {
                files = list.filter(p -> p.getFileName().toString().endsWith(".lrc")).sorted().toList();
            }
            for (Path file : files) {
                if (shown.contains(lrcName(file))) continue;
                long last = lastTimeTag(Files.readAllLines(file, StandardCharsets.UTF_8));
                double gap = Math.abs(last / 1000.0 - seconds);
                if (last >= 0 && (best == null || gap < bestGap)) {
                    best = file;
                    bestGap = gap;
                }
            }
        }
        String text = "";
        if (best != null) {
            StringBuilder lyric = new StringBuilder();
            for (String line : Files.readAllLines(best, StandardCharsets.UTF_8)) {
                lyric.append(line.replace("\uFEFF", "")).append('\n');
            }
            text = lyric.append("L@").append(lrcName(best)).toString();
        }
        send(ex, 200, "application/json; charset=utf-8", Json.write(text));
    }

    private static String lrcName(Path file) {
        String name = file.getFileName().toString();
        return name.substring(0, name.length() - ".lrc".length());
    }

    /**
     * The last time tag of the lines in milliseconds, with the fraction read as the app reads it
     * (hundredths; a third digit is dropped); -1 when there is none.
     */
    private static long lastTimeTag(List<String> lines) {
        long last = -1;
        for (String line : lines) {
            Matcher m = TIME_TAG.matcher(line);
            while (m.find()) {
                long fraction = m.group(3) == null ? 0 : Long.parseLong(m.group(3));
                last = (Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 1000
                        + (fraction > 99 ? fraction / 10 : fraction) * 10;
            }
        }
        return last;
    }

    private void login(HttpExchange ex, Map<String, String> form) throws IOException {
        String email = form.getOrDefault("Email", "");
        String password = form.getOrDefault("Password", "");
        synchronized (users) {
            Map<String, Object> user = findUser(email);
            if (user != null && !password.isEmpty() && password.equals(user.get("Password"))) {
                reply(ex, 0, "OK", user);
            } else {
                reply(ex, 1005, "Wrong email or password", null);
            }
        }
    }

    private void register(HttpExchange ex, Map<String, String> form) throws IOException {
        String email = form.getOrDefault("Email", "").trim();
        String password = form.getOrDefault("Password", "");
        if (email.isEmpty() || password.isEmpty()) {
            reply(ex, 1, "Email and Password are required", null);
            return;
        }
        synchronized (users) {
            if (findUser(email) != null) {
                reply(ex, 1007, "The email is already registered", null);
                return;
            }
            long id = 0;
            for (Map<String, Object> user : users) {
                id = Math.max(id, asLong(user.get("ID")));
            }
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("ID", id + 1);
            user.put("DisplayName", "");
            user.put("Email", email);
            user.put("Password", password);
            user.put("MemType", asLong(form.get("MemType")));
            user.put("Status", asLong(form.get("Status")));
            user.put("DeviceToken", "");
            user.put("App", form.getOrDefault("App", ""));
            user.put("Language", form.getOrDefault("Language", ""));
            users.add(user);
            reply(ex, 0, "OK", user);
        }
    }

    private void syncFavorites(HttpExchange ex, String body) throws IOException {
        long userId = 0;
        List<Object> songs = new ArrayList<>();
        for (Object item : (List<?>) Json.parse(body)) {
            Map<String, Object> song = asMap(item);
            if (userId == 0) userId = asLong(song.get("UserID"));
            Object fileName = song.get("FileName");
            if (fileName instanceof String && !((String) fileName).isEmpty()) songs.add(song);
        }
        if (userId == 0) userId = asLong(query(ex.getRequestURI()).get("ID"));
        synchronized (users) {
            boolean known = false;
            for (Map<String, Object> user : users) {
                known |= userId != 0 && asLong(user.get("ID")) == userId;
            }
            if (!known) {
                reply(ex, 1, "Unknown user", null);
                return;
            }
            favorites.put(userId, songs);
            reply(ex, 0, "OK", songs);
        }
    }

    private Map<String, Object> findUser(String email) {
        for (Map<String, Object> user : users) {
            if (email.equalsIgnoreCase(String.valueOf(user.get("Email")))) return user;
        }
        return null;
    }

    private static void reply(HttpExchange ex, int code, String message, Object result) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Code", (long) code);
        answer.put("Message", message);
        answer.put("Result", result);
        send(ex, 200, "application/json; charset=utf-8", Json.write(answer));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }

    /** A whole number from a JSON number or text, 0 when there is none. */
    private static long asLong(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return value == null ? 0 : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return decodePairs(body(ex));
    }

    private static Map<String, String> query(URI uri) {
        return decodePairs(uri.getRawQuery() == null ? "" : uri.getRawQuery());
    }

    /** Decodes {@code a=1&b=2} (form-urlencoded, UTF-8). */
    private static Map<String, String> decodePairs(String text) {
        Map<String, String> pairs = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            pairs.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return pairs;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
