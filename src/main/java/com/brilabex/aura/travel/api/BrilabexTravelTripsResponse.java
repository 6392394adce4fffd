/*
 * Turns a trips list envelope into an object that holds the trip list items and the server
 * timestamp. Deserializer reads server_timestamp from the outer object and parses the nested data
 * object with a plain Gson that fills only the trips list. It then stores the timestamp through
 * the private setter, which only Deserializer calls.
 */
package com.brilabex.aura.travel.api;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class BrilabexTravelTripsResponse {
    @Expose
    @SerializedName("trips")
    private List<BrilabexTravelTripListItem> mTrips;

    /**
     * Comes from the envelope rather than the data object, so only Deserializer sets it.
     */
    private String mServerTimestamp;

    public List<BrilabexTravelTripListItem> getTrips() {
        return mTrips;
    }

    public String getServerTimestamp() {
        return mServerTimestamp;
    }

    private void setServerTimestamp(String serverTimestamp) {
        mServerTimestamp = serverTimestamp;
    }

    public static class Deserializer implements JsonDeserializer<BrilabexTravelTripsResponse> {
        @Override
        public BrilabexTravelTripsResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject wrapper = json.getAsJsonObject();

            // An absent key makes get return null and throws NullPointerException here; a JSON
            // null value gives JsonNull, whose getAsString throws UnsupportedOperationException.
            String serverTimestamp = wrapper.get("server_timestamp").getAsString();
            JsonObject data = wrapper.getAsJsonObject("data");

            // A plain Gson avoids re-entering this method; if data is missing, fromJson returns
            // null and the setter call on the next line throws.
            BrilabexTravelTripsResponse response = new Gson().fromJson(data, new TypeToken<BrilabexTravelTripsResponse>(){}.getType());
            response.setServerTimestamp(serverTimestamp);

            return response;
        }
    }
}
