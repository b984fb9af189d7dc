// Stands in for the maker's content API server (content, images, accounts, usage statistics,
// weather). It runs in the same JVM on 127.0.0.1 at a free port and computes every answer from the
// data files in stubs/data (class path api-data/) and the request; what is posted is kept in memory.
package stubs.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import javax.imageio.ImageIO;

/**
 * The API stand-in. Paths below {@link #baseUrl()}:
 * <ul>
 * <li>GET search?type=&amp;query=&amp;bbox=lonW,latS,lonE,latN&amp;regions=&amp;startIndex=&amp;count= — content snippets</li>
 * <li>GET oois/{id,id,...} — content objects by id, in the asked order</li>
 * <li>GET suggest?query=&amp;type=&amp;count= — titles that contain the text</li>
 * <li>GET weather?lat=&amp;lng= — forecast of the nearest station</li>
 * <li>GET images/{id}?alpha=true&amp;width= — the image as PNG</li>
 * <li>GET community/user/profile — the user of the Basic authorization</li>
 * <li>GET community/viewranger/merge?token=&amp;createAccount=&amp;sso= — URL of the merge page; GET community/viewranger/merge.html — that page</li>
 * <li>POST contentreach/events {"events":[...]} — usage events; POST util/devmail {from,to,subject,body} — a mail</li>
 * </ul>
 */
public final class ApiServer {

    private static final String PREFIX = "/api/";

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final List<JsonNode> oois;
    private final Map<String, JsonNode> images = new LinkedHashMap<>();
    private final JsonNode user;
    private final JsonNode weather;

