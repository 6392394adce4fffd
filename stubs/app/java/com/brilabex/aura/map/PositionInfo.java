package com.brilabex.aura.map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.brilabex.aura.data.LongPosition;
import com.brilabex.aura.engine.MapsCatalogue;
import com.brilabex.aura.engine.NativeEngine;
import com.brilabex.aura.helper.ObjectHandler;
import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.search.model.data.ListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the navigation engine's position bridge (the native engine is not part of this
 * build). The last valid position is the device's last GPS fix from LocationManager, position
 * texts and address search come from android.location.Geocoder, and map coverage and country
 * names from the maps catalogue.
 */
public class PositionInfo {

    private static final ExecutorService sSearchExecutor = Executors.newSingleThreadExecutor();

    private PositionInfo() {
    }

    /**
     * @return the position of the device's last GPS fix, or null when there is none or location
     * access is not granted
     */
    public static LongPosition nativeGetLastValidPosition() {
        final Context context = NativeEngine.getContext();
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return null;
        try {
            final Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? LongPosition.fromLatitudeLongitude(location.getLatitude(), location.getLongitude()) : null;
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean nativeHasLastValidPosition() {
        return nativeGetLastValidPosition() != null;
    }

    /**
     * @return the address of the position, or its coordinates when no address is found
     */
    public static String nativeGetPositionString(Context context, LongPosition position) {
        if (position == null) return "";
        final Address address = getAddress(context, position);
        if (address != null && address.getMaxAddressLineIndex() >= 0 && !TextUtils.isEmpty(address.getAddressLine(0))) {
            return address.getAddressLine(0);
        }
        return String.format(Locale.US, "%.5f, %.5f", position.getLatitude(), position.getLongitude());
    }

    /**
     * @return whether an installed map covers the position, so it can be navigated to
     */
    public static boolean nativeHasNavSel(LongPosition position) {
        return MapsCatalogue.hasInstalledMapAt(position);
    }

    public static void nativeHasNavSelAsync(LongPosition position, ObjectHandler.ResultListener<Boolean> listener) {
        ObjectHandler.post(listener, nativeHasNavSel(position));
    }

    /**
     * @return the catalogue's name of the country, or null for an unknown code
     */
    public static String nativeGetCountryNameByIso(String iso) {
        final MapsCatalogue.Country country = MapsCatalogue.find(iso);
        return country != null ? country.name : null;
    }

    /**
     * The location levels of the selection's position, each an item with that selection: country,
     * city, street, house number, as far as they are known (the country falls back to the
     * catalogue's country of the position).
     *
     * @return the levels, or null when not even the country is known
     */
    public static ListItem[] nativeGetPositionSearchEntries(MapSelection selection) {
        if (selection == null || selection.getPosition() == null) return null;
        final Address address = getAddress(NativeEngine.getContext(), selection.getPosition());
        String country = address != null ? address.getCountryName() : null;
        if (TextUtils.isEmpty(country)) {
            final MapsCatalogue.Country catalogueCountry = MapsCatalogue.countryAt(selection.getPosition());
            country = catalogueCountry != null ? catalogueCountry.name : null;
        }
        if (TextUtils.isEmpty(country)) return null;

        final List<ListItem> items = new ArrayList<>();
        items.add(new ListItem(country, selection));
        if (address != null) {
            for (String level : new String[]{address.getLocality(), address.getThoroughfare(), address.getSubThoroughfare()}) {
                // The levels follow each other, so the first unknown one ends the list.
                if (TextUtils.isEmpty(level)) break;
                items.add(new ListItem(level, selection));
            }
        }
        return items.toArray(new ListItem[0]);
    }

    /**
     * Looks the text up as an address off the main thread.
     *
     * @param listener gets the found places (possibly none) on the main looper
     */
    public static void nativeSearchAddressAsync(final Context context, final String text,
                                                final ObjectHandler.ResultListener<ListItem[]> listener) {
        final Context appContext = context.getApplicationContext();
        sSearchExecutor.execute(() -> ObjectHandler.post(listener, searchAddress(appContext, text)));
    }

    /**
     * Looks the text up as an address on the calling thread (it blocks: not on the main thread).
     *
     * @return the found places, possibly none
     */
    public static ListItem[] nativeSearchAddress(String text) {
        return searchAddress(NativeEngine.getContext(), text);
    }

    private static ListItem[] searchAddress(Context context, String text) {
        final List<ListItem> items = new ArrayList<>();
        for (Address address : findAddresses(context, text)) {
            if (!address.hasLatitude() || !address.hasLongitude()) continue;
            final LongPosition position = LongPosition.fromLatitudeLongitude(address.getLatitude(), address.getLongitude());
            final String name = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
            items.add(new ListItem(name, MapSelection.createSelectionFromPosition(position)));
        }
        return items.toArray(new ListItem[0]);
    }

    private static Address getAddress(Context context, LongPosition position) {
        if (!Geocoder.isPresent()) return null;
        try {
            final List<Address> addresses = new Geocoder(context).getFromLocation(position.getLatitude(), position.getLongitude(), 1);
            return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private static List<Address> findAddresses(Context context, String text) {
        if (TextUtils.isEmpty(text) || !Geocoder.isPresent()) return Collections.emptyList();
        try {
            final List<Address> addresses = new Geocoder(context).getFromLocationName(text, 10);
            return addresses != null ? addresses : Collections.<Address>emptyList();
        } catch (IOException | IllegalArgumentException e) {
            return Collections.emptyList();
        }
    }
}
