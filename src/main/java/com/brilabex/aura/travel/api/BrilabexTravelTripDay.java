/*
 * One day of a trip, stored in Realm, holding its itinerary items in the order of the itinerary
 * JSON array.
 */
package com.brilabex.aura.travel.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

public class BrilabexTravelTripDay extends RealmObject {
    @Expose
    @SerializedName("itinerary")
    private RealmList<BrilabexTravelItineraryItem> mItinerary;

    public RealmList<BrilabexTravelItineraryItem> getItinerary() {
        return mItinerary;
    }
}
