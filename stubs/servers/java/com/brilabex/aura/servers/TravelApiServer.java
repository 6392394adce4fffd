package com.brilabex.aura.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the travel server that BrilabexTravelDownloader syncs from. Serves the trips,
 * places, favorites and changes of a JSON file, read again on each request:
 * {"server_timestamp": "...", "trips": [{"id", "name", "starts_on", "ends_on", "days", "is_deleted"}],
 *  "places": [{"id", "name", "location": {"lat", "lng"}}], "favorites": [{"id", "place_id"}],
 *  "changes": [{"timestamp", "type": "trip"|"favorite", "id", "is_deleted"}]}.
 * GET /trips, /trips/details?ids=a,b, /trips/{id}, /places?ids=a,b, /places/{id}, /favorites,
 * /changes?since=ts (changes whose timestamp sorts after ts as text, e.g. ISO-8601 times).
 * Answers in the envelopes the travel.api Deserializers read; 404 for an unknown path or id.
 * Start: java -cp <test classpath> com.brilabex.aura.servers.TravelApiServer data.json
 * and pass the printed address as -Dtravel.api.url=...
 */
public class TravelApiServer {
    private final File mDataFile;
    private HttpServer mServer;

    public TravelApiServer(File dataFile) {
        mDataFile = dataFile;
    }

    /** Starts on 127.0.0.1 on a free port and returns the base address. */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JsonObject answer = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery());
            byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private JsonObject answer(String path, String query) throws IOException {
        JsonObject file = JsonParser.parseString(new String(Files.readAllBytes(mDataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        JsonObject data = new JsonObject();
        boolean withTimestamp = false;

        if (path.equals("/trips")) {
            JsonArray trips = new JsonArray();
            for (JsonElement trip : array(file, "trips")) {
                if (!isDeleted(trip.getAsJsonObject())) {
                    JsonObject item = new JsonObject();
                    item.add("id", trip.getAsJsonObject().get("id"));
                    trips.add(item);
                }
            }
            data.add("trips", trips);
            withTimestamp = true;
        } else if (path.equals("/trips/details") || path.equals("/places")) {
            data.add(parts[0], byIds(array(file, parts[0]), param(query, "ids")));
        } else if (parts.length == 2 && (parts[0].equals("trips") || parts[0].equals("places"))) {
            JsonArray found = byIds(array(file, parts[0]), URLDecoder.decode(parts[1], "UTF-8"));
            if (found.size() == 0) {
                return null;
            }
            data.add(parts[0].equals("trips") ? "trip" : "place", found.get(0));
        } else if (path.equals("/favorites")) {
            data.add("favorites", array(file, "favorites"));
        } else if (path.equals("/changes")) {
            String since = param(query, "since");
            JsonArray changes = new JsonArray();
            for (JsonElement change : array(file, "changes")) {
                if (since == null || change.getAsJsonObject().get("timestamp").getAsString().compareTo(since) > 0) {
                    changes.add(change);
                }
            }
            data.add("changes", changes);
            withTimestamp = true;
        } else {
            return null;
        }

        JsonObject envelope = new JsonObject();
        if (withTimestamp) {
            envelope.add("server_timestamp", file.get("server_timestamp"));
        }
        envelope.add("data", data);
        return envelope;
    }

    private static JsonArray array(JsonObject file, String name) {
        return file.has(name) ? file.getAsJsonArray(name) : new JsonArray();
    }

    private static boolean isDeleted(JsonObject object) {
        return object.has("is_deleted") && object.get("is_deleted").getAsBoolean();
    }

    private static JsonArray byIds(JsonArray objects, String ids) {
        List<String> wanted = ids == null ? Arrays.<String>asList() : Arrays.asList(ids.split(","));
        JsonArray found = new JsonArray();
        for (JsonElement object : objects) {
            if (wanted.contains(object.getAsJsonObject().get("id").getAsString())) {
                found.add(object);
            }
        }
        return found;
    }

    private static String param(String query, String name) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: TravelApiServer <data.json>");
            System.exit(2);
        }
        System.out.println(new TravelApiServer(new File(args[0])).start());
    }
}
