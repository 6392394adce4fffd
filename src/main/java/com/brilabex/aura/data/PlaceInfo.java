/*
 * Immutable value holding a place's name, category number and six text fields, passed between
 * components as a Parcelable. writeToParcel and CREATOR must keep the same field order: name,
 * category, description, address, phone, email, web. Adding a field means adding it to the
 * constructor, to both of these, and to EMPTY.
 */
package com.brilabex.aura.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Details shown on a place's detail screen. Any text may be null.
 */
public class PlaceInfo implements Parcelable {

    /**
     * Shared instance with every text null and category 0, for places that have no details.
     */
    public static final PlaceInfo EMPTY = new PlaceInfo(null, 0, null, null, null, null, null);

    private final String mName;
    private final int mPoiCategory;
    private final String mDescription;
    private final String mAddress;
    private final String mPhone;
    private final String mEmail;
    private final String mWeb;

    /**
     * Stores the arguments as given; nothing is checked.
     */
    public PlaceInfo(String name, int poiCategory, String description, String address, String phone, String email, String web) {
        mName = name;
        mPoiCategory = poiCategory;
        mDescription = description;
        mAddress = address;
        mPhone = phone;
        mEmail = email;
        mWeb = web;
    }

    public String getName() {
        return mName;
    }

    public int getPoiCategory() {
        return mPoiCategory;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getWeb() {
        return mWeb;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These writes must match the reads in createFromParcel one for one. writeString accepts
        // null, so null texts survive the round trip as null.
        dest.writeString(mName);
        dest.writeInt(mPoiCategory);
        dest.writeString(mDescription);
        dest.writeString(mAddress);
        dest.writeString(mPhone);
        dest.writeString(mEmail);
        dest.writeString(mWeb);
    }

    public static final Creator<PlaceInfo> CREATOR = new Creator<PlaceInfo>() {
        @Override
        public PlaceInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the write order
            // exactly.
            return new PlaceInfo(in.readString(), in.readInt(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public PlaceInfo[] newArray(int size) {
            return new PlaceInfo[size];
        }
    };
}
