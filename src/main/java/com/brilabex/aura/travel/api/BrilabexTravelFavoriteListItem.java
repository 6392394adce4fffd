package com.brilabex.aura.travel.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One travel favorite of the favorites list: the id of its place, read separately.
 */
public class BrilabexTravelFavoriteListItem {
    @Expose
    @SerializedName("id")
    private String mId;
    /**
     * mId names the favorite entry itself; mPlaceId is the key its place is read by.
     */
    @Expose
    @SerializedName("place_id")
    private String mPlaceId;

    public String getId() {
        return mId;
    }

    public String getPlaceId() {
        return mPlaceId;
    }
}
