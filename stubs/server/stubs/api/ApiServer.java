// Stands in for the maker's content API server (content, documents, images, accounts, usage
// statistics, weather). It runs in the same JVM on 127.0.0.1 at a free port and computes every answer from the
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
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
 * <li>GET weather?lat=&amp;lng= or weather?ooiId= — the forecast of the station nearest to the place, day by day and
 * in four periods a day</li>
 * <li>GET documents/{id} — the file of a document that an object carries</li>
 * <li>GET images/{id}?alpha=true&amp;width= — the image as PNG</li>
 * <li>GET community/user/profile — the user of the Basic authorization</li>
 * <li>GET community/viewranger/merge?token=&amp;createAccount=&amp;sso= — URL of the merge page; GET community/viewranger/merge.html — that page</li>
 * <li>GET community/user/contents?type=&amp;label=&amp;withoutLabel=&amp;count= — what the user of the Basic authorization
 * wrote or takes part in; PUT community/user/profile — stores that user's account settings; GET
 * community/user/{membership,purchases}.html?user= — the account's pages</li>
 * <li>POST community/user/register {firstName,lastName,email,password} — a new account, mailed its activation link;
 * POST community/user/password {token,password} — the password of a reset link's account</li>
 * <li>GET community/users/{id} — a member's public profile; GET community/buddybeacon/history?users= — the positions
 * their buddy beacons sent, the latest first</li>
 * <li>POST contentreach/events {"events":[...]} — usage events; POST util/devmail {from,to,subject,body} — a mail</li>
 * <li>PUT oois/{id} — stores the user's object under its id; DELETE oois/{id} — removes it</li>
 * <li>GET routing/categories?type= — the category tree of that kind of content</li>
 * <li>GET platformdata/{poles,mountings,footings,reachabilities} — the platform's lists; GET
 * platformdata/{tags,resolvableviews}?category= — the attribute groups and editor parts of a category</li>
 * <li>GET offlinemaps, GET offlinemaps/{id} — the user's offline maps; PUT offlinemaps/{id} stores one, DELETE
 * offlinemaps/{id} removes it</li>
 * <li>GET baskets/recentlyViewed — snippets of the objects last fetched alone by GET oois/{id}, the latest first</li>
 * <li>GET project/emergencynumbers — the region's emergency numbers</li>
 * <li>GET audioguides?bbox= — the objects in the box whose images carry audio; GET audiourls?ids= — where to
 * stream each image's audio (null for one without); GET audio/{id}.wav — that audio, a tone</li>
 * <li>GET knowledgepages?tag= — the know-how pages with that tag, e.g. the paywall's panels</li>
 * <li>GET project/mapconfiguration — the project's maps that the membership level of the Basic authorization
 * allows (level 0 without one)</li>
 * <li>POST navigation/geojson?profile=&amp;speed=&amp;... (GeoJSON body), GET navigation/geojson/{id}?... — a route
 * along the line, or along the line of that object, with its length, duration and climbs</li>
 * <li>POST routing/route?profile=&amp;speed= (GeoJSON body) — a planned route through the positions, with a vertex
 * at least every 250 m and the altitudes known there; GET routing/elevation?lat=&amp;lng= — the position with the
 * altitude known there; GET routing/address?lat=&amp;lng= — the address of the nearest town</li>
 * </ul>
 */
public final class ApiServer {

    private static final String PREFIX = "/api/";

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final List<JsonNode> oois;
    private final JsonNode categories;
    private final Map<String, JsonNode> images = new LinkedHashMap<>();
    private final JsonNode user;
    private final JsonNode weather;
    private final JsonNode maps;
    private final List<JsonNode> offlineMaps;
    private final JsonNode emergency;
    private final List<String> recentlyViewed = Collections.synchronizedList(new ArrayList<>());
    private final JsonNode knowledgePages;
    private final JsonNode platformData;
    private final JsonNode community;
    private final Set<String> registrations = new HashSet<>();
    private final List<JsonNode> places;
    /** Latitude, longitude and altitude of every position the data gives an altitude. */
    private final List<double[]> altitudes = new ArrayList<>();

