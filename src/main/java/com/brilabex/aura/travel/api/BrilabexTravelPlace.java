/*
 * Realm-stored place whose id, name and location are parsed from JSON, plus an ISO code set
 * separately through setIso. Deserializer expects the place object at data.place within the
 * envelope and parses only that object with a plain Gson.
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

import io.realm.RealmObject;

import java.lang.reflect.Type;

public class BrilabexTravelPlace extends RealmObject {
    @Expose
    @SerializedName("id")
    private String mId;
    /**
     * Not read from a JSON key; it is filled through setIso, which stores it upper-cased.
     */
    private String mIso;
    @Expose
    @SerializedName("location")
    private BrilabexTravelLocation mLocation;
    @Expose
    @SerializedName("name")
    private String mName;

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public BrilabexTravelLocation getLocation() {
        return mLocation;
    }

    public String getIso() {
        return mIso;
    }

    /**
     * Upper-casing lets codes from different sources compare equal, e.g. "de" is stored as "DE"; a
     * null argument stores null instead of throwing.
     */
    public void setIso(String iso) {
        if(iso != null) {
            mIso = iso.toUpperCase();
        } else {
            mIso = null;
        }
    }

    public static class Deserializer implements JsonDeserializer<BrilabexTravelPlace> {
        @Override
        public BrilabexTravelPlace deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject wrapper = json.getAsJsonObject();
            // A missing data key leaves data null, so the next line throws NullPointerException; a
            // missing place key makes fromJson return null.
            JsonObject data = wrapper.getAsJsonObject("data");
            JsonObject place = data.getAsJsonObject("place");

            // A plain Gson is used so this Deserializer, which expects the envelope, is not
            // applied again to the inner place object.
            return new Gson().fromJson(place, new TypeToken<BrilabexTravelPlace>() {
            }.getType());
        }
    }
}
