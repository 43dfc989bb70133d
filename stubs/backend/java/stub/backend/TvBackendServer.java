// Stand-in for the app's backend server (which can't be had here): a small HTTP server on 127.0.0.1 serving the app's API from tv_backend.json.
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers every call with the envelope {"status":200,"msg":"ok","obj":...}; unknown ids, bad
 * parameters and out-of-range episodes get HTTP 404/400 with the same code as body status.
 * <p>
 * Paths: GET /v1-0/category, /v1-0/category/detail?pid=, /v1-0/app/config,
 * /v1-0/vod/search?current=&size=&initial=, /v1-0/vod/detail?vodId=,
 * /v1-0/vod/play-url?code=&seriousIndex=&vodId=, /v1-0/user/activation (uuid header).
 */
public final class TvBackendServer {
    public static final String BASE_URL_PROPERTY = "tv.api.base";
    private static final String DATA_FILE = "/tv_backend.json";

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final HttpServer server;
    private final Map<String, Object[]> overrides = new ConcurrentHashMap<>();
    private final Set<String> activatedUuids = ConcurrentHashMap.newKeySet();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile Headers lastHeaders = new Headers();

    private TvBackendServer(JsonObject data, HttpServer server) {
        this.data = data;
        this.server = server;
    }

    /**
     * Starts on a free port of 127.0.0.1 and points the app's "tv.api.base" property at it.
     */
    public static TvBackendServer start() {
        try (InputStream in = TvBackendServer.class.getResourceAsStream(DATA_FILE)) {
            if (in == null) {
                throw new IllegalStateException("data file not on the class path: " + DATA_FILE);
            }
            JsonObject data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            TvBackendServer backend = new TvBackendServer(data, httpServer);
            httpServer.createContext("/", backend::handle);
            httpServer.start();
            System.setProperty(BASE_URL_PROPERTY, "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/");
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** From now on answers path (e.g. "/v1-0/category") with httpCode and the raw body. */
    public void override(String path, int httpCode, String body) {
        overrides.put(path, new Object[]{httpCode, body});
    }

    public void setActivated(String uuid, boolean activated) {
        if (activated) {
            activatedUuids.add(uuid);
        } else {
            activatedUuids.remove(uuid);
        }
    }

    /** "path?query" (query decoded) of every request, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public String lastHeader(String name) {
        return lastHeaders.getFirst(name);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        lastHeaders = exchange.getRequestHeaders();
        requests.add(query == null ? path : path + "?" + query);
        Object[] override = overrides.get(path);
        if (override != null) {
            send(exchange, (Integer) override[0], (String) override[1]);
            return;
        }
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        JsonElement obj;
        try {
            obj = route(path, params, exchange.getRequestHeaders().getFirst("uuid"));
        } catch (ApiError e) {
            sendEnvelope(exchange, e.code, e.getMessage(), null);
            return;
        }
        sendEnvelope(exchange, 200, "ok", obj);
    }

    private JsonElement route(String path, Map<String, String> params, String uuid) {
        switch (path) {
            case "/v1-0/category":
                return categories();
            case "/v1-0/category/detail":
                return categoryDetail(params.get("pid"));
            case "/v1-0/app/config":
                return data.get("config");
            case "/v1-0/vod/search":
                return search(params);
            case "/v1-0/vod/detail":
                return vodDetail(params.get("vodId"));
            case "/v1-0/vod/play-url":
                return playUrl(params);
            case "/v1-0/user/activation":
                JsonObject status = new JsonObject();
                status.addProperty("played", uuid != null && activatedUuids.contains(uuid));
                return status;
            default:
                throw new ApiError(404, "no such path: " + path);
        }
    }

    private JsonElement categories() {
        JsonArray list = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("categories")) {
            JsonObject category = element.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("typeId", category.get("typeId"));
            item.add("typeName", category.get("typeName"));
            list.add(item);
        }
        return list;
    }

    private JsonElement categoryDetail(String pid) {
        Integer typeId = parseInt(pid);
        if (typeId == null) {
            throw new ApiError(400, "pid must be a number");
        }
        for (JsonElement element : data.getAsJsonArray("categories")) {
            JsonObject category = element.getAsJsonObject();
            if (category.get("typeId").getAsInt() != typeId) {
                continue;
            }
            JsonArray sections = new JsonArray();
            for (JsonElement sectionElement : category.getAsJsonArray("sections")) {
                JsonObject section = sectionElement.getAsJsonObject();
                JsonArray vods = new JsonArray();
                for (JsonElement vodId : section.getAsJsonArray("vodIds")) {
                    vods.add(vodSummary(findVod(vodId.getAsString())));
                }
                JsonObject item = new JsonObject();
                item.add("typeName", section.get("typeName"));
                item.add("typeExtendId", section.get("typeExtendId"));
                item.add("vods", vods);
                sections.add(item);
            }
            return sections;
        }
        throw new ApiError(404, "unknown category: " + pid);
    }

    /** Vods whose initials start with the requested ones, page current (1-based) of size. */
    private JsonElement search(Map<String, String> params) {
        String initial = params.get("initial") == null ? "" : params.get("initial").trim().toUpperCase(Locale.US);
        Integer current = parseInt(params.get("current"));
        Integer size = parseInt(params.get("size"));
        if (initial.isEmpty() || current == null || current < 1 || size == null || size < 1) {
            throw new ApiError(400, "initial, current and size are required");
        }
        List<JsonObject> matches = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("vods")) {
            JsonObject vod = element.getAsJsonObject();
            if (vod.get("initials").getAsString().startsWith(initial)) {
                matches.add(vod);
            }
        }
        JsonArray records = new JsonArray();
        for (int i = (current - 1) * size; i < Math.min(matches.size(), current * size); i++) {
            records.add(vodSummary(matches.get(i)));
        }
        JsonObject page = new JsonObject();
        page.add("records", records);
        page.addProperty("current", current);
        page.addProperty("pages", (matches.size() + size - 1) / size);
        page.addProperty("total", matches.size());
        return page;
    }

    private JsonElement vodDetail(String vodId) {
        JsonObject vod = findVod(vodId);
        JsonObject detail = new JsonObject();
        for (String key : new String[]{"vodId", "vodName", "vodClass", "vodArea", "vodYear", "vodActor", "vodRemarks", "vodBlurb"}) {
            detail.add(key, vod.get(key));
        }
        JsonObject episodes = vod.getAsJsonObject("episodes");
        JsonArray channels = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("channels")) {
            JsonObject channel = element.getAsJsonObject();
            String code = channel.get("code").getAsString();
            if (!episodes.has(code)) {
                continue;
            }
            JsonArray serial = new JsonArray();
            for (int n = 1; n <= episodes.get(code).getAsInt(); n++) {
                serial.add("第" + n + "集");
            }
            JsonObject item = new JsonObject();
            item.add("name", channel.get("name"));
            item.addProperty("code", code);
            item.add("serial", serial);
            channels.add(item);
        }
        detail.add("playChannels", channels);
        return detail;
    }