    private final List<JsonNode> contentReachEvents = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonNode> mails = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private ApiServer() throws IOException {
        oois = Collections.synchronizedList(list(read("oois.json").path("items")));
        categories = read("categories.json");
        for (JsonNode image : read("images.json").path("items")) {
            images.put(image.path("id").asText(), image);
        }
        user = read("user.json");
        weather = read("weather.json");
        maps = read("maps.json");
        offlineMaps = Collections.synchronizedList(list(read("offlinemaps.json").path("items")));
        emergency = read("emergency.json").path("numbers");
        knowledgePages = read("knowledgepages.json");
        platformData = read("platformdata.json");
        community = read("community.json");
        oois.addAll(list(community.path("items")));
        community.path("images").forEach(image -> images.put(image.path("id").asText(), image));
        places = list(read("places.json").path("places"));
        oois.forEach(ooi -> coordinates(ooi.path("geoJson")).stream().filter(p -> p.has(2))
                .forEach(p -> altitudes.add(new double[]{p.path(1).asDouble(), p.path(0).asDouble(), p.path(2).asDouble()})));
        places.forEach(p -> altitudes.add(new double[]{p.at("/point/latitude").asDouble(), p.at("/point/longitude").asDouble(), p.at("/point/altitude").asDouble()}));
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

    /** For a test: gives the user this membership (JSON, e.g. {"level": 1}); the data file's user has none. */
    public void giveMembership(String membership) {
        try {
            ((ObjectNode) user.path("profile")).set("membership", mapper.readTree(membership));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
                String ids = path.substring("oois/".length());
                // One object alone is what its details show: it is recently viewed
                if (!ids.contains(",")) {
                    synchronized (recentlyViewed) {
                        recentlyViewed.remove(ids);
                        recentlyViewed.add(0, ids);
                    }
                }
                json(exchange, 200, byIds(ids));
            } else if (method.equals("PUT") && path.startsWith("oois/")) {
                json(exchange, 200, store(oois, path.substring("oois/".length()), body(exchange)));
            } else if (method.equals("DELETE") && path.startsWith("oois/")) {
                delete(exchange, oois, path.substring("oois/".length()));
            } else if (method.equals("GET") && path.equals("offlinemaps")) {
                json(exchange, 200, mapper.createObjectNode().set("items", mapper.valueToTree(new ArrayList<>(offlineMaps))));
            } else if (method.equals("GET") && path.startsWith("offlinemaps/")) {
                String id = path.substring("offlinemaps/".length());
                JsonNode map = new ArrayList<>(offlineMaps).stream().filter(o -> o.path("id").asText().equals(id)).findFirst().orElse(null);
                if (map == null) {
                    error(exchange, 404, "no offline map " + id);
                } else {
                    json(exchange, 200, map);
                }
            } else if (method.equals("PUT") && path.startsWith("offlinemaps/")) {
                json(exchange, 200, store(offlineMaps, path.substring("offlinemaps/".length()), body(exchange)));
            } else if (method.equals("DELETE") && path.startsWith("offlinemaps/")) {
                delete(exchange, offlineMaps, path.substring("offlinemaps/".length()));
            } else if (method.equals("GET") && path.equals("baskets/recentlyViewed")) {
                ObjectNode basket = mapper.createObjectNode().put("id", "recentlyViewed");
                JsonNode viewed = byIds(String.join(",", new ArrayList<>(recentlyViewed)));
                basket.putArray("items").addAll(list(viewed.path("items")).stream().map(this::snippet).collect(Collectors.toList()));
                json(exchange, 200, basket);
            } else if (method.equals("GET") && path.equals("project/emergencynumbers")) {
                json(exchange, 200, emergency);
            } else if (method.equals("GET") && path.startsWith("platformdata/")) {
                json(exchange, 200, platformData(path.substring("platformdata/".length()), query.get("category")));
            } else if (method.equals("GET") && path.equals("routing/categories")) {
                categoryTree(exchange, required(query, "type"));
            } else if (method.equals("POST") && path.equals("navigation/geojson")) {
                json(exchange, 200, route(coordinates(body(exchange)), query));
            } else if (method.equals("GET") && path.startsWith("navigation/geojson/")) {
                navigationById(exchange, path.substring("navigation/geojson/".length()), query);
            } else if (method.equals("POST") && path.equals("routing/route")) {
                json(exchange, 200, plannedRoute(coordinates(body(exchange)), query));
            } else if (method.equals("GET") && path.equals("routing/elevation")) {
                ArrayNode position = position(Double.parseDouble(required(query, "lat")), Double.parseDouble(required(query, "lng")));
                ObjectNode answer = mapper.createObjectNode().put("latitude", position.path(1).asDouble()).put("longitude", position.path(0).asDouble());
                json(exchange, 200, position.has(2) ? answer.put("altitude", position.path(2).asLong()) : answer);
            } else if (method.equals("GET") && path.equals("routing/address")) {
                address(exchange, Double.parseDouble(required(query, "lat")), Double.parseDouble(required(query, "lng")));
            } else if (method.equals("GET") && path.equals("suggest")) {
                json(exchange, 200, suggest(query));
            } else if (method.equals("GET") && path.equals("weather")) {
                weather(exchange, query);
            } else if (method.equals("GET") && path.startsWith("documents/")) {
                document(exchange, path.substring("documents/".length()));
            } else if (method.equals("GET") && path.startsWith("images/")) {
                image(exchange, path.substring("images/".length()), query);
            } else if (method.equals("GET") && path.equals("audioguides")) {
                json(exchange, 200, audioGuides(query.get("bbox")));
            } else if (method.equals("GET") && path.equals("audiourls")) {
                json(exchange, 200, audioUrls(required(query, "ids")));
            } else if (method.equals("GET") && path.startsWith("audio/")) {
                audio(exchange, path.substring("audio/".length()));
            } else if (method.equals("GET") && path.equals("knowledgepages")) {
                json(exchange, 200, knowledgePages(query.get("tag")));
            } else if (method.equals("GET") && path.equals("project/mapconfiguration")) {
                mapConfiguration(exchange);
            } else if (method.equals("GET") && path.equals("community/user/profile")) {
                profile(exchange);
            } else if (method.equals("GET") && path.equals("community/viewranger/merge")) {
                mergeUrl(exchange, query);
            } else if (method.equals("GET") && path.equals("community/viewranger/merge.html")) {
                String page = "<html><body><h1>Merge your ViewRanger account</h1><p>Token "
                        + escape(query.getOrDefault("token", "")) + "</p></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("community/") && community(exchange, method, path, query)) {
                return;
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

    /** A list of the platform data; with a category, only the entries that name it, each as its "value" if it has one. */
    private ArrayNode platformData(String kind, String category) {
        ArrayNode answer = mapper.createArrayNode();
        for (JsonNode entry : platformData.path(kind)) {
            if (category == null || list(entry.path("categories")).stream().anyMatch(c -> c.asText().equals(category))) {
                answer.add(entry.has("value") ? entry.path("value") : entry);
            }
        }
        return answer;
    }

    // content

    private ObjectNode search(Map<String, String> query) {
        Set<String> types = values(query.get("type"));
        Set<String> regions = values(query.get("regions"));
        String text = query.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim();
        double[] box = bbox(query.get("bbox"));
        List<JsonNode> hits = snapshot().stream()
                .filter(o -> types.isEmpty() || types.contains(o.path("type").asText()))
                .filter(o -> regions.isEmpty() || regions.contains(o.path("region").asText()))
                .filter(o -> text.isEmpty() || matches(o, text))
                .filter(o -> box == null || inside(o.path("point"), box))
                .collect(Collectors.toList());
        return page(hits, query);
    }

    /** The snippets of the hits from startIndex on, count of them (50 by default), and how many hits there are. */
    private ObjectNode page(List<JsonNode> hits, Map<String, String> query) {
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
        synchronized (oois) {
            for (String id : ids.split(",")) {
                oois.stream().filter(o -> o.path("id").asText().equals(id)).findFirst().ifPresent(items::add);
            }
        }
        return answer;
    }

    private ObjectNode suggest(Map<String, String> query) {
        String text = query.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim();
        Set<String> types = values(query.get("type"));
        int count = Math.max(0, intValue(query.get("count"), 5));
        ObjectNode answer = mapper.createObjectNode();
        ArrayNode items = answer.putArray("items");
        // Towns whose name contains the text are places, before the content items
        places.stream()
                .filter(p -> !text.isEmpty() && p.path("title").asText().toLowerCase(Locale.ROOT).contains(text))
                .forEach(p -> items.addObject().put("type", "location").put("title", p.path("title").asText()).set("point", p.path("point")));
        snapshot().stream()
                .filter(o -> !text.isEmpty() && o.path("title").asText().toLowerCase(Locale.ROOT).contains(text))
                .filter(o -> types.isEmpty() || types.contains(o.path("type").asText()))
                .limit(count)
                .forEach(o -> items.addObject()
                        .put("id", o.path("id").asText())
                        .put("type", o.path("type").asText())
                        .put("title", o.path("title").asText())
                        .set("point", o.path("point")));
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

    private List<JsonNode> snapshot() {
        synchronized (oois) {
            return new ArrayList<>(oois);
        }
    }

    // the user's objects

    private static JsonNode store(List<JsonNode> objects, String id, JsonNode object) {
        if (!object.path("id").asText().equals(id)) {
            throw new IllegalArgumentException("the object's id must be " + id);
        }
        synchronized (objects) {
            objects.removeIf(o -> o.path("id").asText().equals(id));
            objects.add(object);
        }
        return object;
    }

    private void delete(HttpExchange exchange, List<JsonNode> objects, String id) throws IOException {
        if (!objects.removeIf(o -> o.path("id").asText().equals(id))) {
            error(exchange, 404, "no object " + id);
            return;
        }
        json(exchange, 200, mapper.createObjectNode().put("deleted", id));
    }

    // routing and navigation

    private void categoryTree(HttpExchange exchange, String type) throws IOException {
        for (JsonNode tree : categories.path("trees")) {
            if (tree.path("ooiType").asText().equals(type)) {
                exchange.getResponseHeaders().set("Cache-Control", "public, max-age=3600");
                json(exchange, 200, tree);
                return;
            }
        }
        error(exchange, 404, "no categories of type " + type);
    }

    private void navigationById(HttpExchange exchange, String id, Map<String, String> query) throws IOException {
        JsonNode ooi;
        synchronized (oois) {
            ooi = oois.stream().filter(o -> o.path("id").asText().equals(id)).findFirst().orElse(null);
        }
        if (ooi == null) {
            error(exchange, 404, "no object " + id);
            return;
        }
        // A path in segments (as the app stores it) before the plain line.
        List<JsonNode> line = new ArrayList<>();
        for (JsonNode segment : ooi.path("path").path("segments")) {
            line.addAll(coordinates(segment.path("main")));
        }
        json(exchange, 200, route(line.isEmpty() ? coordinates(ooi.path("geoJson")) : line, query));
    }

    /** The positions of a GeoJSON object, in order. */
    private static List<JsonNode> coordinates(JsonNode geoJson) {
        List<JsonNode> positions = new ArrayList<>();
        switch (geoJson.path("type").asText()) {
            case "FeatureCollection":
                geoJson.path("features").forEach(f -> positions.addAll(coordinates(f)));
                break;
            case "Feature":
                positions.addAll(coordinates(geoJson.path("geometry")));
                break;
            case "LineString":
            case "MultiPoint":
                geoJson.path("coordinates").forEach(positions::add);
                break;
            case "Point":
                positions.add(geoJson.path("coordinates"));
                break;
            default:
                break;
        }
        return positions;
    }

    /**
     * The route along the positions (consecutive repeats dropped), as a feature collection whose
     * "meta" holds its length (m), its duration (s) at the asked speed (km/h, 4 when absent), its
     * ascent and descent (m) and the asked profile, sources and language.
     */
    private ObjectNode route(List<JsonNode> positions, Map<String, String> query) {
        List<JsonNode> line = new ArrayList<>();
        for (JsonNode position : positions) {
            if (line.isEmpty() || !line.get(line.size() - 1).equals(position)) {
                line.add(position);
            }
        }
        if (line.size() < 2) {
            throw new IllegalArgumentException("a route needs two positions or more");
        }
        double length = 0;
        double ascent = 0;
        double descent = 0;
        for (int i = 1; i < line.size(); i++) {
            JsonNode a = line.get(i - 1);
            JsonNode b = line.get(i);
            length += distance(a.path(1).asDouble(), a.path(0).asDouble(), mapper.createObjectNode()
                    .put("latitude", b.path(1).asDouble()).put("longitude", b.path(0).asDouble()));
            if (a.has(2) && b.has(2)) {
                double climb = b.path(2).asDouble() - a.path(2).asDouble();
                ascent += Math.max(climb, 0);
                descent += Math.max(-climb, 0);
            }
        }
        double speed = Double.parseDouble(query.getOrDefault("speed", "4"));
        ObjectNode route = mapper.createObjectNode().put("type", "FeatureCollection");
        ObjectNode feature = route.putArray("features").addObject().put("type", "Feature");
        ArrayNode coordinates = feature.putObject("geometry").put("type", "LineString").putArray("coordinates");
        line.forEach(coordinates::add);
        feature.putObject("properties").put("type", "route").put("from", 0.0).put("to", 1.0);
        ObjectNode meta = route.putObject("meta");
        meta.put("length", Math.round(length));
        meta.put("duration", speed > 0 ? Math.round(length / (speed / 3.6)) : 0);
        meta.put("ascent", Math.round(ascent));
        meta.put("descent", Math.round(descent));
        meta.put("profile", query.get("profile"));
        meta.put("sources", query.get("sources"));
        meta.put("language", query.get("fallbackLanguageCode"));
        meta.put("snappedToNetwork", !Boolean.parseBoolean(query.get("skipSnapToNetwork")));
        return route;
    }

    // route planning

    /** Inverse square distance weighting of the known altitudes within 15 km; NaN where none is that near. */
    private double altitude(double lat, double lng) {
        double sum = 0;
        double weights = 0;
        for (double[] known : altitudes) {
            double d = distance(lat, lng, known[0], known[1]);
            if (d < 1) {
                return known[2];
            }
            if (d <= 15_000) {
                sum += known[2] / (d * d);
                weights += 1 / (d * d);
            }
        }
        return weights > 0 ? sum / weights : Double.NaN;
    }

    /** The town nearest to the position, within 10 km; named by the content item within 1 km if there is one. */
    private void address(HttpExchange exchange, double lat, double lng) throws IOException {
        JsonNode town = nearest(places, lat, lng, 10_000);
        if (town == null) {
            error(exchange, 404, "no town near " + lat + "," + lng);
            return;
        }
        JsonNode item = nearest(snapshot(), lat, lng, 1_000);
        json(exchange, 200, mapper.createObjectNode()
                .put("town", town.path("title").asText())
                .put("zipcode", town.path("zipcode").asText())
                .put("country", "Germany")
                .put("title", (item != null ? item : town).path("title").asText()));
    }

    private static JsonNode nearest(List<JsonNode> items, double lat, double lng, double within) {
        return items.stream().filter(i -> i.has("point"))
                .min(Comparator.comparingDouble(i -> distance(lat, lng, i.path("point"))))
                .filter(i -> distance(lat, lng, i.path("point")) <= within)
                .orElse(null);
    }

    /** The route through the positions: a vertex at least every 250 m, each with the altitude known there. */
    private ObjectNode plannedRoute(List<JsonNode> positions, Map<String, String> query) {
        List<JsonNode> line = new ArrayList<>();
        for (int i = 0; i < positions.size(); i++) {
            double lng = positions.get(i).path(0).asDouble();
            double lat = positions.get(i).path(1).asDouble();
            if (i > 0) {
                double fromLng = positions.get(i - 1).path(0).asDouble();
                double fromLat = positions.get(i - 1).path(1).asDouble();
                int steps = (int) Math.ceil(distance(fromLat, fromLng, lat, lng) / 250);
                for (int step = 1; step < steps; step++) {
                    line.add(position(fromLat + (lat - fromLat) * step / steps, fromLng + (lng - fromLng) * step / steps));
                }
            }
            line.add(position(lat, lng));
        }
        return route(line, query);
    }

    private ArrayNode position(double lat, double lng) {
        ArrayNode position = mapper.createArrayNode().add(lng).add(lat);
        double altitude = altitude(lat, lng);
        return Double.isNaN(altitude) ? position : position.add(Math.round(altitude));
    }

    // weather

    private void weather(HttpExchange exchange, Map<String, String> query) throws IOException {
        ObjectNode point;
        if (query.containsKey("ooiId")) {
            JsonNode ooi = byIds(query.get("ooiId")).path("items").path(0);
            if (!ooi.has("point")) {
                error(exchange, 404, "no place for " + query.get("ooiId"));
                return;
            }
            point = ooi.path("point").deepCopy();
            // The start of the object's line, where it has an altitude.
            coordinates(ooi.path("geoJson")).stream().limit(1).filter(p -> p.has(2)).forEach(p -> point.put("altitude", p.path(2).asDouble()));
        } else {
            point = mapper.createObjectNode().put("latitude", Double.parseDouble(required(query, "lat")))
                    .put("longitude", Double.parseDouble(required(query, "lng")));
        }
        double lat = point.path("latitude").asDouble();
        double lng = point.path("longitude").asDouble();
        JsonNode station = list(weather.path("stations")).stream()
                .min(Comparator.comparingDouble(s -> distance(lat, lng, s.path("point"))))
                .orElseThrow();
        if (!point.has("altitude")) {
            point.set("altitude", station.path("point").path("altitude"));
        }
        ObjectNode answer = mapper.createObjectNode();
        answer.set("point", point);
        answer.put("station", station.path("title").asText());
        answer.put("distance", Math.round(distance(lat, lng, station.path("point"))));
        ArrayNode days = answer.putArray("days");
        for (JsonNode day : station.path("days")) {
            LocalDate date = LocalDate.parse(day.path("date").asText());
            ObjectNode summary = forecast(day, day.path("max").asDouble(), day.path("min").asDouble(), 1, day.path("sun").asDouble());
            summary.putObject("astronomy").put("sunrise", time(date, station.path("sunrise").asText()))
                    .put("sunset", time(date, station.path("sunset").asText()));
            ObjectNode out = days.addObject().put("date", time(date, "00:00"));
            out.set("forecast", summary);
            // Night, morning, afternoon, evening: the temperature between the day's low and high, a quarter
            // of the precipitation each, the sun by daylight.
            double[] warmth = {0, 0.6, 1, 0.7};
            double[] sun = {0, 0.4, 0.45, 0.15};
            String[] titles = {null, "Morning", "Afternoon", "Evening"};
            ArrayNode periods = out.putArray("periods");
            for (int i = 0; i < 4; i++) {
                double temperature = day.path("min").asDouble() + warmth[i] * (day.path("max").asDouble() - day.path("min").asDouble());
                ObjectNode period = periods.addObject().put("title", titles[i])
                        .put("begin", time(date, String.format(Locale.ROOT, "%02d:00", i * 6)))
                        .put("end", time(date.plusDays(i / 3), String.format(Locale.ROOT, "%02d:00", (i + 1) * 6 % 24)));
                period.set("forecast", forecast(day, Math.round(temperature), Math.round(temperature), 0.25, sun[i] * day.path("sun").asDouble()));
            }
        }
        json(exchange, 200, answer);
    }

    /** The forecast of a day or of a share of it: at or below 0 °C the precipitation falls as snow (cm). */
    private ObjectNode forecast(JsonNode day, double high, double low, double share, double sunHours) {
        ObjectNode forecast = mapper.createObjectNode();
        forecast.putObject("icon").put("code", day.path("condition").asText());
        forecast.putObject("main").put("hoursOfSun", sunHours)
                .put("probabilityOfThunderstorm", day.path("condition").asText().equals("thunderstorm") ? "HIGH" : "LOW");
        forecast.putObject("temperature").put("high", high).put("low", low);
        double amount = share * day.path("precipitation").asDouble();
        forecast.putObject("precipitation").put("rain", high > 0 ? amount : 0).put("snow", high > 0 ? 0 : amount)
                .put("probability", day.path("probability").asDouble());
        double wind = day.path("wind").asDouble();
        forecast.putObject("wind").put("speed", wind).put("direction", day.path("direction").asText())
                .put("strength", wind >= 75 ? "EXTREME" : wind >= 50 ? "HIGH" : wind >= 25 ? "MEDIUM" : "LOW");
        return forecast;
    }

    /** Milliseconds since 1970 of the time ("HH:mm") on the date in the region's time zone. */
    private static long time(LocalDate date, String time) {
        return date.atTime(LocalTime.parse(time)).atZone(ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli();
    }

    // documents

    private void document(HttpExchange exchange, String id) throws IOException {
        JsonNode document = snapshot().stream().flatMap(o -> list(o.path("documents")).stream())
                .filter(d -> d.path("id").asText().equals(id)).findFirst().orElse(null);
        try (InputStream in = document == null ? null
                : ApiServer.class.getClassLoader().getResourceAsStream("api-data/documents/" + document.path("fileName").asText())) {
            if (in == null) {
                error(exchange, 404, "no document " + id);
                return;
            }
            send(exchange, 200, "text/plain; charset=utf-8", in.readAllBytes());
        }
    }

    /** Metres between two points (haversine). */
    private static double distance(double lat, double lng, JsonNode point) {
        return distance(lat, lng, point.path("latitude").asDouble(), point.path("longitude").asDouble());
    }

    private static double distance(double lat, double lng, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat);
        double dLng = Math.toRadians(lng2 - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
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
        if (!authorized(exchange)) {
            error(exchange, 401, "login needed");
            return;
        }
        exchange.getResponseHeaders().set("Cache-Control", "private, no-cache");
        json(exchange, 200, user.path("profile"));
    }

    private boolean authorized(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = user.path("login").asText() + ":" + user.path("password").asText();
        return authorization != null && authorization.startsWith("Basic ")
                && new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).equals(expected);
    }

    /** Handles a community path of the user's contents, account, members and buddy beacons; false for any other. */
    private boolean community(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException {
        String call = method + " " + path;
        boolean ownData = call.equals("GET community/user/contents") || call.equals("PUT community/user/profile");
        if (ownData && !authorized(exchange)) {
            error(exchange, 401, "login needed");
        } else if (call.equals("GET community/user/contents")) {
            json(exchange, 200, page(userContents(query), query));
        } else if (call.equals("PUT community/user/profile")) {
            ObjectNode profile = (ObjectNode) user.path("profile");
            JsonNode changed = body(exchange);
            profile.set("accountSettings", changed.path("accountSettings"));
            if (changed.has("consentAttributes")) {
                profile.set("consentAttributes", changed.path("consentAttributes"));
            }
            json(exchange, 200, profile);
        } else if (call.equals("POST community/user/register")) {
            register(exchange, body(exchange));
        } else if (call.equals("POST community/user/password")) {
            resetPassword(exchange, body(exchange));
        } else if (method.equals("GET") && path.startsWith("community/users/")) {
            publicProfile(exchange, path.substring("community/users/".length()));
        } else if (method.equals("GET") && path.startsWith("community/share/")) {
            share(exchange, path.substring("community/share/".length()));
        } else if (call.equals("GET community/buddybeacon/history")) {
            json(exchange, 200, beaconHistory(values(required(query, "users"))));
        } else if (method.equals("GET") && path.matches("community/user/(membership|purchases)\\.html")) {
            accountPage(exchange, path.contains("membership"), required(query, "user"));
        } else {
            return false;
        }
        return true;
    }

    /** The link to a stored object, on the host the request went to. */
    private void share(HttpExchange exchange, String id) throws IOException {
        JsonNode ooi = byIds(id).path("items").path(0);
        if (ooi.isMissingNode()) {
            error(exchange, 404, "no object " + id);
        } else {
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + ooi.path("type").asText("ooi") + "/" + id;
            json(exchange, 200, mapper.createObjectNode().put("id", id).put("url", url));
        }
    }

    /** What the user wrote or takes part in, of the type; with a label only those having it, or lacking withoutLabel. */
    private List<JsonNode> userContents(Map<String, String> query) {
        String id = user.path("profile").path("id").asText();
        String type = query.get("type");
        return snapshot().stream()
                .filter(o -> o.path("meta").path("author").path("id").asText().equals(id)
                        || list(o.path("participants")).stream().anyMatch(p -> p.path("id").asText().equals(id)))
                .filter(o -> type == null || o.path("type").asText().equals(type))
                .filter(o -> !query.containsKey("label") || labels(o).contains(query.get("label")))
                .filter(o -> !labels(o).contains(query.get("withoutLabel")))
                .collect(Collectors.toList());
    }

    private static Set<String> labels(JsonNode ooi) {
        return list(ooi.path("labels")).stream().map(JsonNode::asText).collect(Collectors.toSet());
    }

    /** Keeps a new account and mails its activation link; an empty e-mail or password, or an e-mail that has an account, is refused. */
    private void register(HttpExchange exchange, JsonNode form) throws IOException {
        for (String field : List.of("firstName", "lastName", "email", "password")) {
            required(form, field);
        }
        String email = form.path("email").asText().trim().toLowerCase(Locale.ROOT);
        if (email.isEmpty() || form.path("password").asText().isEmpty()) {
            error(exchange, 400, "an account needs an e-mail and a password");
            return;
        }
        if (email.equals(user.path("login").asText()) || registrations.contains(email)) {
            error(exchange, 409, email + " has an account");
            return;
        }
        registrations.add(email);
        mails.add(mapper.createObjectNode().put("from", "community@mail.example").put("to", email)
                .put("subject", "Activate your account").put("body", "thueringerwald://activateduser?email=" + encode(email)));
        json(exchange, 200, mapper.createObjectNode().put("email", email).put("status", "activation mail sent"));
    }

    /** Sets the password of the account that the token of a reset link stands for; each link works once. */
    private void resetPassword(HttpExchange exchange, JsonNode form) throws IOException {
        required(form, "token");
        required(form, "password");
        ObjectNode tokens = (ObjectNode) community.path("resetTokens");
        String token = form.path("token").asText();
        if (!tokens.path(token).asText().equals(user.path("login").asText())) {
            error(exchange, 400, "the reset link has expired");
            return;
        }
        tokens.remove(token);
        ((ObjectNode) user).put("password", form.path("password").asText());
        json(exchange, 200, mapper.createObjectNode().put("status", "password set"));
    }

    /** A member's name and images. */
    private void publicProfile(HttpExchange exchange, String id) throws IOException {
        List<JsonNode> members = new ArrayList<>(list(community.path("users")));
        members.add(user.path("profile"));
        JsonNode member = members.stream().filter(u -> u.path("id").asText().equals(id)).findFirst().orElse(null);
        if (member == null) {
            error(exchange, 404, "no member " + id);
            return;
        }
        ObjectNode open = mapper.createObjectNode();
        for (String field : List.of("id", "firstName", "lastName", "images")) {
            open.set(field, member.path(field));
        }
        json(exchange, 200, open);
    }

    private ObjectNode beaconHistory(Set<String> users) {
        ObjectNode answer = mapper.createObjectNode();
        ArrayNode data = answer.putArray("data");
        list(community.path("beacons")).stream()
                .filter(beacon -> users.contains(beacon.path("userId").asText()))
                .flatMap(beacon -> list(beacon.path("messages")).stream()
                        .map(message -> (JsonNode) ((ObjectNode) message.deepCopy()).put("userId", beacon.path("userId").asText())))
                .sorted(Comparator.comparing((JsonNode message) -> message.path("timestamp").asText()).reversed())
                .forEach(data::add);
        return answer;
    }

    /** The membership level, or the subscriptions bought, of the user. */
    private void accountPage(HttpExchange exchange, boolean membership, String id) throws IOException {
        JsonNode profile = user.path("profile");
        if (!profile.path("id").asText().equals(id)) {
            error(exchange, 404, "no account " + id);
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><h1>").append(membership ? "Membership" : "Purchases").append("</h1>");
        if (membership) {
            page.append("<p>Level ").append(profile.path("membership").path("level").asInt(0)).append("</p>");
        }
        for (JsonNode subscription : profile.path("membership").path("subscriptions")) {
            page.append("<p>").append(escape(subscription.path("payedContentId").asText())).append(": ")
                    .append(escape(subscription.path("status").asText())).append("</p>");
        }
        send(exchange, 200, "text/html; charset=utf-8", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    // project

    // audio guides

    private ArrayNode audioGuides(String bbox) {
        double[] box = bbox(bbox);
        ArrayNode answer = mapper.createArrayNode();
        snapshot().stream()
                .filter(o -> !audioImageIds(o).isEmpty())
                .filter(o -> box == null || inside(o.path("point"), box))
                .forEach(answer::add);
        return answer;
    }

    private static Set<String> audioImageIds(JsonNode ooi) {
        return list(ooi.path("images")).stream().filter(i -> i.has("audioInfo"))
                .map(i -> i.path("id").asText()).collect(Collectors.toSet());
    }

    private boolean hasAudio(String imageId) {
        return snapshot().stream().anyMatch(o -> audioImageIds(o).contains(imageId));
    }

    private ArrayNode audioUrls(String ids) {
        ArrayNode answer = mapper.createArrayNode();
        for (String id : ids.split(",")) {
            if (hasAudio(id)) {
                answer.add(baseUrl() + "audio/" + id + ".wav");
            } else {
                answer.addNull();
            }
        }
        return answer;
    }

    /** Two seconds of a tone whose pitch comes from the image id, as 8 kHz 8-bit mono WAV. */
    private void audio(HttpExchange exchange, String name) throws IOException {
        String id = name.replaceFirst("\\.wav$", "");
        if (!hasAudio(id)) {
            error(exchange, 404, "no audio for image " + id);
            return;
        }
        int rate = 8000;
        int samples = 2 * rate;
        double pitch = 220 + Math.floorMod(id.hashCode(), 440);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * pitch * i / rate)));
        }
        send(exchange, 200, "audio/wav", wav.array());
    }

    /** The know-how pages that carry the tag (all without one), in the data file's order. */
    private ArrayNode knowledgePages(String tag) {
        ArrayNode answer = mapper.createArrayNode();
        for (JsonNode page : knowledgePages.path("items")) {
            if (tag == null || list(page.path("tags")).stream().anyMatch(t -> t.asText().equals(tag))) {
                answer.add(page);
            }
        }
        return answer;
    }

    private void mapConfiguration(HttpExchange exchange) throws IOException {
        int level = authorized(exchange) ? user.path("profile").path("membership").path("level").asInt(0) : 0;
        ArrayNode allowed = mapper.createArrayNode();
        for (JsonNode map : maps.path("maps")) {
            if (map.path("minLevel").asInt(0) <= level) {
                ObjectNode copy = map.deepCopy();
                copy.remove("minLevel");
                allowed.add(copy);
            }
        }
        // Depends on the user: a cached copy is checked with the server before it is used again.
        exchange.getResponseHeaders().set("Cache-Control", "private, no-cache");
        json(exchange, 200, mapper.createObjectNode().set("maps", allowed));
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
