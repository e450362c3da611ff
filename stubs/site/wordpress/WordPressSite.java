/*
 * Stand-in for the news site, which can't be had here: a small WordPress REST API (v2) server
 * with the routes the app calls (posts, media, users) and the author pages and images they point
 * to, all read from site.json and images/ beside this file. The filtering is real: before and
 * after by date (both exclusive), newest first, page and per_page, context=embed without the
 * body; an unknown id or route answers 404.
 */
package wordpress;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WordPressSite {
    private static final Path DIR = Paths.get("stubs", "site");
    private static final String API = "/wp-json/wp/v2/";
    private static final Pattern ITEM = Pattern.compile(API + "(posts|media|users)/(\\d+)");
    private static final Pattern AUTHOR_PAGE = Pattern.compile("/author/([\\w-]+)/?");

    private final HttpServer server;
    private final JsonObject site;

    private WordPressSite(int port) throws IOException {
        site = JsonParser.parseString(new String(Files.readAllBytes(DIR.resolve("site.json")), StandardCharsets.UTF_8))
                .getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Serves on localhost at the port of the app's base URL, the setting base_url.
     */
    public static WordPressSite start() throws IOException {
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Matcher baseUrl = Pattern.compile("name=\"base_url\"[^>]*>([^<]+)<").matcher(strings);
        if (!baseUrl.find()) {
            throw new IllegalStateException("no base_url in strings.xml");
        }
        return new WordPressSite(URI.create(baseUrl.group(1)).getPort());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        Matcher item = ITEM.matcher(path);
        Matcher authorPage = AUTHOR_PAGE.matcher(path);
        JsonObject author = authorPage.matches() ? find("users", "slug", authorPage.group(1)) : null;
        try {
            if (path.equals(API + "posts")) {
                posts(exchange, query(exchange.getRequestURI().getRawQuery()), base);
            } else if (item.matches()) {
                JsonObject found = find(item.group(1), "id", item.group(2));
                if (found == null) {
                    error(exchange, 404, "rest_invalid_id");
                } else if (item.group(1).equals("posts")) {
                    json(exchange, post(found, base, false));
                } else {
                    json(exchange, item.group(1).equals("media") ? media(found, base) : user(found, base));
                }
            } else if (author != null) {
                send(exchange, 200, "text/html; charset=UTF-8", ("<html><body><h1>" + author.get("name").getAsString()
                        + "</h1><img class=\"avatar wp-user-avatar wp-user-avatar-96\" src=\"" + base + "images/"
                        + author.get("avatar").getAsString() + "\"></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/images/") && Files.isRegularFile(image(path))) {
                send(exchange, 200, "image/png", Files.readAllBytes(image(path)));
            } else {
                error(exchange, 404, "rest_no_route");
            }
        } catch (NumberFormatException | DateTimeParseException e) {
            error(exchange, 400, "rest_invalid_param");
        }
    }

    /**
     * Newest first; before and after compare the post date, then page of per_page.
     */
    private void posts(HttpExchange exchange, Map<String, String> query, String base) throws IOException {
        // LocalDateTime.parse accepts no offset, so a before or after value ending in Z or a zone
        // offset gets a 400 here. The WordPress REST API accepts such full ISO 8601 dates.
        LocalDateTime before = query.containsKey("before") ? LocalDateTime.parse(query.get("before")) : null;
        LocalDateTime after = query.containsKey("after") ? LocalDateTime.parse(query.get("after")) : null;
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        // There is no upper bound here: any per_page from 1 up is served, whereas WordPress
        // answers 400 rest_invalid_param above 100.
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "10"));
        if (page < 1 || perPage < 1) {
            error(exchange, 400, "rest_invalid_param");
            return;
        }
        List<JsonObject> matching = new ArrayList<>();
        for (JsonElement element : site.getAsJsonArray("posts")) {
            LocalDateTime date = LocalDateTime.parse(element.getAsJsonObject().get("date").getAsString());
            if ((before == null || date.isBefore(before)) && (after == null || date.isAfter(after))) {
                matching.add(element.getAsJsonObject());
            }
        }
        matching.sort((a, b) -> b.get("date").getAsString().compareTo(a.get("date").getAsString()));
        int totalPages = (matching.size() + perPage - 1) / perPage;
        if (page > Math.max(1, totalPages)) {
            error(exchange, 400, "rest_post_invalid_page_number");
            return;
        }
        JsonArray result = new JsonArray();
        boolean embed = "embed".equals(query.get("context"));
        matching.stream().skip((long) (page - 1) * perPage).limit(perPage).forEach(p -> result.add(post(p, base, embed)));
        exchange.getResponseHeaders().set("X-WP-Total", String.valueOf(matching.size()));
        exchange.getResponseHeaders().set("X-WP-TotalPages", String.valueOf(totalPages));
        json(exchange, result);
    }

    /**
     * Only a few fields are built here. WordPress posts also carry excerpt, status, slug and more.
     */
    private static JsonObject post(JsonObject post, String base, boolean embed) {
        JsonObject out = new JsonObject();
        long id = post.get("id").getAsLong();
        out.addProperty("id", id);
        out.addProperty("date", post.get("date").getAsString());
        out.addProperty("link", base + "?p=" + id);
        out.add("title", rendered(post.get("title").getAsString()));
        out.addProperty("author", post.get("author").getAsLong());
        long media = post.has("featured_media") ? post.get("featured_media").getAsLong() : 0;
        out.addProperty("featured_media", media);
        if (!embed) {
            out.add("content", rendered(post.get("content").getAsString()));
        }
        JsonObject links = new JsonObject();
        links.add("author", links(base + API.substring(1) + "users/" + post.get("author").getAsLong()));
        if (media != 0) {
            links.add("wp:featuredmedia", links(base + API.substring(1) + "media/" + media));
        }
        out.add("_links", links);
        return out;
    }

    private static JsonObject media(JsonObject media, String base) {
        JsonObject sizes = new JsonObject();
        for (String size : new String[]{"large", "full"}) {
            if (media.has(size)) {
                JsonObject rendition = new JsonObject();
                rendition.addProperty("source_url", base + "images/" + media.get(size).getAsString());
                sizes.add(size, rendition);
            }
        }
        JsonObject details = new JsonObject();
        details.add("sizes", sizes);
        JsonObject out = new JsonObject();
        out.addProperty("id", media.get("id").getAsLong());
        out.addProperty("source_url", base + "images/" + media.get("full").getAsString());
        out.add("media_details", details);
        return out;
    }

    /**
     * These users lack the slug and avatar_urls fields that WordPress includes.
     */
    private static JsonObject user(JsonObject user, String base) {
        JsonObject out = new JsonObject();
        out.addProperty("id", user.get("id").getAsLong());
        out.addProperty("name", user.get("name").getAsString());
        out.addProperty("link", base + "author/" + user.get("slug").getAsString() + "/");
        return out;
    }

    /**
     * The item of the type whose field holds the value, e.g. ("users", "slug", "ana-lima"); null when none.
     */
    private JsonObject find(String type, String field, String value) {
        for (JsonElement element : site.getAsJsonArray(type)) {
            if (element.getAsJsonObject().get(field).getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject rendered(String html) {
        JsonObject out = new JsonObject();
        out.addProperty("rendered", html);
        return out;
    }

    private static JsonArray links(String href) {
        JsonObject link = new JsonObject();
        link.addProperty("href", href);
        JsonArray out = new JsonArray();
        out.add(link);
        return out;
    }

    private static Path image(String path) {
        // the file name alone, so no request reaches outside images/
        return DIR.resolve("images").resolve(Paths.get(path).getFileName().toString());
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
            }
        }
        return query;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The body carries only code. WordPress error responses also carry a message and data with the
     * status.
     */
    private static void error(HttpExchange exchange, int status, String code) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        send(exchange, status, "application/json; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange exchange, JsonElement body) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
