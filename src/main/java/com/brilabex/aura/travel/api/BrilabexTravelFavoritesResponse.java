/*
 * Unwraps a favorites response: Deserializer takes the data object out of the envelope and lets a
 * plain Gson fill the favorites list from it.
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

public class BrilabexTravelFavoritesResponse {

    @Expose
    @SerializedName("favorites")
    private List<BrilabexTravelFavoriteListItem> mFavorites;

    public List<BrilabexTravelFavoriteListItem> getFavorites() {
        return mFavorites;
    }

    public static class Deserializer implements JsonDeserializer<BrilabexTravelFavoritesResponse> {
        @Override
        public BrilabexTravelFavoritesResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject wrapper = json.getAsJsonObject();
            // getAsJsonObject returns null for a missing data key, and Gson's fromJson then
            // returns null, so callers can receive null instead of a response.
            JsonObject data = wrapper.getAsJsonObject("data");

            // A plain Gson is used because one with this Deserializer registered would look for a
            // data key inside data again.
            return new Gson().fromJson(data, new TypeToken<BrilabexTravelFavoritesResponse>(){}.getType());
        }
    }
}
