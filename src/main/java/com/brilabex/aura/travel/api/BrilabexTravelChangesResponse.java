/*
 * Turns a changes response envelope into an object that holds the list of changes and the server
 * timestamp. Deserializer reads server_timestamp from the outer object and parses the nested data
 * object with a plain Gson, which fills only the changes list. It then stores the timestamp
 * through the private setter, which only Deserializer calls.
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

public class BrilabexTravelChangesResponse {
    @Expose
    @SerializedName("changes")
    private List<BrilabexTravelChange> mChanges;

    /**
     * Comes from the envelope rather than the data object, so Gson parsing leaves it unset and
     * only Deserializer fills it.
     */
    private String mServerTimestamp;

    public List<BrilabexTravelChange> getChanges() {
        return mChanges;
    }

    public String getServerTimestamp() {
        return mServerTimestamp;
    }

    private void setServerTimestamp(String serverTimestamp) {
        mServerTimestamp = serverTimestamp;
    }

    public static class Deserializer implements JsonDeserializer<BrilabexTravelChangesResponse> {
        @Override
        public BrilabexTravelChangesResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject wrapper = json.getAsJsonObject();

            // get returns null when server_timestamp is absent, so a missing key throws
            // NullPointerException here instead of a JsonParseException.
            String serverTimestamp = wrapper.get("server_timestamp").getAsString();
            JsonObject data = wrapper.getAsJsonObject("data");

            // A new Gson has no custom deserializers registered, so this call maps data field by
            // field and does not re-enter this method.
            BrilabexTravelChangesResponse response = new Gson().fromJson(data, new TypeToken<BrilabexTravelChangesResponse>(){}.getType());
            response.setServerTimestamp(serverTimestamp);

            return response;
        }
    }
}
