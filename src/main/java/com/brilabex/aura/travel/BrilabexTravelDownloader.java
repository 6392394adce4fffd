/*
 * Downloads travel data into Realm on a background thread: performSync starts the thread, sync
 * picks a full or incremental pass by whether a server timestamp is kept, and each pass fetches
 * trips, their itinerary places and ISO country codes, plus favorites, before writing them in one
 * transaction. The favorites written are handed back in SyncResult so that, on the main thread,
 * they replace the travel favorite memos before the callback gets the result code. All HTTP goes
 * through get and request, which turn non-200 answers and missing server addresses into
 * IOException and empty answers into JsonParseException; sync maps these to error codes.
 */
package com.brilabex.aura.travel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.brilabex.aura.helper.CrashlyticsHelper;
import com.brilabex.aura.isocodes.IsoCodesApiPoint;
import com.brilabex.aura.isocodes.IsoCodesApiRequest;
import com.brilabex.aura.map.MemoManager;
import com.brilabex.aura.map.data.MemoItem.EMemoType;
import com.brilabex.aura.travel.api.BrilabexTravelChange;
import com.brilabex.aura.travel.api.BrilabexTravelChangesResponse;
import com.brilabex.aura.travel.api.BrilabexTravelFavoriteDetail;
import com.brilabex.aura.travel.api.BrilabexTravelFavoriteListItem;
import com.brilabex.aura.travel.api.BrilabexTravelFavoritesResponse;
import com.brilabex.aura.travel.api.BrilabexTravelItineraryItem;
import com.brilabex.aura.travel.api.BrilabexTravelPlace;
import com.brilabex.aura.travel.api.BrilabexTravelPlacesResponse;
import com.brilabex.aura.travel.api.BrilabexTravelTripDay;
import com.brilabex.aura.travel.api.BrilabexTravelTripDetail;
import com.brilabex.aura.travel.api.BrilabexTravelTripListItem;
import com.brilabex.aura.travel.api.BrilabexTravelTripsDetailsResponse;
import com.brilabex.aura.travel.api.BrilabexTravelTripsResponse;
import com.brilabex.aura.utils.RealmUtils;

import io.realm.Realm;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Syncs the user's trips and travel favorites from the travel server into the local Realm.
 * The first sync reads everything; later syncs read the changes since the kept server timestamp.
 * Everything is read before anything is written, so a failed sync leaves the store as it was.
 * Server addresses are the system properties travel.api.url and isocodes.api.url.
 */
public final class BrilabexTravelDownloader {
    private static final String TAG = "BrilabexTravelDownloader";
    public static final String TRAVEL_API_URL_PROPERTY = "travel.api.url";
    public static final String ISO_CODES_API_URL_PROPERTY = "isocodes.api.url";
    /**
     * Applied to both connect and read of each request; a sync makes many requests, so the whole
     * can take longer.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * One shared instance; the registered deserializers parse the envelopes and detail types, and
     * request uses it for every answer, including the ISO-codes map.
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

    private BrilabexTravelDownloader() {
    }

    /**
     * Parses a server date such as "2019-05-30" in the local time zone.
     * @return the date, or null when the text is null or not such a date
     */
    public static Date parseBrilabexTravelDate(String date) {
        if (date == null) {
            return null;
        }

        // A new format on each call, since SimpleDateFormat is not thread-safe and syncs run off
        // the main thread.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Non-lenient, so "2019-13-45" is rejected instead of rolling over into another date.
        format.setLenient(false);
        try {
            return format.parse(date);
        } catch (ParseException e) {
            CrashlyticsHelper.logWarning(TAG, "Unparsable travel date: " + date);
            return null;
        }
    }

