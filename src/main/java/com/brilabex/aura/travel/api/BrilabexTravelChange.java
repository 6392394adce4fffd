package com.brilabex.aura.travel.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One change since a server timestamp: a trip or the favorites, changed or deleted.
 */
public class BrilabexTravelChange {
    /**
     * Possible values of getType().
     */
    public static final String TYPE_TRIP = "trip";
    public static final String TYPE_FAVORITE = "favorite";

    @Expose
    @SerializedName("type")
    private String mType;
    @Expose
    @SerializedName("id")
    private String mId;
    /**
     * Gson leaves this false when the field is absent, so such a change reads as an update.
     */
    @Expose
    @SerializedName("is_deleted")
    private boolean mIsDeleted;

    public String getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }
}
