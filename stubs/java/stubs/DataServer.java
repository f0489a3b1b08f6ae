// Stand-in for the data and track servers, which cannot be had here (see the class comment).
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's data server and track server, which can't be had here. One small HTTP
 * server on 127.0.0.1 serves both path sets:
 * <ul>
 * <li>GET /data/{weather,stock,restriction,chat,poi,trafficStatus} and POST /data/musicRecognition,
 * as built by com.quavador.service.data.ApiUrls (the signing parameters are accepted, not checked);
 * </li>
 * <li>GET /mp/track/start, POST /mp/track/end, GET /mp/track/delete, as sent by TrackApi.</li>
 * </ul>
 * Each answer is computed from the request and the data file stubs/data/dataserver.json (relative
 * to the working directory). Failures are answered
 * with HTTP 200 and the error forms the app's callers read ({@code errId}/{@code error} for the
 * data server, {@code status}/{@code reason} for the track server).
 */
public final class DataServer {
    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    private static final String[] WEEKDAYS = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JsonObject data;
    /** Track id -> uploaded track JSON ("" while started and not yet ended). */
    private final Map<String, String> tracks = new ConcurrentHashMap<String, String>();

    private DataServer(int port, File dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) with the data file of stubs/data. */
    public static DataServer start(int port) throws IOException {
        return new DataServer(port, new File("stubs/data/dataserver.json"));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the app's data_server setting, and the base of the track paths. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The stored track JSON of an id, "" for a started track not yet ended, null for none. */
    public String track(String trackId) {
        return tracks.get(trackId);
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonObject answer;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String method = ex.getRequestMethod();
            if (path.startsWith("/mp/track/")) {
                answer = track(path.substring("/mp/track/".length()), method, q, body,
                        ex.getRequestHeaders().getFirst("Content-Type"));
            } else if (path.equals("/data/musicRecognition")) {
                answer = "POST".equals(method) ? music(body, ex.getRequestHeaders().getFirst("Content-Type"))
                        : error(405, "POST a multipart upload");
            } else if (path.startsWith("/data/")) {
                answer = data(path.substring("/data/".length()), q);
            } else {
                answer = null;
            }
            if (answer == null) {
                code = 404;
                answer = error(404, "unknown path " + path);
            }
        } catch (IllegalArgumentException e) {
            answer = error(400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            answer = error(500, String.valueOf(e));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private JsonObject data(String service, Map<String, String> q) {
        switch (service) {
            case "weather": return weather(q.get("q"), q.get("date"));
            case "stock": return stock(q.get("q"));
            case "restriction": return restriction(q.get("city"), q.get("date"));
            case "chat": return chat(q.get("input"), q.get("domain"));
            case "poi": return poi(q);
            case "trafficStatus": return traffic(q);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- data services

    /** q is "province city area address keyword" joined by spaces; the most specific word wins. */
    private JsonObject weather(String q, String date) {
        if (blank(q)) return error(400, "q is missing");
        String[] words = q.trim().split("[\\s,，]+");
        for (int i = words.length - 1; i >= 0; i--) {
            for (JsonElement e : data.getAsJsonArray("weather")) {
                JsonObject place = e.getAsJsonObject();
                String area = null;
                for (JsonElement a : place.getAsJsonArray("areas")) {
                    if (sameName(words[i], a.getAsString())) area = a.getAsString();
                }
                if (area == null && !sameName(words[i], str(place, "city"))
                        && !sameName(words[i], str(place, "province"))) continue;
                LocalDate today = LocalDate.now();
                LocalDate wanted = blank(date) ? null : parseDate(date);
                JsonArray days = new JsonArray();
                JsonArray source = place.getAsJsonArray("days");
                for (int d = 0; d < source.size(); d++) {
                    LocalDate day = today.plusDays(d);
                    if (wanted != null && !wanted.equals(day)) continue;
                    JsonObject src = source.get(d).getAsJsonObject();
                    JsonObject o = new JsonObject();
                    o.addProperty("date", day.toString());
                    o.addProperty("weekday", WEEKDAYS[day.getDayOfWeek().getValue() - 1]);
                    o.addProperty("weather", str(src, "weather"));
                    o.addProperty("temperature", src.get("low").getAsInt() + "~" + src.get("high").getAsInt() + "℃");
                    o.addProperty("wind", str(src, "wind"));
                    days.add(o);
                }
                if (days.size() == 0) return error(404, "no forecast for " + date);
                JsonObject r = new JsonObject();
                r.addProperty("province", str(place, "province"));
                r.addProperty("city", str(place, "city"));
                if (area != null) r.addProperty("area", area);
                r.add("weather", days);
                return result(r);
            }
        }
        return error(404, "no weather for " + q.trim());
    }

    private JsonObject stock(String q) {
        if (blank(q)) return error(400, "q is missing");
        String name = q.trim();
        for (JsonElement e : data.getAsJsonArray("stock")) {
            JsonObject s = e.getAsJsonObject();
            if (!name.equals(str(s, "name")) && !name.equals(str(s, "code"))
                    && !name.equalsIgnoreCase(str(s, "market") + str(s, "code"))) continue;
            JsonObject r = s.deepCopy();
            double price = s.get("price").getAsDouble(), last = s.get("lastClose").getAsDouble();
            r.addProperty("change", round2(price - last));
            r.addProperty("changePercent", round2((price - last) * 100 / last));
            return result(r);
        }
        return error(404, "no stock named " + name);
    }

    private JsonObject restriction(String city, String date) {
        if (blank(city)) return error(400, "city is missing");
        LocalDate day = blank(date) ? LocalDate.now() : parseDate(date);
        for (JsonElement e : data.getAsJsonArray("restriction")) {
            JsonObject c = e.getAsJsonObject();
            if (!sameName(city, str(c, "city"))) continue;
            int weekday = day.getDayOfWeek().getValue();
            JsonArray tails = c.getAsJsonObject("rule").has(String.valueOf(weekday))
                    ? c.getAsJsonObject("rule").getAsJsonArray(String.valueOf(weekday)) : new JsonArray();
            JsonObject r = new JsonObject();
            r.addProperty("city", str(c, "city"));
            r.addProperty("date", day.toString());
            r.addProperty("weekday", WEEKDAYS[weekday - 1]);
            r.addProperty("limited", tails.size() > 0);
            r.add("tails", tails);
            StringBuilder text = new StringBuilder(str(c, "city") + day + WEEKDAYS[weekday - 1]);
            if (tails.size() == 0) {
                text.append("不限行");
            } else {
                r.addProperty("time", str(c, "time"));
                r.addProperty("area", str(c, "area"));
                text.append("限行尾号");
                for (int i = 0; i < tails.size(); i++) text.append(i == 0 ? "" : "和").append(tails.get(i).getAsString());
                text.append("，").append(str(c, "time")).append("，").append(str(c, "area"));
            }
            r.addProperty("description", text.toString());
            return result(r);
        }
        return error(404, "no restriction rule for " + city);
    }

    private JsonObject chat(String input, String domain) {
        if (blank(input)) return error(400, "input is missing");
        String said = input.trim().replaceAll("[?？!！。.,，~]+$", "");
        for (JsonElement e : data.getAsJsonArray("chat")) {
            for (JsonElement in : e.getAsJsonObject().getAsJsonArray("inputs")) {
                if (!said.equals(in.getAsString())) continue;
                JsonObject r = new JsonObject();
                r.addProperty("input", input);
                r.addProperty("answer", str(e.getAsJsonObject(), "answer"));
                r.addProperty("domain", blank(domain) || "null".equals(domain) ? "chat" : domain);
                return result(r);
            }
        }
        return error(404, "no answer for " + input);
    }

    /**
     * Both vendors send location as "lat,lng" in their own system (autonavi GCJ02, baidu BD09) and
     * get POIs back in it; distances are measured in GCJ02.
     */
    private JsonObject poi(Map<String, String> q) {
        String vendor = q.get("vendor"), type = q.get("searchType"), word = q.get("q");
        boolean baidu = "baidu".equals(vendor);
        if (!baidu && !"autonavi".equals(vendor)) return error(400, "vendor must be autonavi or baidu");
        if (blank(word)) return error(400, "q is missing");
        double[] center = null;
        double radius = 0;
        if ("around".equals(type)) {
            center = pair(q.get("location"));
            if (baidu) center = bd09ToGcj02(center[0], center[1]);
            radius = blank(q.get("radius")) ? 5000 : Double.parseDouble(q.get("radius"));
        } else if (!"keyword".equals(type)) {
            return error(400, "searchType must be around or keyword");
        }
        List<JsonObject> found = findPois(word.trim(), center, radius, q.get("city"), baidu);
        if (found.isEmpty() && center == null && !blank(q.get("city"))) {
            // Like the real services, a keyword search takes city as a preference: with no match
            // in that city it searches every city.
            found = findPois(word.trim(), null, 0, null, baidu);
        }
        JsonObject r = new JsonObject();
        r.addProperty("coordType", baidu ? "BD09" : "GCJ02");
        JsonArray list = new JsonArray();
        for (JsonObject o : found) list.add(o);
        r.add("result", list);
        return r;
    }

    /** POIs whose name holds word: around center within radius (nearest first), else in city. */
    private List<JsonObject> findPois(String word, double[] center, double radius, String city, boolean baidu) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray("poi")) {
            JsonObject p = e.getAsJsonObject();
            if (!str(p, "name").contains(word)) continue;
            double lat = p.get("lat").getAsDouble(), lng = p.get("lng").getAsDouble();
            JsonObject o = new JsonObject();
            if (center != null) {
                double d = distance(center[0], center[1], lat, lng);
                if (d > radius) continue;
                o.addProperty("distance", Math.round(d));
            } else if (!blank(city) && !sameName(city, str(p, "city"))) {
                continue;
            }
            double[] at = baidu ? gcj02ToBd09(lat, lng) : new double[] {lat, lng};
            o.addProperty("name", str(p, "name"));
            o.addProperty("address", str(p, "address"));
            o.addProperty("tel", str(p, "tel"));
            o.addProperty("city", str(p, "city"));
            JsonObject loc = new JsonObject();
            loc.addProperty("lat", at[0]);
            loc.addProperty("lng", at[1]);
            o.add("location", loc);
            found.add(o);
        }
        if (center != null) {
            found.sort((a, b) -> Long.compare(a.get("distance").getAsLong(), b.get("distance").getAsLong()));
        }
        return found;
    }

    /** type=road&name=..&city=.. or type=position&location=lng,lat|poikeywords=..&city=.. */
    private JsonObject traffic(Map<String, String> q) {
        String type = q.get("type"), city = q.get("city");
        if ("road".equals(type)) {
            String name = q.get("name");
            if (blank(name)) return error(400, "name is missing");
            for (JsonElement e : data.getAsJsonArray("traffic")) {
                JsonObject road = e.getAsJsonObject();
                if (!sameName(name, str(road, "name")) || (!blank(city) && !sameName(city, str(road, "city")))) continue;
                JsonArray roads = new JsonArray();
                for (JsonElement s : road.getAsJsonArray("segments")) {
                    JsonObject seg = s.getAsJsonObject();
                    JsonObject o = new JsonObject();
                    o.addProperty("name", str(seg, "from") + "-" + str(seg, "to"));
                    o.addProperty("polyline", str(seg, "polyline"));
                    o.addProperty("status", str(seg, "status"));
                    roads.add(o);
                }
                String[] points = str(roads.get(roads.size() / 2).getAsJsonObject(), "polyline").split(";");
                JsonObject r = new JsonObject();
                r.addProperty("type", "road");
                r.addProperty("name", str(road, "name"));
                r.addProperty("city", str(road, "city"));
                r.addProperty("destLocation", points[points.length / 2]);
                r.add("evaluation", evaluate(road));
                r.add("roads", roads);
                return result(r);
            }
            return error(804, "no traffic for road " + name);
        }
        if (!"position".equals(type)) return error(400, "type must be road or position");
        double[] at = null;
        String poiName = q.get("poikeywords");
        if (!blank(poiName)) {
            for (JsonElement e : data.getAsJsonArray("poi")) {
                JsonObject p = e.getAsJsonObject();
                if (at == null && str(p, "name").contains(poiName.trim()) && (blank(city) || sameName(city, str(p, "city")))) {
                    at = new double[] {p.get("lat").getAsDouble(), p.get("lng").getAsDouble()};
                }
            }
            if (at == null) return error(804, "no place named " + poiName);
        } else {
            double[] lngLat = pair(q.get("location"));
            at = new double[] {lngLat[1], lngLat[0]};
        }
        JsonObject r = new JsonObject();
        r.addProperty("type", "position");
        r.addProperty("destLocation", at[1] + "," + at[0]);
        JsonObject nearest = null;
        double best = 3000;
        for (JsonElement e : data.getAsJsonArray("traffic")) {
            for (JsonElement s : e.getAsJsonObject().getAsJsonArray("segments")) {
                for (String pt : str(s.getAsJsonObject(), "polyline").split(";")) {
                    double[] p = pair(pt);
                    double d = distance(at[0], at[1], p[1], p[0]);
                    if (d < best) {
                        best = d;
                        nearest = e.getAsJsonObject();
                    }
                }
            }
        }
        if (nearest != null) {
            r.addProperty("name", str(nearest, "name"));
            r.add("evaluation", evaluate(nearest));
        } else {
            r.addProperty("description", "附近3公里内没有路况信息");
        }
        return result(r);
    }

    /** Worst status of the road's segments, and a sentence naming each segment's state. */
    private static JsonObject evaluate(JsonObject road) {
        String[] words = {"未知", "畅通", "缓行", "拥堵"};
        int worst = 0;
        StringBuilder text = new StringBuilder(str(road, "name")).append("：");
        JsonArray segments = road.getAsJsonArray("segments");
        for (int i = 0; i < segments.size(); i++) {
            JsonObject seg = segments.get(i).getAsJsonObject();
            int status = Integer.parseInt(str(seg, "status"));
            worst = Math.max(worst, status);
            text.append(i == 0 ? "" : "，").append(str(seg, "from")).append("到").append(str(seg, "to"))
                    .append(words[status]);
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", String.valueOf(worst));
        o.addProperty("description", text.append("。").toString());
        return o;
    }

    /** Recognition can't be done here: a WAV upload gets the no-match answer. */
    private JsonObject music(byte[] body, String contentType) {
        for (byte[] part : multipart(body, contentType).values()) {
            if (part.length >= 12 && new String(part, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                    && new String(part, 8, 4, StandardCharsets.ISO_8859_1).equals("WAVE")) {
                JsonObject o = new JsonObject();
                o.addProperty("errId", 1001);
                o.addProperty("error", "no match");
                return o;
            }
        }
        return error(400, "the upload holds no WAV");
    }

    // ---------------------------------------------------------------- track server

    private JsonObject track(String action, String method, Map<String, String> q, byte[] body, String contentType) {
        JsonObject o = new JsonObject();
        String reason = null;
        if ("start".equals(action)) {
            if (blank(q.get("deviceId"))) {
                reason = "deviceId is missing";
            } else {
                String id = UUID.randomUUID().toString().replace("-", "");
                tracks.put(id, "");
                o.addProperty("trackId", id);
            }
        } else if ("end".equals(action)) {
            if (!"POST".equals(method)) return error(405, "POST the track");
            String track = contentType != null && contentType.toLowerCase().startsWith("multipart/")
                    ? new String(multipart(body, contentType).getOrDefault("track", new byte[0]), StandardCharsets.UTF_8)
                    : parseForm(new String(body, StandardCharsets.UTF_8)).get("track");
            JsonElement json = blank(track) ? null : strictJson(track);
            if (json == null) {
                reason = "track is not JSON";
            } else {
                String id = json.isJsonObject() ? trackIdOf(json.getAsJsonObject()) : null;
                tracks.put(id != null ? id : UUID.randomUUID().toString().replace("-", ""), track);
            }
        } else if ("delete".equals(action)) {
            String id = q.get("trackId");
            if (blank(id)) {
                reason = "trackId is missing";
            } else if (tracks.remove(id) == null) {
                reason = "unknown track " + id;
            }
        } else {
            return null;
        }
        o.addProperty("status", reason == null ? "success" : "error");
        if (reason != null) o.addProperty("reason", reason);
        return o;
    }

    private static String trackIdOf(JsonObject track) {
        for (String key : new String[] {"trackId", "track_id", "id"}) {
            if (track.has(key) && track.get(key).isJsonPrimitive() && !blank(track.get(key).getAsString())) {
                return track.get(key).getAsString();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject result(JsonObject r) {
        JsonObject o = new JsonObject();
        o.add("result", r);
        return o;
    }

    private static JsonObject error(int errId, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errId", errId);
        o.addProperty("error", message);
        return o;
    }

    /** Gson's parser is lenient; this one takes only well-formed JSON. */
    private static JsonElement strictJson(String s) {
        try {
            JsonReader reader = new JsonReader(new StringReader(s));
            reader.setLenient(false);
            JsonElement e = new Gson().getAdapter(JsonElement.class).read(reader);
            return reader.peek() == JsonToken.END_DOCUMENT ? e : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    /** Part name -> content of a multipart/form-data body. */
    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        int b = contentType == null ? -1 : contentType.toLowerCase().indexOf("boundary=");
        if (b < 0) return parts;
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int n = head.indexOf("name=\"");
            int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            if (n >= 0) {
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                byte[] content = new byte[Math.max(0, end - headEnd - 4)];
                System.arraycopy(body, headEnd + 4, content, 0, content.length);
                parts.put(name, content);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** "a,b" -> {a, b}. */
    private static double[] pair(String s) {
        String[] p = s == null ? new String[0] : s.split(",");
        if (p.length != 2) throw new IllegalArgumentException("expected two numbers: " + s);
        return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    private static LocalDate parseDate(String s) {
        try {
            return LocalDate.parse(s.trim(), s.trim().length() == 8 ? DateTimeFormatter.BASIC_ISO_DATE
                    : DateTimeFormatter.ISO_LOCAL_DATE);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("date " + s);
        }
    }

    /** Equal names, ignoring a trailing 市/区/县/省; or the spoken word holds the name. */
    private static boolean sameName(String said, String name) {
        String a = said.trim().replaceAll("(.)[市区县省]$", "$1"), b = name.replaceAll("(.)[市区县省]$", "$1");
        return a.equals(b) || (b.length() > 1 && said.contains(b));
    }

    /** Metres between two points, haversine on the WGS84 mean radius. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    /** The well-known GCJ02 -> BD09 conversion; {lat, lng} in and out. */
    static double[] gcj02ToBd09(double lat, double lng) {
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
        return new double[] {z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }

    /** The well-known BD09 -> GCJ02 conversion; {lat, lng} in and out. */
    static double[] bd09ToGcj02(double lat, double lng) {
        double x = lng - 0.0065, y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new double[] {z * Math.sin(theta), z * Math.cos(theta)};
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
