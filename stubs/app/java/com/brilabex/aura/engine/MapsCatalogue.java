package com.brilabex.aura.engine;

import com.brilabex.aura.data.LongPosition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the navigation engine's map catalogue (the maps it can download and the ones
 * installed): read from maps_catalogue.json on the classpath, an array of objects with the
 * country's ISO code, name, size in bytes, bounding box (south, west, north, east in degrees) and
 * installed flag. The installed flags change in memory as maps are installed and uninstalled.
 */
public final class MapsCatalogue {

    public static final String RESOURCE = "maps_catalogue.json";

    public static final class Country {
        public final String iso;
        public final String name;
        public final long size;
        public final double south;
        public final double west;
        public final double north;
        public final double east;
        public boolean installed;

        Country(JSONObject json) throws JSONException {
            iso = json.getString("iso").toUpperCase();
            name = json.getString("name");
            size = json.getLong("size");
            south = json.getDouble("south");
            west = json.getDouble("west");
            north = json.getDouble("north");
            east = json.getDouble("east");
            installed = json.getBoolean("installed");
        }

        public boolean contains(LongPosition position) {
            final double latitude = position.getLatitude();
            final double longitude = position.getLongitude();
            return latitude >= south && latitude <= north && longitude >= west && longitude <= east;
        }
    }

    private static List<Country> sCountries;

    static {
        NativeEngine.registerState(() -> sCountries = null);
    }

    private MapsCatalogue() {
    }

    /**
     * @return the catalogue's countries in file order
     */
    public static synchronized List<Country> getCountries() {
        NativeEngine.getContext();
        if (sCountries == null) {
            sCountries = Collections.unmodifiableList(read());
        }
        return sCountries;
    }

    /**
     * @return the country with the ISO code (any case), or null
     */
    public static Country find(String iso) {
        if (iso == null) return null;
        for (Country country : getCountries()) {
            if (country.iso.equalsIgnoreCase(iso)) {
                return country;
            }
        }
        return null;
    }

    /**
     * @return the first country in file order whose box holds the position, or null
     */
    public static Country countryAt(LongPosition position) {
        if (position == null) return null;
        for (Country country : getCountries()) {
            if (country.contains(position)) {
                return country;
            }
        }
        return null;
    }

    /**
     * @return whether an installed map's box holds the position
     */
    public static boolean hasInstalledMapAt(LongPosition position) {
        if (position == null) return false;
        for (Country country : getCountries()) {
            if (country.installed && country.contains(position)) {
                return true;
            }
        }
        return false;
    }

    private static List<Country> read() {
        try (InputStream in = MapsCatalogue.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(RESOURCE + " is not on the classpath");
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            final JSONArray array = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
            final List<Country> countries = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                countries.add(new Country(array.getJSONObject(i)));
            }
            return countries;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        }
    }
}