    /**
     * Syncs off the main thread; the callback gets a TravelSyncCallback result code on the main
     * thread.
     */
    public static void performSync(Context context, final TravelSyncCallback callback) {
        // The application context is kept because the thread and the posted runnable may outlive
        // the caller.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SyncResult result = sync(appContext);
                // Memo updates and the callback run on the main thread, after the Realm work on
                // this thread is finished.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Null on errors and on change syncs without favorite changes, so the
                        // existing memos stay as they are.
                        if (result.mFavorites != null) {
                            updateFavoriteMemos(appContext, result.mFavorites);
                        }
                        if (callback != null) {
                            callback.onTravelSyncCompleted(result.mCode);
                        }
                    }
                });
            }
        }, "TravelSync").start();
    }

    private static class SyncResult {
        private final int mCode;
        /** The new travel favorites, or null when they did not change. */
        private final List<BrilabexTravelFavoriteDetail> mFavorites;

        SyncResult(int code, List<BrilabexTravelFavoriteDetail> favorites) {
            mCode = code;
            mFavorites = favorites;
        }
    }

    private static SyncResult sync(Context context) {
        // A null Realm is reported as a data error without any network call.
        Realm realm = RealmUtils.getRealm(context);
        if (realm == null) {
            return new SyncResult(TravelSyncCallback.SYNC_RESULT_DATA_ERROR, null);
        }

        try {
            BrilabexTravelSyncInfo syncInfo = realm.where(BrilabexTravelSyncInfo.class).findFirst();
            // No sync info or no timestamp means a full sync, which also rewrites all kept data.
            if (syncInfo == null || syncInfo.getServerTimestamp() == null) {
                return firstSync(realm);
            } else {
                return changesSync(realm, syncInfo.getServerTimestamp());
            }
        } catch (IOException e) {
            CrashlyticsHelper.logException(TAG, "Travel sync failed", e);
            return new SyncResult(TravelSyncCallback.SYNC_RESULT_CONNECTION_ERROR, null);
        } catch (JsonParseException | IllegalStateException | NullPointerException e) {
            // The envelopes' deserializers throw these for answers without the expected parts.
            CrashlyticsHelper.logException(TAG, "Travel sync answer unreadable", e);
            return new SyncResult(TravelSyncCallback.SYNC_RESULT_DATA_ERROR, null);
        } finally {
            // Closed on every path, including returns and the errors caught above.
            realm.close();
        }
    }

    private static SyncResult firstSync(Realm realm) throws IOException {
        // The trips list gives the ids and the server timestamp stored at the end of this sync.
        final BrilabexTravelTripsResponse tripsResponse = get("/trips", BrilabexTravelTripsResponse.class);
        List<String> tripIds = new ArrayList<>();
        if (tripsResponse.getTrips() != null) {
            for (BrilabexTravelTripListItem trip : tripsResponse.getTrips()) {
                tripIds.add(trip.getId());
            }
        }

        final List<BrilabexTravelTripDetail> trips = new ArrayList<>();
        if (!tripIds.isEmpty()) {
            // All details come in one request with the ids URL-encoded and comma-joined; trips
            // marked deleted are dropped.
            List<BrilabexTravelTripDetail> details = get("/trips/details?ids=" + joinIds(tripIds), BrilabexTravelTripsDetailsResponse.class).getTrips();
            if (details != null) {
                for (BrilabexTravelTripDetail trip : details) {
                    if (!trip.isDeleted()) {
                        trips.add(trip);
                    }
                }
            }
        }

        // The set removes duplicates, so a place on two days is fetched once; getPlaces also
        // removes null ids.
        Set<String> placeIds = new LinkedHashSet<>();
        for (BrilabexTravelTripDetail trip : trips) {
            for (BrilabexTravelItineraryItem item : getItineraryItems(trip)) {
                placeIds.add(item.getPlaceId());
            }
        }
        Map<String, BrilabexTravelPlace> places = getPlaces(placeIds);
        for (BrilabexTravelTripDetail trip : trips) {
            for (BrilabexTravelItineraryItem item : getItineraryItems(trip)) {
                // Items whose place the server did not return get a null place, which
                // requestIsoCodes skips.
                item.setPlace(places.get(item.getPlaceId()));
            }
            // An exception here ends the sync before anything is written.
            requestIsoCodes(trip);
        }

        final List<BrilabexTravelFavoriteDetail> favorites = getFavorites();

        // Runs only after every request succeeded; all trips, favorites and sync info are deleted
        // and the fetched ones written, so kept data is replaced, not merged.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.delete(BrilabexTravelTripDetail.class);
                realm.delete(BrilabexTravelFavoriteDetail.class);
                realm.delete(BrilabexTravelSyncInfo.class);
                for (BrilabexTravelTripDetail trip : trips) {
                    realm.copyToRealm(trip);
                }
                for (BrilabexTravelFavoriteDetail favorite : favorites) {
                    realm.copyToRealm(favorite);
                }
                BrilabexTravelSyncInfo syncInfo = new BrilabexTravelSyncInfo();
                syncInfo.setServerTimestamp(tripsResponse.getServerTimestamp());
                realm.copyToRealm(syncInfo);
            }
        });

        return new SyncResult(TravelSyncCallback.SYNC_RESULT_OK, favorites);
    }

    private static SyncResult changesSync(Realm realm, String serverTimestamp) throws IOException {
        // The kept timestamp is URL-encoded as a query value.
        final BrilabexTravelChangesResponse changesResponse = get("/changes?since=" + URLEncoder.encode(serverTimestamp, "UTF-8"), BrilabexTravelChangesResponse.class);
        // Each trip id is handled once even when several changes name it, since add returns false
        // for repeats; every id here is deleted in the transaction, changed or not.
        final Set<String> staleTripIds = new LinkedHashSet<>();
        final List<BrilabexTravelTripDetail> changedTrips = new ArrayList<>();
        boolean favoritesChanged = false;

        if (changesResponse.getChanges() != null) {
            for (BrilabexTravelChange change : changesResponse.getChanges()) {
                // Any favorite change reloads the whole favorites list; the change's id is not
                // used.
                if (BrilabexTravelChange.TYPE_FAVORITE.equals(change.getType())) {
                    favoritesChanged = true;
                } else if (BrilabexTravelChange.TYPE_TRIP.equals(change.getType()) && staleTripIds.add(change.getId())) {
                    // A changed trip replaces the kept one; a deleted one is only removed.
                    if (!change.isDeleted()) {
                        // Fetched one by one, with each place fetched separately, unlike the batch
                        // requests of the first sync.
                        BrilabexTravelTripDetail trip = get("/trips/" + encode(change.getId()), BrilabexTravelTripDetail.class);
                        // A trip the server marks deleted stays in staleTripIds, so it is removed
                        // without a replacement.
                        if (!trip.isDeleted()) {
                            for (BrilabexTravelItineraryItem item : getItineraryItems(trip)) {
                                if (item.getPlaceId() != null) {
                                    item.setPlace(get("/places/" + encode(item.getPlaceId()), BrilabexTravelPlace.class));
                                }
                            }
                            requestIsoCodes(trip);
                            changedTrips.add(trip);
                        }
                    }
                }
            }
        }

        // Null when favorites did not change, which tells both the transaction and performSync to
        // leave favorites alone.
        final List<BrilabexTravelFavoriteDetail> favorites = favoritesChanged ? getFavorites() : null;

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Deleting by mId before copying makes a changed trip replace its old copy instead
                // of adding a second one.
                for (String tripId : staleTripIds) {
                    realm.where(BrilabexTravelTripDetail.class)
                            .equalTo("mId", tripId)
                            .findAll()
                            .deleteAllFromRealm();
                }
                for (BrilabexTravelTripDetail trip : changedTrips) {
                    realm.copyToRealm(trip);
                }
                if (favorites != null) {
                    realm.delete(BrilabexTravelFavoriteDetail.class);
                    for (BrilabexTravelFavoriteDetail favorite : favorites) {
                        realm.copyToRealm(favorite);
                    }
                }
                // Present here, because changesSync is chosen only when sync info with a timestamp
                // was found; the new timestamp is the base of the next sync.
                BrilabexTravelSyncInfo syncInfo = realm.where(BrilabexTravelSyncInfo.class).findFirst();
                syncInfo.setServerTimestamp(changesResponse.getServerTimestamp());
            }
        });

        return new SyncResult(TravelSyncCallback.SYNC_RESULT_OK, favorites);
    }

    /**
     * Reads the favorites list and their places; favorites whose place is unknown are left out.
     */
    private static List<BrilabexTravelFavoriteDetail> getFavorites() throws IOException {
        List<BrilabexTravelFavoriteListItem> items = get("/favorites", BrilabexTravelFavoritesResponse.class).getFavorites();
        List<BrilabexTravelFavoriteDetail> favorites = new ArrayList<>();
        // A missing list gives an empty result, which both syncs write as no favorites, clearing
        // the kept ones and their memos.
        if (items == null) {
            return favorites;
        }

        Set<String> placeIds = new LinkedHashSet<>();
        for (BrilabexTravelFavoriteListItem item : items) {
            placeIds.add(item.getPlaceId());
        }
        Map<String, BrilabexTravelPlace> places = getPlaces(placeIds);
        for (BrilabexTravelFavoriteListItem item : items) {
            BrilabexTravelPlace place = places.get(item.getPlaceId());
            if (place != null) {
                BrilabexTravelFavoriteDetail favorite = new BrilabexTravelFavoriteDetail();
                favorite.setPlaceId(item.getPlaceId());
                favorite.setPlace(place);
                favorites.add(favorite);
            }
        }
        return favorites;
    }

    private static Map<String, BrilabexTravelPlace> getPlaces(Set<String> placeIds) throws IOException {
        Map<String, BrilabexTravelPlace> places = new HashMap<>();
        // Null ids from items without a place id are removed so they are never sent; this changes
        // the caller's set.
        placeIds.remove(null);
        // With no ids left, no request is made and an empty map is returned.
        if (!placeIds.isEmpty()) {
            List<BrilabexTravelPlace> found = get("/places?ids=" + joinIds(placeIds), BrilabexTravelPlacesResponse.class).getPlaces();
            if (found != null) {
                for (BrilabexTravelPlace place : found) {
                    // Keyed by the place's own id; places the server omits are absent, so lookups
                    // for them give null.
                    places.put(place.getId(), place);
                }
            }
        }
        return places;
    }

    /**
     * Flattens the days in order; null days or itineraries give no items instead of an exception.
     */
    private static List<BrilabexTravelItineraryItem> getItineraryItems(BrilabexTravelTripDetail trip) {
        List<BrilabexTravelItineraryItem> items = new ArrayList<>();
        if (trip.getDays() != null) {
            for (BrilabexTravelTripDay day : trip.getDays()) {
                if (day.getItinerary() != null) {
                    items.addAll(day.getItinerary());
                }
            }
        }
        return items;
    }

    /**
     * Asks the ISO-codes service for the countries of the trip's places, one route definition
     * per place: each place gets the first code of its answer, the trip all of them.
     */
    private static void requestIsoCodes(BrilabexTravelTripDetail trip) throws IOException {
        List<BrilabexTravelPlace> places = new ArrayList<>();
        ArrayList<ArrayList<IsoCodesApiPoint>> routeDefinitions = new ArrayList<>();
        for (BrilabexTravelItineraryItem item : getItineraryItems(trip)) {
            BrilabexTravelPlace place = item.getPlace();
            // Only places with a location are sent, and places keeps the same order as
            // routeDefinitions, so the i-th answer belongs to the i-th place.
            if (place != null && place.getLocation() != null) {
                ArrayList<IsoCodesApiPoint> routeDefinition = new ArrayList<>();
                routeDefinition.add(new IsoCodesApiPoint(place.getLocation().getLatitude(), place.getLocation().getLongitude()));
                routeDefinitions.add(routeDefinition);
                places.add(place);
            }
        }
        if (places.isEmpty()) {
            return;
        }

        IsoCodesApiRequest request = new IsoCodesApiRequest();
        request.setRouteDefinitions(routeDefinitions);
        // A separate Gson that writes only the request's @Expose fields.
        String body = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(request);
        Type answerType = new TypeToken<Map<String, List<List<String>>>>() {
        }.getType();
        Map<String, List<List<String>>> answer = request(getUrl(ISO_CODES_API_URL_PROPERTY), body, answerType);
        List<List<String>> isoCodes = answer != null ? answer.get("IsoCodes") : null;
        // A count mismatch counts as unreadable data: three places sent and two code lists back
        // throws, ending the sync as a data error.
        if (isoCodes == null || isoCodes.size() != places.size()) {
            throw new JsonParseException("ISO codes answer does not match the request");
        }

        for (int i = 0; i < places.size(); i++) {
            // A null entry counts as no codes: the place's ISO becomes null and nothing is added
            // to the trip.
            List<String> codes = isoCodes.get(i) != null ? isoCodes.get(i) : new ArrayList<String>();
            places.get(i).setIso(codes.isEmpty() ? null : codes.get(0));
            trip.addIsoCodes(codes);
        }
    }

    /**
     * Puts the travel favorites into the bookmarks as memoTravelFavorites memos, replacing the
     * previous ones.
     */
    private static void updateFavoriteMemos(Context context, List<BrilabexTravelFavoriteDetail> favorites) {
        // All memoTravelFavorites memos are removed first, so favorites gone from the server
        // disappear too.
        MemoManager.nativeRemoveAllMemoByType(context, EMemoType.memoTravelFavorites);
        for (BrilabexTravelFavoriteDetail favorite : favorites) {
            BrilabexTravelPlace place = favorite.getPlace();
            // Favorites without a location are skipped; those without a place were already dropped
            // in getFavorites.
            if (place.getLocation() != null) {
                MemoManager.nativeAddPlugin(context, place.getLocation().toLongPosition(), place.getName(), EMemoType.memoTravelFavorites);
            }
        }
    }

    private static <T> T get(String path, Class<T> answerClass) throws IOException {
        T answer = request(getUrl(TRAVEL_API_URL_PROPERTY) + path, null, answerClass);
        // A null parse, as for an empty body, becomes a JsonParseException, so callers never get
        // null.
        if (answer == null) {
            throw new JsonParseException("Empty answer from " + path);
        }
        return answer;
    }

    /**
     * GET, or POST when a JSON body is given; the answer is parsed as the given type.
     */
    private static <T> T request(String url, String body, Type answerType) throws IOException {
        // The URL is used as given: the base from a system property with the path appended.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Written as UTF-8, matching the Content-Type header.
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }

            int responseCode = connection.getResponseCode();
            // Any status but 200, even another 2xx code, is an IOException and so reported as a
            // connection error.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " from " + url);
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, answerType);
            }
        } finally {
            // Disconnected after success and after exceptions alike.
            connection.disconnect();
        }
    }

    private static String getUrl(String property) throws IOException {
        String url = System.getProperty(property);
        // A missing or empty property is an IOException, which sync reports as a connection error.
        if (TextUtils.isEmpty(url)) {
            throw new IOException("No server address: system property " + property + " is not set");
        }
        return url;
    }

    private static String joinIds(Iterable<String> ids) throws IOException {
        List<String> encoded = new ArrayList<>();
        for (String id : ids) {
            encoded.add(encode(id));
        }
        // For ids "a b" and "c", the result is "a+b,c".
        return TextUtils.join(",", encoded);
    }

    private static String encode(String id) throws IOException {
        return URLEncoder.encode(id, "UTF-8");
    }
}