    /** The URL of episode seriousIndex (1-based) on channel code, with that channel's User-Agent. */
    private JsonElement playUrl(Map<String, String> params) {
        String vodId = params.get("vodId");
        String code = params.get("code");
        Integer index = parseInt(params.get("seriousIndex"));
        JsonObject vod = findVod(vodId);
        JsonElement count = code == null ? null : vod.getAsJsonObject("episodes").get(code);
        if (count == null || index == null || index < 1 || index > count.getAsInt()) {
            throw new ApiError(404, "no episode " + index + " on source " + code + " of vod " + vodId);
        }
        for (JsonElement element : data.getAsJsonArray("channels")) {
            JsonObject channel = element.getAsJsonObject();
            if (code.equals(channel.get("code").getAsString())) {
                JsonObject result = new JsonObject();
                result.addProperty("url", channel.get("url").getAsString()
                        .replace("{vodId}", vodId).replace("{n}", String.valueOf(index)));
                result.add("userAgent", channel.get("userAgent"));
                return result;
            }
        }
        throw new ApiError(404, "unknown source: " + code);
    }

    private JsonObject findVod(String vodId) {
        for (JsonElement element : data.getAsJsonArray("vods")) {
            if (element.getAsJsonObject().get("vodId").getAsString().equals(vodId)) {
                return element.getAsJsonObject();
            }
        }
        throw new ApiError(404, "unknown vod: " + vodId);
    }

    private JsonObject vodSummary(JsonObject vod) {
        JsonObject item = new JsonObject();
        item.add("vodId", vod.get("vodId"));
        item.add("vodName", vod.get("vodName"));
        item.addProperty("vodPic", "");
        item.add("vodRemarks", vod.get("vodRemarks"));
        return item;
    }

    private static Integer parseInt(String value) {
        try {
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private void sendEnvelope(HttpExchange exchange, int code, String msg, JsonElement obj) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", code);
        envelope.addProperty("msg", msg);
        envelope.add("obj", obj);
        send(exchange, code, gson.toJson(envelope));
    }

    private static void send(HttpExchange exchange, int httpCode, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(httpCode, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An error reply: code is both the HTTP code and the body status. */
    private static final class ApiError extends RuntimeException {
        private final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
