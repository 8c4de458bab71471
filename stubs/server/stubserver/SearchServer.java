/*
 * Stand-in for the app's search server, http://host.example, which can't be had here. It does that
 * server's work for real on this machine, from the data file torrents.json and the settings file
 * settings.json beside it: search (words, category, page; the top-rated and newest terms by rating
 * and by date), suggestions, the notification, the signed web-search pages, tracking reports and
 * the subtitle and poster files. Each request's key is checked the way the app computes it.
 * start() points the JVM's http.proxyHost/http.proxyPort at it, so the app's hosts stay as they are.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SearchServer {
    private static HttpServer server;
    private static JsonArray torrents;
    /**
     * The settings in force; a test may change them after start().
     */
    public static JsonObject settings;
    /**
     * The tracking reports received, oldest first: "code report".
     */
    public static final List<String> tracked = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Starts the server once, loads its files afresh and points HTTP at it.
     */
    public static synchronized void start() throws IOException {
        torrents = read("/torrents.json").getAsJsonArray();
        settings = read("/settings.json").getAsJsonObject();
        tracked.clear();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", SearchServer::handle);
            server.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static JsonElement read(String name) throws IOException {
        try (InputStream in = SearchServer.class.getResourceAsStream(name)) {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/web/s/")) {
                webSearch(exchange, path);
            } else if (path.startsWith("/files/")) {
                try (InputStream in = SearchServer.class.getResourceAsStream(path)) {
                    if (in == null) {
                        send(exchange, 404, "text/plain", new byte[0]);
                    } else {
                        send(exchange, 200, "application/octet-stream", readAll(in));
                    }
                }
            } else {
                JsonObject answer = api(path, query);
                send(exchange, answer == null ? 404 : 200, "application/json",
                        String.valueOf(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException ex) {
            send(exchange, 500, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonObject api(String path, Map<String, String> query) {
        String cid = query.get("cid");
        String token = query.get("token");
        String q = query.get("q");
        switch (path) {
            case "/api/notification":
                if (!str("appKey").equals(query.get("app"))) {
                    return code("INVALID_KEY");
                }
                JsonObject notification = code(str("code"));
                notification.add("exData", settings.get("notification"));
                return notification;
            case "/api/track":
                tracked.add(query.get("c") + " " + query.get("r"));
                return code("SUCCCESS");
            case "/api/suggest":
                if (!hash(q + ":" + query.get("v") + ":" + str("apiKey") + ":" + cid + ":" + token).equals(query.get("key"))) {
                    return code("INVALID_KEY");
                }
                JsonArray names = new JsonArray();
                for (JsonObject torrent : find(q, "")) {
                    if (names.size() < 5) {
                        names.add(torrent.get("name"));
                    }
                }
                JsonObject suggestions = code("SUCCCESS");
                suggestions.add("data", names);
                return suggestions;
            case "/api/search":
                String page = query.get("page");
                if (!hash(q + ":" + page + ":" + query.get("v") + ":" + str("apiKey") + ":" + cid + ":" + token).equals(query.get("key"))) {
                    return code("INVALID_KEY");
                }
                if (!"free".equals(token) && !settings.getAsJsonArray("purchaseTokens").contains(new Gson().toJsonTree(token))) {
                    return code("INVALID_PURCHASE");
                }
                List<JsonObject> found = find(q, query.get("cat"));
                int size = settings.get("pageSize").getAsInt();
                int from = Math.min(found.size(), Integer.parseInt(page) * size);
                JsonObject results = settings.getAsJsonObject("actions").has(q)
                        ? settings.getAsJsonObject("actions").getAsJsonObject(q).deepCopy() : new JsonObject();
                results.addProperty("code", "SUCCCESS");
                results.addProperty("page", Integer.parseInt(page));
                results.add("data", new Gson().toJsonTree(found.subList(from, Math.min(found.size(), from + size))));
                return results;
            default:
                return null;
        }
    }

    /**
     * The torrents whose name holds every word of the query, in the category (any when empty);
     * the top-rated and newest terms take all of them, by rating and by date.
     */
    private static List<JsonObject> find(String words, String category) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : torrents) {
            JsonObject torrent = element.getAsJsonObject();
            String name = torrent.get("name").getAsString().toLowerCase(Locale.ROOT);
            boolean matches = category == null || category.isEmpty()
                    || category.equalsIgnoreCase(torrent.get("category1").getAsString())
                    || category.equalsIgnoreCase(torrent.get("category2").getAsString());
            if (!words.startsWith("top:")) {
                for (String word : words.toLowerCase(Locale.ROOT).split("\\s+")) {
                    matches &= name.contains(word);
                }
            }
            if (matches) {
                found.add(torrent);
            }
        }
        if (words.startsWith("top:")) {
            found.sort(words.equals("top:rated")
                    ? Comparator.comparingDouble((JsonObject t) -> t.get("rating").getAsDouble()).reversed()
                    : Comparator.comparing((JsonObject t) -> t.get("added").getAsString()).reversed());
        }
        return found;
    }

    /**
     * A search page the app fetches itself: signed with a header named by the device id whose value
     * is hash("id;path;version:secret"), beside the path and the token.
     */
    private static void webSearch(HttpExchange exchange, String path) throws IOException {
        boolean signed = false;
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            String id = header.getKey().toLowerCase(Locale.ROOT);
            signed |= header.getValue().contains(hash(id + ";" + path + ";1051:" + str("secretKey")));
        }
        if (!signed || !path.equals(exchange.getRequestHeaders().getFirst("path"))) {
            send(exchange, 403, "text/plain", "bad signature".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String words = path.split("/")[3];
        StringBuilder page = new StringBuilder("<html><head><title>" + words + "</title></head><body><ul>");
        for (JsonObject torrent : find(words, "")) {
            page.append("<li><a href=\"").append(torrent.get("url").getAsString()).append("\">")
                    .append(torrent.get("name").getAsString()).append("</a></li>");
        }
        page.append("</ul></body></html>");
        send(exchange, 200, "text/html", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String str(String name) {
        return settings.get(name).getAsString();
    }

    private static JsonObject code(String code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        return answer;
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