    private final List<JsonNode> contentReachEvents = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonNode> mails = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private ApiServer() throws IOException {
        oois = list(read("oois.json").path("items"));
        for (JsonNode image : read("images.json").path("items")) {
            images.put(image.path("id").asText(), image);
        }
        user = read("user.json");
        weather = read("weather.json");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "api-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext(PREFIX, this::handle);
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static ApiServer start() {
        try {
            ApiServer apiServer = new ApiServer();
            apiServer.server.start();
            return apiServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** E.g. http://127.0.0.1:41234/api/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
    }

    /** The usage events received so far, each as posted. */
    public List<JsonNode> receivedContentReachEvents() {
        return new ArrayList<>(contentReachEvents);
    }

    /** The mails received so far. */
    public List<JsonNode> receivedMails() {
        return new ArrayList<>(mails);
    }

    /** "METHOD path?query" of every request so far. */
    public List<String> receivedRequests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String method = exchange.getRequestMethod();
        String path = uri.getPath().substring(PREFIX.length());
        requests.add(method + " " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        Map<String, String> query = query(uri.getRawQuery());
        try {
            if (method.equals("GET") && path.equals("search")) {
                json(exchange, 200, search(query));
            } else if (method.equals("GET") && path.startsWith("oois/")) {
                json(exchange, 200, byIds(path.substring("oois/".length())));
            } else if (method.equals("GET") && path.equals("suggest")) {
                json(exchange, 200, suggest(query));
            } else if (method.equals("GET") && path.equals("weather")) {
                weather(exchange, query);
            } else if (method.equals("GET") && path.startsWith("images/")) {
                image(exchange, path.substring("images/".length()), query);
            } else if (method.equals("GET") && path.equals("community/user/profile")) {
                profile(exchange);
            } else if (method.equals("GET") && path.equals("community/viewranger/merge")) {
                mergeUrl(exchange, query);
            } else if (method.equals("GET") && path.equals("community/viewranger/merge.html")) {
                String page = "<html><body><h1>Merge your ViewRanger account</h1><p>Token "
                        + escape(query.getOrDefault("token", "")) + "</p></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST") && path.equals("contentreach/events")) {
                contentReach(exchange);
            } else if (method.equals("POST") && path.equals("util/devmail")) {
                devMail(exchange);
            } else {
                error(exchange, 404, "no such endpoint: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            error(exchange, 400, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    // content

    private ObjectNode search(Map<String, String> query) {
        Set<String> types = values(query.get("type"));
        Set<String> regions = values(query.get("regions"));
        String text = query.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim();
        double[] box = bbox(query.get("bbox"));
        List<JsonNode> hits = oois.stream()
                .filter(o -> types.isEmpty() || types.contains(o.path("type").asText()))
                .filter(o -> regions.isEmpty() || regions.contains(o.path("region").asText()))
                .filter(o -> text.isEmpty() || matches(o, text))
                .filter(o -> box == null || inside(o.path("point"), box))
                .collect(Collectors.toList());
        int start = Math.max(0, intValue(query.get("startIndex"), 0));
        int count = Math.max(0, intValue(query.get("count"), 50));
        ObjectNode answer = mapper.createObjectNode();
        answer.put("totalCount", hits.size());
        ArrayNode items = answer.putArray("items");
        hits.stream().skip(start).limit(count).forEach(o -> items.add(snippet(o)));
        return answer;
    }

    private ObjectNode byIds(String ids) {
        ObjectNode answer = mapper.createObjectNode();
        ArrayNode items = answer.putArray("items");
        for (String id : ids.split(",")) {
            oois.stream().filter(o -> o.path("id").asText().equals(id)).findFirst().ifPresent(items::add);
        }
        return answer;
    }

    private ObjectNode suggest(Map<String, String> query) {
        String text = query.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim();
        Set<String> types = values(query.get("type"));
        int count = Math.max(0, intValue(query.get("count"), 5));
        ObjectNode answer = mapper.createObjectNode();
        ArrayNode items = answer.putArray("items");
        oois.stream()
                .filter(o -> !text.isEmpty() && o.path("title").asText().toLowerCase(Locale.ROOT).contains(text))
                .filter(o -> types.isEmpty() || types.contains(o.path("type").asText()))
                .limit(count)
                .forEach(o -> items.addObject()
                        .put("id", o.path("id").asText())
                        .put("type", o.path("type").asText())
                        .put("title", o.path("title").asText()));
        return answer;
    }

    private ObjectNode snippet(JsonNode ooi) {
        ObjectNode snippet = mapper.createObjectNode();
        for (String field : List.of("id", "type", "title", "category", "point", "primaryImage", "teaserText")) {
            if (ooi.has(field)) {
                snippet.set(field, ooi.get(field));
            }
        }
        return snippet;
    }

    private static boolean matches(JsonNode ooi, String text) {
        return ooi.path("title").asText().toLowerCase(Locale.ROOT).contains(text)
                || ooi.path("teaserText").asText().toLowerCase(Locale.ROOT).contains(text)
                || ooi.path("category").path("title").asText().toLowerCase(Locale.ROOT).contains(text);
    }

    /** lonW,latS,lonE,latN as the SDK's queries send it; null when absent. */
    private static double[] bbox(String value) {
        if (value == null) {
            return null;
        }
        double[] box = Arrays.stream(value.split(",")).mapToDouble(Double::parseDouble).toArray();
        if (box.length != 4) {
            throw new IllegalArgumentException("bbox needs four numbers: lonW,latS,lonE,latN");
        }
        return box;
    }

    private static boolean inside(JsonNode point, double[] box) {
        double lat = point.path("latitude").asDouble(Double.NaN);
        double lon = point.path("longitude").asDouble(Double.NaN);
        return lon >= box[0] && lat >= box[1] && lon <= box[2] && lat <= box[3];
    }

    // weather

    private void weather(HttpExchange exchange, Map<String, String> query) throws IOException {
        double lat = Double.parseDouble(required(query, "lat"));
        double lng = Double.parseDouble(required(query, "lng"));
        JsonNode nearest = list(weather.path("stations")).stream()
                .min(Comparator.comparingDouble(s -> distance(lat, lng, s.path("point"))))
                .orElseThrow();
        ObjectNode answer = nearest.deepCopy();
        answer.put("distance", Math.round(distance(lat, lng, nearest.path("point"))));
        json(exchange, 200, answer);
    }

    /** Metres between two points (haversine). */
    private static double distance(double lat, double lng, JsonNode point) {
        double dLat = Math.toRadians(point.path("latitude").asDouble() - lat);
        double dLng = Math.toRadians(point.path("longitude").asDouble() - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(point.path("latitude").asDouble())) * Math.pow(Math.sin(dLng / 2), 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // images

    /** The image painted in its colour; scaled to the asked width with its aspect ratio kept. */
    private void image(HttpExchange exchange, String id, Map<String, String> query) throws IOException {
        JsonNode image = images.get(id);
        if (image == null) {
            error(exchange, 404, "no image " + id);
            return;
        }
        int width = image.path("width").asInt();
        int height = image.path("height").asInt();
        int askedWidth = intValue(query.get("width"), 0);
        if (askedWidth > 0) {
            height = Math.max(1, Math.round((float) height * askedWidth / width));
            width = askedWidth;
        }
        boolean alpha = Boolean.parseBoolean(query.get("alpha"));
        BufferedImage picture = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(image.path("color").asText()).getRGB();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // With alpha, a transparent frame of a tenth of the width around the colour.
                boolean frame = alpha && (x < width / 10 || y < height / 10 || x >= width - width / 10 || y >= height - height / 10);
                picture.setRGB(x, y, frame ? 0 : rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        exchange.getResponseHeaders().set("Cache-Control", "public, max-age=86400");
        send(exchange, 200, "image/png", png.toByteArray());
    }

    // community

    private void profile(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = user.path("login").asText() + ":" + user.path("password").asText();
        if (authorization == null || !authorization.startsWith("Basic ")
                || !new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).equals(expected)) {
            error(exchange, 401, "login needed");
            return;
        }
        exchange.getResponseHeaders().set("Cache-Control", "private, no-cache");
        json(exchange, 200, user.path("profile"));
    }

    private void mergeUrl(HttpExchange exchange, Map<String, String> query) throws IOException {
        String url = baseUrl() + "community/viewranger/merge.html?token=" + encode(required(query, "token"))
                + "&createAccount=" + Boolean.parseBoolean(query.get("createAccount"))
                + (query.containsKey("sso") ? "&sso=" + encode(query.get("sso")) : "");
        json(exchange, 200, mapper.createObjectNode().put("url", url));
    }

    // posted

    private void contentReach(HttpExchange exchange) throws IOException {
        JsonNode events = body(exchange).path("events");
        if (!events.isArray()) {
            throw new IllegalArgumentException("events must be a list");
        }
        events.forEach(contentReachEvents::add);
        json(exchange, 200, mapper.createObjectNode().put("received", events.size()));
    }

    private void devMail(HttpExchange exchange) throws IOException {
        JsonNode mail = body(exchange);
        for (String field : List.of("from", "to", "subject", "body")) {
            required(mail, field);
        }
        mails.add(mail);
        json(exchange, 200, mapper.createObjectNode().put("id", mails.size()).put("to", mail.path("to").asText()).put("status", "sent"));
    }

    // plumbing

    private JsonNode read(String name) throws IOException {
        try (InputStream in = ApiServer.class.getClassLoader().getResourceAsStream("api-data/" + name)) {
            if (in == null) {
                throw new IOException("api-data/" + name + " is not on the class path");
            }
            return mapper.readTree(in);
        }
    }

    private JsonNode body(HttpExchange exchange) throws IOException {
        return mapper.readTree(exchange.getRequestBody());
    }

    private void json(HttpExchange exchange, int status, JsonNode body) throws IOException {
        if (!exchange.getResponseHeaders().containsKey("Cache-Control")) {
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        }
        send(exchange, status, "application/json; charset=utf-8", mapper.writeValueAsBytes(body));
    }

    private void error(HttpExchange exchange, int status, String message) throws IOException {
        json(exchange, status, mapper.createObjectNode().put("error", message));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " is missing");
        }
        return value;
    }

    private static void required(JsonNode node, String field) {
        if (!node.path(field).isTextual()) {
            throw new IllegalArgumentException(field + " is missing");
        }
    }

    private static Set<String> values(String value) {
        return value == null || value.isEmpty() ? Set.of() : new HashSet<>(Arrays.asList(value.split(",")));
    }

    private static int intValue(String value, int fallback) {
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    private static List<JsonNode> list(JsonNode array) {
        return StreamSupport.stream(array.spliterator(), false).collect(Collectors.toList());
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
