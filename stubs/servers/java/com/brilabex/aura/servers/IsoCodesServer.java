package com.brilabex.aura.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stands in for the ISO-codes service that tells which countries routes pass through. Takes a
 * POST of {"RouteDefinitions": [[{"Latitude", "Longitude"}, ...], ...]} and answers
 * {"IsoCodes": [["sk", ...], ...]}: per route definition the lower-case codes of its points'
 * countries, without repeats. A point's country is the smallest bounding box of the maps
 * catalogue (maps_catalogue.json: iso, south, west, north, east) that holds it; none if no box
 * does. 400 for a body that is not such a request.
 * Start: java -cp <test classpath> com.brilabex.aura.servers.IsoCodesServer [catalogue.json]
 * (default: maps_catalogue.json from the classpath) and pass the printed address as
 * -Disocodes.api.url=...
 */
public class IsoCodesServer {
    private final JsonArray mCatalogue;
    private HttpServer mServer;

    public IsoCodesServer(JsonArray catalogue) {
        mCatalogue = catalogue;
    }

    /** The catalogue stubs/app/resources/maps_catalogue.json, read from the classpath. */
    public static JsonArray readCatalogue() throws IOException {
        try (InputStream input = IsoCodesServer.class.getResourceAsStream("/maps_catalogue.json")) {
            if (input == null) {
                throw new IOException("maps_catalogue.json is not on the classpath");
            }
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonArray();
        }
    }

    /** Starts on 127.0.0.1 on a free port and returns the service's address. */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/isocodes";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JsonObject answer = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                    answer = answer(JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("RouteDefinitions"));
                } catch (RuntimeException e) {
                    answer = null;
                }
            }
            byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(answer == null ? 400 : 200, answer == null ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private JsonObject answer(JsonArray routeDefinitions) {
        JsonArray isoCodes = new JsonArray();
        for (JsonElement routeDefinition : routeDefinitions) {
            JsonArray codes = new JsonArray();
            for (JsonElement point : routeDefinition.getAsJsonArray()) {
                String iso = countryOf(point.getAsJsonObject().get("Latitude").getAsDouble(), point.getAsJsonObject().get("Longitude").getAsDouble());
                if (iso != null && !codes.contains(new JsonPrimitive(iso))) {
                    codes.add(iso);
                }
            }
            isoCodes.add(codes);
        }
        JsonObject answer = new JsonObject();
        answer.add("IsoCodes", isoCodes);
        return answer;
    }

    private String countryOf(double latitude, double longitude) {
        String iso = null;
        double smallestArea = Double.MAX_VALUE;
        for (JsonElement element : mCatalogue) {
            JsonObject map = element.getAsJsonObject();
            double south = map.get("south").getAsDouble();
            double north = map.get("north").getAsDouble();
            double west = map.get("west").getAsDouble();
            double east = map.get("east").getAsDouble();
            double area = (north - south) * (east - west);
            if (latitude >= south && latitude <= north && longitude >= west && longitude <= east && area < smallestArea) {
                smallestArea = area;
                iso = map.get("iso").getAsString().toLowerCase();
            }
        }
        return iso;
    }

    public static void main(String[] args) throws IOException {
        JsonArray catalogue = args.length > 0
                ? JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)).getAsJsonArray()
                : readCatalogue();
        System.out.println(new IsoCodesServer(catalogue).start());
    }
}
