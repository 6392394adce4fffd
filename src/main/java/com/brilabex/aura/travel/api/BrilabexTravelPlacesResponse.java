/*
 * Unwraps a places response: Deserializer pulls the data object out of the envelope and a plain
 * Gson fills the places list. Each place is therefore mapped field by field rather than through
 * BrilabexTravelPlace.Deserializer, which expects a full envelope.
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

public class BrilabexTravelPlacesResponse {
    @Expose
    @SerializedName("places")
    private List<BrilabexTravelPlace> mPlaces;

    public List<BrilabexTravelPlace> getPlaces() {
        return mPlaces;
    }

    public static class Deserializer implements JsonDeserializer<BrilabexTravelPlacesResponse> {
        @Override
        public BrilabexTravelPlacesResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject wrapper = json.getAsJsonObject();
            JsonObject data = wrapper.getAsJsonObject("data");

            // If data is missing, fromJson receives null and returns null rather than an empty
            // response.
            return new Gson().fromJson(data, new TypeToken<BrilabexTravelPlacesResponse>(){}.getType());
        }
    }
}
