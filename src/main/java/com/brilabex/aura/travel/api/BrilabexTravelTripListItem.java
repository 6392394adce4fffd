package com.brilabex.aura.travel.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the trips list; the trip's details are read separately by its id.
 */
public class BrilabexTravelTripListItem {
    /**
     * Only the id is read; Gson ignores every other list field.
     */
    @Expose
    @SerializedName("id")
    private String mId;

    public String getId() {
        return mId;
    }
}
