/*
 * Realm-stored coordinate pair read as floats from the lat and lng JSON keys, which toLongPosition
 * converts to the app's LongPosition.
 */
package com.brilabex.aura.travel.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brilabex.aura.data.LongPosition;

import io.realm.RealmObject;

public class BrilabexTravelLocation extends RealmObject {
    @Expose
    @SerializedName("lat")
    private float mLatitude;
    @Expose
    @SerializedName("lng")
    private float mLongitude;

    public float getLatitude() {
        return mLatitude;
    }

    public float getLongitude() {
        return mLongitude;
    }

    /**
     * Passes latitude first, then longitude, matching the order in the factory method's name.
     */
    public LongPosition toLongPosition() {
        return LongPosition.fromLatitudeLongitude(mLatitude, mLongitude);
    }
}
