/*
 * Stand-in for the media API used by the app (com.britetro.cobra), for the tests and for the
 * start command. The real service behind AppState.apiUrl cannot be reached, so this small server
 * answers the same requests on 127.0.0.1 only, computing every answer from catalogue.json (a
 * classpath resource beside this class) and the request parameters. Comments and demands are
 * kept in memory. Icons ("/icon/...") are served as small PNGs and streams ("/stream/...") as a
 * short finite MPEG-TS-like byte stream, both by this server. The activation ("mode=active") is a
 * licence check that this stand-in always refuses.
 */
package mediaapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class ApiStandIn {

    /** Path of the API endpoint; apiUrl() ends with "?" so the app can append "mode=..." directly. */
    private static final String API_PATH = "/v3/api.php";
    private static final String[] QUALITIES = {"480p", "720p", "1080p", "4k"};
    private static final int LATEST_MOVIES = 6;
    private static final int LATEST_SERIES = 4;
    private static final int STREAM_PACKETS = 348; // 348 * 188 bytes = 65,424 bytes
    private static final int TS_PACKET = 188;

    private static final int STATUS_OK = 100;
    private static final int STATUS_MISSING = 101;
    private static final int STATUS_UNKNOWN_ITEM = 102;

    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;
    private final String base;

    private final JSONObject catalogue;
    private final Map<String, JSONObject> moviesById = new LinkedHashMap<>();
    private final Map<String, JSONObject> seriesById = new LinkedHashMap<>();

    /** Comments per item, keyed "movie:ID" or "series:ID"; each list guarded by itself. */
    private final Map<String, List<Comment>> comments = Collections.synchronizedMap(new HashMap<>());
    private final List<String> demands = Collections.synchronizedList(new ArrayList<>());
    private final List<String> modes = Collections.synchronizedList(new ArrayList<>());

    private static final class Comment {
        final String name, dtime, comment, rating;
        final double ratingValue;

        Comment(String name, String dtime, String comment, String rating, double ratingValue) {
            this.name = name;
            this.dtime = dtime;
            this.comment = comment;
            this.rating = rating;
            this.ratingValue = ratingValue;
        }
    }

    private ApiStandIn(HttpServer server, ExecutorService executor, JSONObject catalogue) throws JSONException {
        this.server = server;
        this.executor = executor;
        this.port = server.getAddress().getPort();
        this.base = "http://127.0.0.1:" + port;
        this.catalogue = catalogue;
        JSONArray movies = catalogue.getJSONArray("movies");
        for (int i = 0; i < movies.length(); i++) {
            JSONObject m = movies.getJSONObject(i);
            moviesById.put(m.getString("id"), m);
        }
        JSONArray series = catalogue.getJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            JSONObject s = series.getJSONObject(i);
            seriesById.put(s.getString("id"), s);
        }
    }

    // ------------------------------------------------------------------ public API

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port). */
    public static ApiStandIn start(int port) {
        try {
            JSONObject catalogue = loadCatalogue();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "api-stand-in");
                t.setDaemon(true);
                return t;
            });
            ApiStandIn api = new ApiStandIn(server, executor, catalogue);
            server.createContext("/", api::handle);
            server.setExecutor(executor);
            server.start();
            return api;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("API stand-in could not start: " + e, e);
        }
    }

    /** Base address to assign to AppState.apiUrl; the app appends "mode=..." right after the "?". */
    public String apiUrl() {
        return base + API_PATH + "?";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Titles stored by mode=demand, URL-decoded, in arrival order. */
    public List<String> demands() {
        synchronized (demands) {
            return new ArrayList<>(demands);
        }
    }

    /** How many API requests of this mode arrived so far. */
    public int received(String mode) {
        synchronized (modes) {
            return Collections.frequency(modes, mode);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiStandIn api = start(port);
        System.out.println(api.apiUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP

    private static JSONObject loadCatalogue() throws IOException, JSONException {
        try (InputStream in = ApiStandIn.class.getResourceAsStream("catalogue.json")) {
            if (in == null) {
                throw new IOException("classpath resource mediaapi/catalogue.json is missing");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                sendJson(ex, 405, error(405, "only GET is supported"));
            } else if (path.startsWith("/icon/")) {
                send(ex, 200, "image/png", png(path));
            } else if (path.startsWith("/stream/")) {
                send(ex, 200, "video/mp2t", stream(path));
            } else if (path.equals(API_PATH)) {
                api(ex, parseQuery(ex.getRequestURI().getRawQuery()));
            } else {
                sendJson(ex, 404, error(404, "no such path: " + path));
            }
        } catch (Exception e) {
            try {
                sendJson(ex, 500, error(500, "stand-in failure: " + e));
            } catch (Exception ignored) {
                // the response may already be under way
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String mode = q.getOrDefault("mode", "");
        modes.add(mode);
        switch (mode) {
            case "active":
                sendJson(ex, 200, active(q).toString());
                return;
            case "channels":
                sendJson(ex, 200, channels().toString());
                return;
            case "packages":
                sendJson(ex, 200, packages().toString());
                return;
            case "movies_list":
                sendJson(ex, 200, moviesList(q.getOrDefault("catid", "all")).toString());
                return;
            case "movies_cat":
                sendJson(ex, 200, moviesCat(q.getOrDefault("parent", "")).toString());
                return;
            case "movies_latest":
                sendJson(ex, 200, moviesLatest(q.getOrDefault("parent", "all")).toString());
                return;
            case "movies_info": {
                JSONObject movie = moviesById.get(q.getOrDefault("movie_id", ""));
                if (movie == null) {
                    sendJson(ex, 404, error(404, "unknown movie_id: " + q.get("movie_id")));
                } else {
                    sendJson(ex, 200, new JSONArray().put(movieInfo(movie)).toString());
                }
                return;
            }
            case "series":
                sendJson(ex, 200, seriesGroups(q.getOrDefault("catid", "all")).toString());
                return;
            case "series_latest":
                sendJson(ex, 200, seriesLatest().toString());
                return;
            case "series_list":
                sendJson(ex, 200, seriesList(q.getOrDefault("catid", "all")).toString());
                return;
            case "series_details": {
                JSONObject series = seriesById.get(q.getOrDefault("catid", ""));
                if (series == null) {
                    sendJson(ex, 404, error(404, "unknown series (catid): " + q.get("catid")));
                } else {
                    sendJson(ex, 200, seriesDetails(series).toString());
                }
                return;
            }
            case "comment_add":
                sendJson(ex, 200, commentAdd(q).toString());
                return;
            case "comment_get":
                sendJson(ex, 200, commentGet(q).toString());
                return;
            case "demand":
                sendJson(ex, 200, demand(q).toString());
                return;
            default:
                sendJson(ex, 400, error(400, mode.isEmpty() ? "missing mode" : "unknown mode: " + mode));
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.putIfAbsent(decode(k), decode(v));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) { // malformed %-escape: keep the raw text
            return s;
        }
    }

    private static String error(int status, String message) {
        try {
            return new JSONObject().put("status", status).put("error", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Catalogue paths are relative to the stand-in; answers carry absolute URLs. */
    private String url(String path) {
        return path == null || path.isEmpty() ? "" : base + path;
    }

    // ------------------------------------------------------------------ modes

    /**
     * Licence check, always refused: status 2 when no code is given, 4 when the code is one the
     * catalogue lists as expired, 3 for any other (unknown) code. Never 0 or 1.
     */
    private JSONObject active(Map<String, String> q) throws JSONException {
        String code = q.getOrDefault("code", "").trim();
        JSONArray expired = catalogue.getJSONObject("activation").getJSONArray("expired_codes");
        boolean isExpired = false;
        for (int i = 0; i < expired.length(); i++) {
            if (expired.getString(i).equals(code)) {
                isExpired = true;
            }
        }
        JSONObject r = new JSONObject();
        if (code.isEmpty()) {
            r.put("status", 2).put("message", "Please enter your activation code.");
        } else if (isExpired) {
            r.put("status", 4).put("message", "Activation code " + code + " has expired.");
        } else {
            r.put("status", 3).put("message", "Activation code " + code + " is not valid.");
        }
        return r;
    }

    private JSONArray channels() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray chs = catalogue.getJSONArray("channels");
        for (int i = 0; i < chs.length(); i++) {
            JSONObject c = chs.getJSONObject(i);
            out.put(new JSONObject()
                    .put("id", c.getString("id"))
                    .put("view_order", c.getString("view_order"))
                    .put("stream_display_name", c.getString("name"))
                    .put("stream_icon", url(c.getString("icon")))
                    .put("stream_url", url(c.getString("stream")))
                    .put("category_id", c.getString("package")));
        }
        return out;
    }

    private JSONArray packages() throws JSONException {
        return categories(catalogue.getJSONArray("packages"));
    }

    /** [{id,category_name,category_icon}] from catalogue entries {id,name,icon}. */
    private JSONArray categories(JSONArray entries) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            out.put(category(entries.getJSONObject(i)));
        }
        return out;
    }

    private JSONObject category(JSONObject e) throws JSONException {
        return new JSONObject()
                .put("id", e.getString("id"))
                .put("category_name", e.getString("name"))
                .put("category_icon", url(e.getString("icon")));
    }

    private JSONObject movieItem(JSONObject m) throws JSONException {
        return new JSONObject()
                .put("id", m.getString("id"))
                .put("stream_display_name", m.getString("name"))
                .put("stream_icon", url(m.getString("icon")))
                .put("category_id", m.getString("category"))
                .put("year", m.getString("year"))
                .put("genre", m.getString("genre"));
    }

    private JSONArray moviesList(String catId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject m : moviesById.values()) {
            if ("all".equals(catId) || m.getString("category").equals(catId)) {
                out.put(movieItem(m));
            }
        }
        return out;
    }

    /** Ids of the movie categories under a parent ("all" = every category). */
    private List<JSONObject> movieCategories(String parent) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray cats = catalogue.getJSONArray("movie_categories");
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.getJSONObject(i);
            if ("all".equals(parent) || c.getString("parent").equals(parent)) {
                out.add(c);
            }
        }
        return out;
    }

    private JSONObject moviesCat(String parent) throws JSONException {
        List<JSONObject> cats = movieCategories(parent);
        TreeSet<String> years = new TreeSet<>();
        TreeSet<String> genres = new TreeSet<>();
        JSONArray catsOut = new JSONArray();
        for (JSONObject c : cats) {
            catsOut.put(category(c));
            for (JSONObject m : moviesById.values()) {
                if (m.getString("category").equals(c.getString("id"))) {
                    years.add(m.getString("year"));
                    genres.add(m.getString("genre"));
                }
            }
        }
        JSONArray yearsOut = new JSONArray();
        for (String y : years) {
            yearsOut.put(y);
        }
        JSONArray genresOut = new JSONArray();
        for (String g : genres) {
            genresOut.put(g);
        }
        return new JSONObject().put("years", yearsOut).put("genres", genresOut).put("cats", catsOut);
    }

    /** Newest first by the catalogue's "added" date, then by id (higher first). */
    private static List<JSONObject> newestFirst(Iterable<JSONObject> items) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : items) {
            list.add(o);
        }
        list.sort(Comparator.comparing((JSONObject o) -> o.optString("added"))
                .thenComparingLong(o -> Long.parseLong(o.optString("id")))
                .reversed());
        return list;
    }

    private JSONArray moviesLatest(String parent) throws JSONException {
        List<String> catIds = new ArrayList<>();
        for (JSONObject c : movieCategories(parent)) {
            catIds.add(c.getString("id"));
        }
        JSONArray out = new JSONArray();
        for (JSONObject m : newestFirst(moviesById.values())) {
            if (out.length() >= LATEST_MOVIES) {
                break;
            }
            if (catIds.contains(m.getString("category"))) {
                out.put(movieItem(m));
            }
        }
        return out;
    }

    private JSONObject streams(JSONObject catalogueStreams) throws JSONException {
        JSONObject out = new JSONObject();
        for (String quality : QUALITIES) {
            out.put(quality, url(catalogueStreams.optString(quality, "")));
        }
        return out;
    }

    private JSONObject movieInfo(JSONObject m) throws JSONException {
        return new JSONObject()
                .put("stream_display_name", m.getString("name"))
                .put("trailer", m.getString("trailer"))
                .put("movie_image", url(m.getString("image")))
                .put("genre", m.getString("genre"))
                .put("release_date", m.getString("release_date"))
                .put("plot", m.getString("plot"))
                .put("cast", m.getString("cast"))
                .put("duration", m.getString("duration"))
                .put("rating", m.getString("rating"))
                .put("user_rating", userRating("movie", m.getString("id")))
                .put("year", m.getString("year"))
                .put("MPAA", m.getString("mpaa"))
                .put("stream_url", streams(m.getJSONObject("streams")));
    }

    private JSONArray seriesGroups(String catId) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray groups = catalogue.getJSONArray("series_groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            if ("all".equals(catId) || g.getString("id").equals(catId)) {
                out.put(category(g));
            }
        }
        return out;
    }

    private JSONArray seriesLatest() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : newestFirst(seriesById.values())) {
            if (out.length() >= LATEST_SERIES) {
                break;
            }
            out.put(category(s));
        }
        return out;
    }

    private JSONArray seriesList(String catId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : seriesById.values()) {
            if ("all".equals(catId) || s.getString("group").equals(catId)) {
                out.put(category(s).put("parent_id", s.getString("group")));
            }
        }
        return out;
    }

    private JSONObject seriesDetails(JSONObject s) throws JSONException {
        JSONArray seasonsOut = new JSONArray();
        JSONArray seasons = s.getJSONArray("seasons");
        for (int i = 0; i < seasons.length(); i++) {
            JSONObject season = seasons.getJSONObject(i);
            JSONArray episodesOut = new JSONArray();
            JSONArray episodes = season.getJSONArray("episodes");
            for (int j = 0; j < episodes.length(); j++) {
                JSONObject e = episodes.getJSONObject(j);
                episodesOut.put(new JSONObject()
                        .put("id", e.getString("id"))
                        .put("title", e.getString("title"))
                        .put("streams", streams(e.getJSONObject("streams"))));
            }
            seasonsOut.put(new JSONObject()
                    .put("id", season.getString("id"))
                    .put("title", season.getString("title"))
                    .put("episodes", episodesOut));
        }
        return new JSONObject()
                .put("title", s.getString("name"))
                .put("icon", url(s.getString("icon")))
                .put("plot", s.getString("plot"))
                .put("cast", s.getString("cast"))
                .put("rate", s.getString("rate"))
                .put("user_rating", userRating("series", s.getString("id")))
                .put("date", s.getString("date"))
                .put("trailer", s.getString("trailer"))
                .put("seasons", seasonsOut);
    }

    // ------------------------------------------------------------------ comments, demands

    /** "movie:ID" / "series:ID" for a known item, or null (message in why[0]). */
    private String itemKey(Map<String, String> q, String[] why) {
        String kind = q.getOrDefault("for", "");
        if ("movie".equals(kind)) {
            String id = q.getOrDefault("movie_id", "");
            if (moviesById.containsKey(id)) {
                return "movie:" + id;
            }
            why[0] = "Unknown movie_id: " + id;
        } else if ("series".equals(kind)) {
            String id = q.getOrDefault("series_id", "");
            if (seriesById.containsKey(id)) {
                return "series:" + id;
            }
            why[0] = "Unknown series_id: " + id;
        } else {
            why[0] = "Parameter for must be movie or series.";
        }
        return null;
    }

    private JSONObject commentAdd(Map<String, String> q) throws JSONException {
        String name = q.getOrDefault("name", "").trim();
        String text = q.getOrDefault("comment", "").trim();
        String ratingText = q.getOrDefault("ratingPoints", "").trim();
        if (name.isEmpty() || text.isEmpty()) {
            return new JSONObject().put("status", STATUS_MISSING)
                    .put("message", "Please enter your name and a comment.");
        }
        double rating = 0;
        if (!ratingText.isEmpty()) {
            try {
                rating = Double.parseDouble(ratingText);
            } catch (NumberFormatException e) {
                rating = Double.NaN;
            }
        } else {
            ratingText = "0";
        }
        if (Double.isNaN(rating) || rating < 0 || rating > 5) {
            return new JSONObject().put("status", STATUS_MISSING)
                    .put("message", "ratingPoints must be a number from 0 to 5.");
        }
        String[] why = new String[1];
        String key = itemKey(q, why);
        if (key == null) {
            return new JSONObject().put("status", STATUS_UNKNOWN_ITEM).put("message", why[0]);
        }
        String dtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        Comment c = new Comment(name, dtime, text, ratingText, rating);
        synchronized (comments) {
            comments.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>())).add(c);
        }
        return new JSONObject().put("status", STATUS_OK).put("message", "Thank you, your comment was added.");
    }

    private List<Comment> commentsOf(String key) {
        List<Comment> list;
        synchronized (comments) {
            list = comments.get(key);
        }
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private JSONObject commentGet(Map<String, String> q) throws JSONException {
        String[] why = new String[1];
        String key = itemKey(q, why);
        if (key == null) {
            return new JSONObject().put("status", STATUS_UNKNOWN_ITEM).put("message", why[0])
                    .put("comments", new JSONArray());
        }
        JSONArray out = new JSONArray();
        for (Comment c : commentsOf(key)) {
            out.put(new JSONObject()
                    .put("name", c.name)
                    .put("dtime", c.dtime)
                    .put("comment", c.comment)
                    .put("rating", c.rating));
        }
        return new JSONObject().put("status", STATUS_OK).put("comments", out);
    }

    /** Mean of the stored ratings for the item, as a plain number string; "0" when none. */
    private String userRating(String kind, String id) {
        List<Comment> list = commentsOf(kind + ":" + id);
        if (list.isEmpty()) {
            return "0";
        }
        double sum = 0;
        for (Comment c : list) {
            sum += c.ratingValue;
        }
        return BigDecimal.valueOf(sum / list.size()).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    private JSONObject demand(Map<String, String> q) throws JSONException {
        String title = q.getOrDefault("title", "").trim();
        if (title.isEmpty()) {
            return new JSONObject().put("status", STATUS_MISSING).put("message", "Please enter a title to request.");
        }
        demands.add(title);
        return new JSONObject().put("status", STATUS_OK)
                .put("message", "Your request for \"" + title + "\" was received.");
    }

    // ------------------------------------------------------------------ icons and streams

    /** A 16x16 solid-colour PNG whose colour is derived from the path. */
    private static byte[] png(String path) throws IOException {
        int h = path.hashCode();
        byte r = (byte) (64 + ((h >>> 16) & 0x7f));
        byte g = (byte) (64 + ((h >>> 8) & 0x7f));
        byte b = (byte) (64 + (h & 0x7f));
        int size = 16;
        byte[] raw = new byte[size * (1 + size * 3)];
        int p = 0;
        for (int y = 0; y < size; y++) {
            raw[p++] = 0; // filter: none
            for (int x = 0; x < size; x++) {
                raw[p++] = r;
                raw[p++] = g;
                raw[p++] = b;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, size);
        writeInt(ihdr, size);
        ihdr.write(8); // bit depth
        ihdr.write(2); // colour type: truecolour
        ihdr.write(0); // compression
        ihdr.write(0); // filter
        ihdr.write(0); // interlace
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /**
     * A finite stream of 188-byte transport-stream packets (sync byte 0x47, null PID 0x1FFF), the
     * payload bytes derived from the path, so the same URL always gives the same bytes.
     */
    private static byte[] stream(String path) {
        byte[] out = new byte[STREAM_PACKETS * TS_PACKET];
        int seed = path.hashCode();
        for (int k = 0; k < STREAM_PACKETS; k++) {
            int o = k * TS_PACKET;
            out[o] = 0x47;
            out[o + 1] = 0x1f;
            out[o + 2] = (byte) 0xff;
            out[o + 3] = (byte) (0x10 | (k & 0x0f)); // payload only, continuity counter
            for (int i = 4; i < TS_PACKET; i++) {
                seed = seed * 1103515245 + 12345;
                out[o + i] = (byte) (seed >>> 16);
            }
        }
        return out;
    }
}
