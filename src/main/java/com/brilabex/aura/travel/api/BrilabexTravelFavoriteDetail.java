/*
 * Realm-stored favorite that links a place id to a BrilabexTravelPlace object, which callers
 * attach with setPlace rather than through JSON keys.
 */
package com.brilabex.aura.travel.api;

import com.google.gson.annotations.Expose;

import io.realm.RealmObject;

public class BrilabexTravelFavoriteDetail extends RealmObject {
    @Expose
    private String mPlaceId;
    private BrilabexTravelPlace mPlace;

    public BrilabexTravelPlace getPlace() {
        return mPlace;
    }

    public void setPlace(BrilabexTravelPlace place) {
        mPlace = place;
    }

    public void setPlaceId(String placeId) {
        mPlaceId = placeId;
    }
}
