/*
 * One stop in a trip day's itinerary, stored in Realm; the place id, start time and transport from
 * the previous stop come from JSON, while the full place object is attached later through
 * setPlace.
 */
package com.brilabex.aura.travel.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class BrilabexTravelItineraryItem extends RealmObject {
    /**
     * Holds the literal field name mPlaceId, so it must change whenever that field is renamed.
     */
    public static String PLACE_ID_COLUMN_NAME = "mPlaceId";

    @SerializedName("place_id")
    @Expose
    private String mPlaceId;
    @Expose
    @SerializedName("start_time")
    private String mStartTime;
    @Expose
    @SerializedName("transport_from_previous")
    private BrilabexTravelTransportDetail mTransportFromPrevious;
    /**
     * Has no matching JSON key, so it stays null after parsing until setPlace is called.
     */
    private BrilabexTravelPlace mPlace;

    public String getPlaceId() {
        return mPlaceId;
    }

    public BrilabexTravelPlace getPlace() {
        return mPlace;
    }

    public void setPlace(BrilabexTravelPlace place) {
        mPlace = place;
    }

    public BrilabexTravelTransportDetail getTransportFromPrevious() {
        return mTransportFromPrevious;
    }
}
