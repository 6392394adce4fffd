package com.brilabex.aura.travel.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * How the traveller gets to an itinerary item from the previous one, e.g. "car" or "walk".
 */
public class BrilabexTravelTransportDetail extends RealmObject {
    /**
     * Kept as the server's string; no check against a fixed set of modes here.
     */
    @Expose
    @SerializedName("mode")
    private String mMode;

    public String getMode() {
        return mMode;
    }
}
