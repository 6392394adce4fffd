/*
 * Checks that the travel API's JSON envelopes, parsed through a Gson set up with the project's
 * deserializers, yield their fields from the nested "data" object and the top-level server
 * timestamp, and that they convert dates. It also checks how missing keys end: some throw
 * NullPointerException, some give null. A last test covers which of a trip's country codes lack an
 * installed map.
 */
package com.brilabex.aura.travel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brilabex.aura.resources.ResourceManager;
import com.brilabex.aura.travel.BrilabexTravelDownloader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BrilabexTravelApiTest {
    /**
     * One deserializer is registered per envelope type; a type left out would be read by Gson's
     * reflective adapter, which does not unwrap "data".
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(BrilabexTravelTripsResponse.class, new BrilabexTravelTripsResponse.Deserializer())
            .registerTypeAdapter(BrilabexTravelTripsDetailsResponse.class, new BrilabexTravelTripsDetailsResponse.Deserializer())
            .registerTypeAdapter(BrilabexTravelTripDetail.class, new BrilabexTravelTripDetail.Deserializer())
            .registerTypeAdapter(BrilabexTravelPlacesResponse.class, new BrilabexTravelPlacesResponse.Deserializer())
            .registerTypeAdapter(BrilabexTravelPlace.class, new BrilabexTravelPlace.Deserializer())
            .registerTypeAdapter(BrilabexTravelFavoritesResponse.class, new BrilabexTravelFavoritesResponse.Deserializer())
            .registerTypeAdapter(BrilabexTravelChangesResponse.class, new BrilabexTravelChangesResponse.Deserializer())
            .create();

    private static <T> T parse(String json, Class<T> type) {
        // Single quotes become double quotes so the test JSON needs no escaping, so no value in it
        // may hold an apostrophe.
        return GSON.fromJson(json.replace('\'', '"'), type);
    }

    /**
     * Passes only on NullPointerException: a successful parse reaches fail, and any other
     * exception escapes and fails the test.
     */
    private static void assertThrowsNpe(String json, Class<?> type) {
        try {
            parse(json, type);
            fail("expected NullPointerException");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void listEnvelopes() {
        // The list sits at data.trips, while server_timestamp sits beside data at the top level.
        BrilabexTravelTripsResponse trips = parse("{'server_timestamp':'s1','data':{'trips':[{'id':'t1'}]}}", BrilabexTravelTripsResponse.class);
        assertEquals("s1", trips.getServerTimestamp());
        assertEquals("t1", trips.getTrips().get(0).getId());
        BrilabexTravelChangesResponse changes = parse("{'server_timestamp':'s2','data':{'changes':[{'type':'trip','id':'t1','is_deleted':true}]}}", BrilabexTravelChangesResponse.class);
        assertEquals("s2", changes.getServerTimestamp());
        assertTrue(changes.getChanges().get(0).isDeleted());
        assertEquals("p1", parse("{'data':{'favorites':[{'id':'f1','place_id':'p1'}]}}", BrilabexTravelFavoritesResponse.class).getFavorites().get(0).getPlaceId());
        BrilabexTravelPlace place = parse("{'data':{'places':[{'id':'p1','name':'A','location':{'lat':48.5,'lng':17.25}}]}}", BrilabexTravelPlacesResponse.class).getPlaces().get(0);
        // A delta of 0 is enough because 17.25 is exactly representable as a float.
        assertEquals(17.25f, place.getLocation().getLongitude(), 0f);
        // Missing server_timestamp or data: the deserializers throw; a missing "data" gives no favorites.
        assertThrowsNpe("{'data':{'trips':[]}}", BrilabexTravelTripsResponse.class);
        assertThrowsNpe("{'data':{'changes':[]}}", BrilabexTravelChangesResponse.class);
        assertThrowsNpe("{'server_timestamp':'s1'}", BrilabexTravelTripsResponse.class);
        // The whole response is null, not a response with an empty list.
        assertNull(parse("{}", BrilabexTravelFavoritesResponse.class));
    }

    @Test
    public void tripAndPlaceEnvelopes() {
        // "bad" is not a date, so the end stays null (checked below), while a valid start still
        // converts.
        BrilabexTravelTripDetail trip = parse("{'data':{'trip':{'id':'t1','name':'N','starts_on':'2019-07-01','ends_on':'bad',"
                + "'days':[{'itinerary':[{'place_id':'p1','transport_from_previous':{'mode':'walk'}}]}]}}}", BrilabexTravelTripDetail.class);
        // The expected value comes from the same date parser, not from a fixed timestamp.
        assertEquals(BrilabexTravelDownloader.parseBrilabexTravelDate("2019-07-01"), trip.getStartCalendar().getTime());
        assertNull(trip.getEnd());
        assertEquals("walk", trip.getDays().get(0).getItinerary().get(0).getTransportFromPrevious().getMode());
        assertEquals("Z", parse("{'data':{'place':{'id':'p1','name':'Z'}}}", BrilabexTravelPlace.class).getName());
        // Without the "data" wrapper the place deserializer throws.
        assertThrowsNpe("{'place':{'id':'p1'}}", BrilabexTravelPlace.class);

        BrilabexTravelTripsDetailsResponse details = parse("{'data':{'trips':[{'id':'t1','ends_on':'2019-07-02'}]}}", BrilabexTravelTripsDetailsResponse.class);
        // Dates are converted for each trip of the list too.
        assertEquals(ResourceManager.nativeFormatDate((byte) 2, (byte) 7, 2019), details.getTrips().get(0).getEnd());
        // The comment's branch: no "trips" key leaves the list null instead of failing.
        assertNull(parse("{'data':{}}", BrilabexTravelTripsDetailsResponse.class).getTrips());
    }

    @Test
    public void missingMapsAreTheTripCodesNotInstalled() {
        BrilabexTravelTripDetail trip = new BrilabexTravelTripDetail();
        // Null is dropped and codes are upper-cased, so "sk" and "SK" merge: the trip has SK, AT,
        // HU. With SK and CZ installed, AT and HU are missing, in the order they were added.
        trip.addIsoCodes(Arrays.asList("sk", "at", null, "SK", "hu"));
        assertEquals(Arrays.asList("AT", "HU"), trip.getMissingMaps(new HashSet<>(Arrays.asList("SK", "CZ"))));
        // Once every code of the trip is installed, the result is an empty list, not null.
        assertEquals(Collections.emptyList(), trip.getMissingMaps(new HashSet<>(Arrays.asList("SK", "AT", "HU"))));
    }
}
