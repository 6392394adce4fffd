/*
 * Parses a response that carries several full trip details inside the data object of an envelope.
 * The plain Gson used here bypasses BrilabexTravelTripDetail.Deserializer. For that reason,
 * Deserializer calls updateDates on each trip itself so that their persisted Date fields are
 * filled before the response is returned.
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

public class BrilabexTravelTripsDetailsResponse {


    @Expose
    @SerializedName("trips")
    private List<BrilabexTravelTripDetail> mTrips;

    public List<BrilabexTravelTripDetail> getTrips() {
        return mTrips;
    }

    public static class Deserializer implements JsonDeserializer<BrilabexTravelTripsDetailsResponse> {
        @Override
        public BrilabexTravelTripsDetailsResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject wrapper = json.getAsJsonObject();
            JsonObject data = wrapper.getAsJsonObject("data");

            // A missing data key makes fromJson return null, and getTrips on the next line then
            // throws NullPointerException.
            BrilabexTravelTripsDetailsResponse tripsDetailsResponse = new Gson().fromJson(data, new TypeToken<BrilabexTravelTripsDetailsResponse>(){}.getType());
            List<BrilabexTravelTripDetail> trips = tripsDetailsResponse.getTrips();

            // Without a trips key the list stays null and the response is returned with no dates
            // to update.
            if(trips != null) {
                for(BrilabexTravelTripDetail trip : trips) {
                    trip.updateDates();
                }
            }

            return tripsDetailsResponse;
        }
    }
}
