/*
 * Stand-in for the app's REST server (the endpoints of rest/API.java), which can't be had: a small
 * working replacement that listens on loopback only. The catalogue (categories, products, gallery,
 * branch offices with the products each sells) is read from stubs/backend/catalog.json and its
 * pictures are served from stubs/backend/images; users with their pictures, wish lists and shopping
 * lists are kept while it runs. Each answer is {success, code, message, data}, computed from the
 * request and that data; a failure always carries a message.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class Backend {
    private static final Path DATA = Path.of("stubs/backend");
    /** kg of CO2 per km travelled, by transport: 1 bus, 2 car, 3 bicycle, 4 walk. */
    private static final double[] TRIP_GHG_PER_KM = {0, 0.105, 0.192, 0, 0};

    private final HttpServer server;
    private final JsonObject catalog;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final List<JsonObject> wishLists = new ArrayList<>();
    private final List<JsonObject> shoppingLists = new ArrayList<>();

    private interface Endpoint {
        Object answer(Request request) throws Failure;
    }

    /** A refused request: its code and message go back to the app. */
    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    private Backend(int port) throws IOException {
        catalog = JsonParser.parseString(Files.readString(DATA.resolve("catalog.json"))).getAsJsonObject();
        endpoints.put("/users/register", this::register);
        endpoints.put("/users/login", this::login);
        endpoints.put("/users/update", this::updatePicture);
        endpoints.put("/users/reset-password", this::resetPassword);
        endpoints.put("/categories", r -> withImageUrls(catalog.getAsJsonArray("categories"), r));
        endpoints.put("/products", r -> catalog.getAsJsonArray("products"));
        endpoints.put("/catalog/images", this::gallery);
        endpoints.put("/branches", this::branchesAround);
        endpoints.put("/branches/detail", r -> branchJson(branch(r.integer("branch_id")), r));
        endpoints.put("/wishlists/put", this::putWishList);
        endpoints.put("/wishlists", r -> wishList(r.param("user_id"), r.integer("list_id")));
        endpoints.put("/wishlists/branches", this::branchesForWishList);
        endpoints.put("/shoppinglists/put", this::putShoppingList);
        endpoints.put("/shoppinglists", r -> listsOf(r.param("user_id")));
        endpoints.put("/statistics", this::statistics);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            String name = path.substring("/images/".length());
            Path file = DATA.resolve("images").resolve(name);
            byte[] image = pictures.containsKey(name) ? pictures.get(name) : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            send(exchange, image == null ? 404 : 200, name.endsWith(".png") ? "image/png" : "image/jpeg",
                    image == null ? new byte[0] : image);
            return;
        }
        JsonObject body = new JsonObject();
        Endpoint endpoint = endpoints.get(path);
        try {
            if (endpoint == null) throw new Failure(404, "No endpoint " + path);
            body.add("data", new Gson().toJsonTree(endpoint.answer(request)));
            body.addProperty("success", true);
            body.addProperty("code", 0);
            body.addProperty("message", "");
        } catch (Failure failure) {
            body.addProperty("success", false);
            body.addProperty("code", failure.code);
            body.addProperty("message", failure.getMessage());
        }
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Users

    private Object register(Request r) throws Failure {
        String email = r.param("email");
        if (userByEmail(email) != null) throw new Failure(6002, "The email " + email + " is already registered");
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(users.size() + 1));
        user.addProperty("name", r.param("name"));
        user.addProperty("email", email);
        user.addProperty("password", r.field("password"));
        user.addProperty("transportId", 1);
        savePicture(user, r);
        users.add(user);
        return publicUser(user);
    }

    private Object login(Request r) throws Failure {
        JsonObject user = userByEmail(r.param("email"));
        if (user == null || !user.get("password").getAsString().equals(r.field("password")))
            throw new Failure(6001, "Wrong email or password");
        return publicUser(user);
    }

    private Object updatePicture(Request r) throws Failure {
        JsonObject user = user(r.param("user_id"));
        savePicture(user, r);
        return publicUser(user);
    }

    private Object resetPassword(Request r) throws Failure {
        String email = r.param("email");
        if (userByEmail(email) == null) throw new Failure(6003, "No account has the email " + email);
        return null;
    }

    /** Keeps the uploaded "image" part as the user's picture, under a new name for each upload. */
    private void savePicture(JsonObject user, Request r) throws Failure {
        byte[] image = r.part("image");
        if (image == null) throw new Failure(4000, "Missing image");
        String name = "users/" + user.get("id").getAsString() + "-" + (pictures.size() + 1) + ".jpg";
        pictures.put(name, image);
        user.addProperty("image", r.base + "images/" + name);
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject user : users)
            if (user.get("email").getAsString().equalsIgnoreCase(email)) return user;
        return null;
    }

    private JsonObject user(String id) throws Failure {
        for (JsonObject user : users)
            if (user.get("id").getAsString().equals(id)) return user;
        throw new Failure(6004, "Unknown user " + id);
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject view = user.deepCopy();
        view.remove("email");
        view.remove("password");
        return view;
    }

    // Catalogue

    private Object gallery(Request r) {
        JsonArray images = new JsonArray();
        for (JsonElement element : catalog.getAsJsonArray("gallery")) {
            JsonObject image = element.getAsJsonObject().deepCopy();
            image.addProperty("path", r.base + "images/" + image.get("name").getAsString());
            images.add(image);
        }
        return images;
    }

    private static JsonArray withImageUrls(JsonArray items, Request r) {
        JsonArray copies = new JsonArray();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            String image = item.get("image").getAsString();
            item.addProperty("image", image.isEmpty() ? "" : r.base + "images/" + image);
            copies.add(item);
        }
        return copies;
    }

    private JsonObject product(int id) throws Failure {
        for (JsonElement product : catalog.getAsJsonArray("products"))
            if (product.getAsJsonObject().get("id").getAsInt() == id) return product.getAsJsonObject();
        throw new Failure(4004, "Unknown product " + id);
    }

    private JsonObject branch(int id) throws Failure {
        for (JsonElement branch : catalog.getAsJsonArray("branches"))
            if (branch.getAsJsonObject().get("id").getAsInt() == id) return branch.getAsJsonObject();
        throw new Failure(7404, "Unknown branch office " + id);
    }

    /** A branch office as the app reads it: contacts, position and image URL, without its offers. */
    private static JsonObject branchJson(JsonObject branch, Request r) {
        JsonArray one = new JsonArray();
        one.add(branch);
        JsonObject json = withImageUrls(one, r).get(0).getAsJsonObject();
        json.remove("products");
        return json;
    }

    /** The branch offices within `radius` metres of the position, nearest first, with their distance. */
    private List<JsonObject> branchesAround(Request r) throws Failure {
        Double latitude = r.decimal("geo_lat");
        Double longitude = r.decimal("geo_lng");
        if (latitude == null || longitude == null) throw new Failure(7400, "Your position is needed to find branch offices");
        int radius = r.integer("radius");
        TreeMap<Long, JsonObject> near = new TreeMap<>();
        for (JsonElement element : catalog.getAsJsonArray("branches")) {
            JsonObject branch = element.getAsJsonObject();
            long distance = Math.round(distance(latitude, longitude, branch.get("geo_lat").getAsDouble(), branch.get("geo_lng").getAsDouble()));
            if (distance > radius) continue;
            JsonObject json = branchJson(branch, r);
            json.addProperty("distance", distance);
            near.put(distance * 100 + branch.get("id").getAsInt(), json);
        }
        return new ArrayList<>(near.values());
    }

    /** Metres between two positions, on a sphere the size of the Earth. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // Lists

    private Object putWishList(Request r) throws Failure {
        String userId = user(r.param("user_id")).get("id").getAsString();
        int listId = r.integer("list_id");
        JsonObject list = listId == 0 ? new JsonObject() : wishList(userId, listId);
        if (listId == 0) {
            list.addProperty("id", wishLists.size() + 1);
            list.addProperty("user_id", userId);
            wishLists.add(list);
        }
        list.addProperty("name", r.param("name"));
        list.addProperty("image_id", r.integer("image_id"));
        JsonArray products = new JsonArray();
        for (JsonElement item : r.json("products")) products.add(product(item.getAsJsonObject().get("id").getAsInt()));
        list.add("products", products);
        return list;
    }

    private JsonObject wishList(String userId, int id) throws Failure {
        for (JsonObject list : wishLists)
            if (list.get("id").getAsInt() == id && list.get("user_id").getAsString().equals(userId)) return list;
        throw new Failure(7404, "Unknown wish list " + id);
    }

    /**
     * The branch offices around the position for a wish list. Each one's products have status
     * 1 (wished and sold there), 2 (sold there, not wished) or 3 (wished, not sold there); only
     * offers with every asked feature count as sold. Its GHG is the trip there and back by the
     * transport, plus the wished products it sells.
     */
    private Object branchesForWishList(Request r) throws Failure {
        List<JsonObject> near = branchesAround(r);
        JsonObject wishList = wishList(r.param("user_id"), r.integer("list_id"));
        int transport = r.integer("transport");
        if (transport < 1 || transport > 4) throw new Failure(4001, "Invalid transport " + transport);
        List<String> features = new ArrayList<>();
        for (String code : r.optional("features").split(",")) if (!code.isBlank()) features.add(code.trim());

        List<Integer> wished = new ArrayList<>();
        for (JsonElement product : wishList.getAsJsonArray("products")) wished.add(product.getAsJsonObject().get("id").getAsInt());
        for (JsonObject json : near) {
            Map<Integer, String> offers = new LinkedHashMap<>();
            for (JsonElement element : branch(json.get("id").getAsInt()).getAsJsonArray("products")) {
                JsonObject offer = element.getAsJsonObject();
                List<String> offered = List.of(offer.get("features").getAsString().split(","));
                if (offered.containsAll(features)) offers.put(offer.get("id").getAsInt(), offer.get("features").getAsString());
            }
            JsonArray products = new JsonArray();
            double ghg = TRIP_GHG_PER_KM[transport] * 2 * json.get("distance").getAsLong() / 1000.0;
            int sold = 0;
            for (int id : wished) {
                JsonObject product = product(id).deepCopy();
                product.addProperty("status", offers.containsKey(id) ? 1 : 3);
                if (offers.containsKey(id)) {
                    product.addProperty("features", offers.get(id));
                    ghg += product.get("ghg").getAsDouble();
                    sold++;
                }
                products.add(product);
            }
            for (Map.Entry<Integer, String> offer : offers.entrySet()) {
                if (wished.contains(offer.getKey())) continue;
                JsonObject product = product(offer.getKey()).deepCopy();
                product.addProperty("status", 2);
                product.addProperty("features", offer.getValue());
                products.add(product);
            }
            json.addProperty("ghg", Math.round(ghg * 100) / 100.0);
            json.addProperty("relation", sold + " of " + wished.size() + " products");
            json.add("products", products);
        }
        return near;
    }

    private Object putShoppingList(Request r) throws Failure {
        String userId = user(r.param("user_id")).get("id").getAsString();
        JsonObject wishList = wishList(userId, r.integer("wish_list_id"));
        JsonObject list = new JsonObject();
        list.addProperty("id", shoppingLists.size() + 1);
        list.addProperty("user_id", userId);
        list.addProperty("name", wishList.get("name").getAsString());
        list.addProperty("image_id", wishList.get("image_id").getAsInt());
        for (JsonElement image : catalog.getAsJsonArray("gallery"))
            if (image.getAsJsonObject().get("id").getAsInt() == wishList.get("image_id").getAsInt())
                list.addProperty("image_path", r.base + "images/" + image.getAsJsonObject().get("name").getAsString());
        list.addProperty("branch_id", branch(r.integer("branch_id")).get("id").getAsInt());
        list.addProperty("transport_id", r.integer("transport_id"));
        list.addProperty("ghg", r.decimal("ghg"));
        JsonArray products = new JsonArray();
        for (JsonElement element : r.json("products")) {
            JsonObject item = element.getAsJsonObject();
            JsonObject product = product(item.get("id").getAsInt()).deepCopy();
            try {
                product.addProperty("ghg", Double.parseDouble(item.get("ghg").getAsString()));
            } catch (NumberFormatException e) {
                throw new Failure(4001, "Invalid ghg of product " + product.get("id"));
            }
            product.addProperty("features", item.get("features").getAsString());
            products.add(product);
        }
        list.add("products", products);
        shoppingLists.add(list);
        return list;
    }

    private List<JsonObject> listsOf(String userId) throws Failure {
        user(userId);
        List<JsonObject> lists = new ArrayList<>();
        for (JsonObject list : shoppingLists)
            if (list.get("user_id").getAsString().equals(userId)) lists.add(list);
        return lists;
    }

    /** GHG per product, summed over the user's shopping lists or over the one list_id names. */
    private Object statistics(Request r) throws Failure {
        List<JsonObject> lists = listsOf(r.param("user_id"));
        if (!r.optional("list_id").isEmpty()) {
            int listId = r.integer("list_id");
            lists.removeIf(list -> list.get("id").getAsInt() != listId);
            if (lists.isEmpty()) throw new Failure(7404, "Unknown shopping list " + listId);
        }
        TreeMap<Integer, JsonObject> totals = new TreeMap<>();
        for (JsonObject list : lists) {
            for (JsonElement element : list.getAsJsonArray("products")) {
                JsonObject product = element.getAsJsonObject();
                JsonObject total = totals.computeIfAbsent(product.get("id").getAsInt(), id -> {
                    JsonObject t = new JsonObject();
                    t.addProperty("id", id);
                    t.addProperty("name", product.get("name").getAsString());
                    t.addProperty("ghg", 0.0);
                    return t;
                });
                total.addProperty("ghg", total.get("ghg").getAsDouble() + product.get("ghg").getAsDouble());
            }
        }
        return new ArrayList<>(totals.values());
    }

    /** The query parameters, form or multipart body and base URL of one request. */
    private static class Request {
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();
        final String base;
        final byte[] body;
        final String contentType;

        Request(HttpExchange exchange) throws IOException {
            decode(exchange.getRequestURI().getRawQuery(), query);
            base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            body = exchange.getRequestBody().readAllBytes();
            contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("application/x-www-form-urlencoded")) decode(new String(body, StandardCharsets.UTF_8), form);
        }

        private static void decode(String raw, Map<String, String> into) {
            if (raw == null) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        /** A field of the form or multipart body, where a password travels; never one of the URL. */
        String field(String name) throws Failure {
            byte[] part = contentType.startsWith("multipart/") ? part(name) : null;
            String value = part != null ? new String(part, StandardCharsets.UTF_8) : form.getOrDefault(name, "");
            if (value.isEmpty()) throw new Failure(4000, "Missing " + name);
            return value;
        }

        String optional(String name) {
            return query.getOrDefault(name, "");
        }

        String param(String name) throws Failure {
            if (optional(name).isEmpty()) throw new Failure(4000, "Missing " + name);
            return optional(name);
        }

        int integer(String name) throws Failure {
            try {
                return Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                throw new Failure(4001, "Invalid " + name);
            }
        }

        Double decimal(String name) throws Failure {
            try {
                return optional(name).isEmpty() ? null : Double.valueOf(optional(name).replace(',', '.'));
            } catch (NumberFormatException e) {
                throw new Failure(4001, "Invalid " + name);
            }
        }

        JsonArray json(String name) throws Failure {
            try {
                return JsonParser.parseString(param(name)).getAsJsonArray();
            } catch (RuntimeException e) {
                throw new Failure(4001, "Invalid " + name);
            }
        }

        /** The content of the multipart part with that name, or null. */
        byte[] part(String name) {
            String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]*)\"?.*", "$1");
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                if (headersEnd < 0 || !part.substring(0, headersEnd).contains("name=\"" + name + "\"")) continue;
                String content = part.substring(headersEnd + 4);
                return content.substring(0, content.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
            return null;
        }
    }
}
