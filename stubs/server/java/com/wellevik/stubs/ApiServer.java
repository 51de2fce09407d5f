// Stand-in for the app's HTTP API server (shared/API.md): the endpoints the app calls, state in memory,
// answers {"c": code, "m": payload} computed from what the app sent before. Listens on 127.0.0.1.
package com.wellevik.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class ApiServer {
    static final String[] TYPES = {"QHT-A01", "QHT-CAR", "QHT-EXP", "QHT-HOM", "QHT-CON"};
    static final String[] VALUES = {"temperature", "humidity", "formaldehyde", "carbonMonoxide", "carbonDioxide", "tvoc", "pm", "ben"};

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private String host;
    private final Map<String, String> users = new HashMap<>();      // cell -> password
    private final Map<String, String> codes = new HashMap<>();      // cell + "/" + type -> code
    private final Map<String, String> lastCodes = new HashMap<>();  // cell -> last code sent
    private final Map<String, String> tokens = new HashMap<>();     // token -> cell
    private final Map<String, List<JsonObject>> devices = new HashMap<>();
    private final Map<String, List<JsonObject>> records = new HashMap<>();
    private final List<String> shares = new ArrayList<>();          // share pages, served at /share/<index>
    private long nextId = 1;
    // versions.json: {"apk": Version, "hardwares": [Version]}; url fields are paths on this server (files/...). Tests may edit it.
    public final JsonObject versions = read("stubs/versions.json").getAsJsonObject();
    public final JsonArray news = read("stubs/news.json").getAsJsonObject().getAsJsonArray("news");

    public static ApiServer start() throws IOException {
        ApiServer s = new ApiServer();
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.host = "http://127.0.0.1:" + s.server.getAddress().getPort();
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start().base());
    }

    public String base() {
        return host + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String lastCode(String cell) {
        return lastCodes.get(cell);
    }

    public synchronized List<JsonObject> devices(String cell) {
        return list(devices, cell);
    }

    // Live list: tests may move a record's "timestamp" to place it in an earlier trend slot.
    public synchronized List<JsonObject> records(String cell) {
        return list(records, cell);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                Object[] r = api(ex.getRequestMethod(), path.substring(4), query(ex), body(ex), ex.getRequestHeaders().getFirst("Session-Token"));
                if (r == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                JsonObject o = new JsonObject();
                o.addProperty("c", (Integer) r[0]);
                o.add("m", r.length > 1 ? gson.toJsonTree(r[1]) : JsonNull.INSTANCE);
                send(ex, 200, "application/json;charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/share/")) {
                send(ex, 200, "text/html;charset=utf-8", shares.get(Integer.parseInt(path.substring(7))).getBytes(StandardCharsets.UTF_8));
            } else {
                InputStream in = path.startsWith("/files/") ? ApiServer.class.getClassLoader().getResourceAsStream("stubs" + path) : null;
                if (in == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, path.endsWith(".html") ? "text/html;charset=utf-8" : "application/octet-stream", in.readAllBytes());
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // Returns {code} or {code, payload}; null for a path that is no endpoint.
    private Object[] api(String method, String path, Map<String, String> q, JsonObject b, String token) {
        switch (path) {
            case "/version/apk":
                return ok(withUrl(versions.getAsJsonObject("apk")));
            case "/version/hardwares":
                JsonArray hw = new JsonArray();
                for (JsonElement v : versions.getAsJsonArray("hardwares")) {
                    hw.add(withUrl(v.getAsJsonObject()));
                }
                return ok(hw);
            case "/system/current/millis":
                return ok(System.currentTimeMillis());
            case "/insecure/verify_code":
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(str(b, "cell") + "/" + str(b, "type"), code);
                lastCodes.put(str(b, "cell"), code);
                // The code is only printed here, where the service delivers it by SMS.
                System.out.println("SMS to " + str(b, "cell") + ": " + code);
                return ok(null);
            case "/insecure/register":
                if (users.containsKey(str(b, "cell"))) {
                    return new Object[]{10012};
                }
                if (!checkCode(b, "register")) {
                    return new Object[]{10011};
                }
                users.put(str(b, "cell"), str(b, "password"));
                return ok(null);
            case "/insecure/signin":
                if (str(b, "password") == null || !str(b, "password").equals(users.get(str(b, "cell")))) {
                    return new Object[]{10001};
                }
                String t = UUID.randomUUID().toString();
                tokens.put(t, str(b, "cell"));
                JsonObject to = new JsonObject();
                to.addProperty("t", t);
                return ok(to);
            case "/insecure/find_pwd":
                if (!users.containsKey(str(b, "cell"))) {
                    return new Object[]{10013};
                }
                if (!checkCode(b, "restPwd")) {
                    return new Object[]{10011};
                }
                users.put(str(b, "cell"), str(b, "password"));
                return ok(null);
            case "/insecure/news":
                String word = q.getOrDefault("search", "");
                List<JsonObject> found = new ArrayList<>();
                for (JsonElement e : news) {
                    if (str(e.getAsJsonObject(), "nm").contains(word)) {
                        found.add(withUrl(e.getAsJsonObject()));
                    }
                }
                return ok(page(found, q));
        }
        if (!path.startsWith("/security/")) {
            return null;
        }
        if (token == null || token.isEmpty()) {
            return new Object[]{40004};
        }
        String cell = tokens.get(token);
        if (cell == null) {
            return new Object[]{40009};
        }
        List<JsonObject> devs = list(devices, cell);
        List<JsonObject> recs = list(records, cell);
        switch (path) {
            case "/security/password":
                // UpdatePw's JSON keys: oldPassword, newPassword
                if (!users.get(cell).equals(str(b, "oldPassword"))) {
                    return new Object[]{10015};
                }
                users.put(cell, str(b, "newPassword"));
                return ok(null);
            case "/security/equipment_types":
                JsonArray types = new JsonArray();
                for (String n : TYPES) {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", n);
                    types.add(o);
                }
                return ok(types);
            case "/security/equipment":
                if (method.equals("GET")) {
                    return ok(devs);
                }
                String mac = method.equals("DELETE") ? q.get("mac") : str(b, "mac");
                JsonObject bound = null;
                for (JsonObject d : devs) {
                    if (str(d, "mac").equalsIgnoreCase(mac)) {
                        bound = d;
                    }
                }
                if (method.equals("DELETE")) {
                    if (bound == null) {
                        return new Object[]{10019};
                    }
                    devs.remove(bound);
                    return ok(null);
                }
                if (mac == null || !mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
                    return new Object[]{10018};
                }
                if (bound != null) {
                    return new Object[]{10021};
                }
                JsonObject d = new JsonObject();
                d.addProperty("mac", mac);
                d.addProperty("typeName", str(b, "typeName"));
                devs.add(d);
                return ok(null);
            case "/security/synchronous_upload":
                b.addProperty("id", nextId++);
                b.addProperty("timestamp", System.currentTimeMillis());
                recs.add(b);
                return ok(null);
            case "/security/synchronous_download":
                List<JsonObject> sorted = new ArrayList<>(recs);
                sorted.sort((x, y) -> Long.compare(y.get("timestamp").getAsLong(), x.get("timestamp").getAsLong()));
                return ok(page(sorted, q));
            case "/security/clear_one":
                for (JsonObject r : recs) {
                    if (r.get("id").getAsString().equals(q.get("id"))) {
                        recs.remove(r);
                        return ok(null);
                    }
                }
                return new Object[]{40013};
            case "/security/clear_all":
                recs.clear();
                return ok(null);
            case "/security/equipment_record_statistics":
                return ok(statistics(recs, q.get("mac"), Integer.parseInt(q.get("days"))));
            case "/security/trend_share":
                int days = b.get("days").getAsInt();
                StringBuilder h = new StringBuilder("<h3>" + esc(str(b, "mac")) + " - " + days + "</h3><table><tr><th>testDate</th>");
                for (String v : VALUES) {
                    h.append("<th>").append(v).append("</th>");
                }
                for (JsonObject s : statistics(recs, str(b, "mac"), days)) {
                    h.append("<tr><td>").append(str(s, "testDate")).append("</td>");
                    for (String v : VALUES) {
                        h.append("<td>").append(s.get(v)).append("</td>");
                    }
                }
                return ok(share(h.append("</table>")));
            case "/security/transient_share":
                JsonArray te = b.getAsJsonArray("temperatures"), hu = b.getAsJsonArray("humiditys"), da = b.getAsJsonArray("datas");
                StringBuilder p = new StringBuilder("<h3>" + esc(str(b, "dataType")) + "</h3><table><tr><th>temperature</th><th>humidity</th><th>" + esc(str(b, "dataType")) + "</th>");
                for (int i = 0; i < da.size(); i++) {
                    p.append("<tr><td>").append(esc(i < te.size() ? te.get(i).getAsString() : "")).append("</td><td>")
                            .append(esc(i < hu.size() ? hu.get(i).getAsString() : "")).append("</td><td>").append(esc(da.get(i).getAsString())).append("</td>");
                }
                return ok(share(p.append("</table>")));
        }
        return null;
    }

    // Averages the records of one mac per slot, oldest slot first. days=7: 4-hour slots, days=15: 8-hour slots, each
    // labelled with its last hour (hours 0-3 -> 03:00:00, 4-7 -> 07:00:00 ... 20-23 -> 23:00:00; 15 days: 7, 15, 23),
    // records since the start of the day `days` days ago (today included); days=-1: one slot per day ("yyyy-MM-dd"), all records.
    private List<JsonObject> statistics(List<JsonObject> recs, String mac, int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -days);
        long from = days < 0 ? 0 : c.getTimeInMillis();
        int size = days == 7 ? 4 : 8;
        TreeMap<String, List<JsonObject>> slots = new TreeMap<>();
        for (JsonObject r : recs) {
            long t = r.get("timestamp").getAsLong();
            if (t >= from && String.valueOf(mac).equalsIgnoreCase(str(r, "mac"))) {
                c.setTimeInMillis(t);
                String label = days < 0 ? new SimpleDateFormat("yyyy-MM-dd").format(new Date(t))
                        : String.format("%tF %02d:00:00", c, c.get(Calendar.HOUR_OF_DAY) / size * size + size - 1);
                slots.computeIfAbsent(label, k -> new ArrayList<>()).add(r);
            }
        }
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, List<JsonObject>> e : slots.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("mac", mac);
            o.add("typeName", e.getValue().get(0).get("typeName"));
            for (String v : VALUES) {
                double sum = 0;
                int n = 0;
                for (JsonObject r : e.getValue()) {
                    if (r.has(v) && !r.get(v).isJsonNull()) {
                        sum += r.get(v).getAsDouble();
                        n++;
                    }
                }
                o.addProperty(v, n == 0 ? 0 : Math.round(sum / n * 100) / 100.0);
            }
            o.addProperty("testDate", e.getKey());
            out.add(o);
        }
        return out;
    }

    private JsonObject share(StringBuilder body) {
        shares.add("<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>");
        JsonObject o = new JsonObject();
        o.addProperty("v", host + "/share/" + (shares.size() - 1));
        return o;
    }

    private boolean checkCode(JsonObject b, String type) {
        String code = codes.get(str(b, "cell") + "/" + type);
        if (code == null || !code.equals(str(b, "code"))) {
            return false;
        }
        codes.remove(str(b, "cell") + "/" + type);
        return true;
    }

    // offset counts pages of `limit` items
    private static <T> List<T> page(List<T> all, Map<String, String> q) {
        int limit = Integer.parseInt(q.get("limit"));
        int from = Math.min(all.size(), Integer.parseInt(q.get("offset")) * limit);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit)));
    }

    private JsonObject withUrl(JsonObject v) {
        JsonObject o = v.deepCopy();
        o.addProperty("url", host + "/" + str(v, "url"));
        return o;
    }

    private static List<JsonObject> list(Map<String, List<JsonObject>> m, String cell) {
        return m.computeIfAbsent(cell, k -> new ArrayList<>());
    }

    private static Object[] ok(Object m) {
        return new Object[]{0, m};
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                q.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return s.isBlank() ? null : JsonParser.parseString(s).getAsJsonObject();
    }

    private static JsonElement read(String resource) {
        try (InputStream in = ApiServer.class.getClassLoader().getResourceAsStream(resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
