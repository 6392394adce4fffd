/*
 * Wraps one LongPosition so a map selection can be passed in Bundles. Two selections are equal
 * exactly when their positions are equal, with null matching null, and only the position is
 * parcelled.
 */
package com.brilabex.aura.map.data.map_selection;

import android.os.Parcel;
import android.os.Parcelable;

import com.brilabex.aura.data.LongPosition;

/**
 * A place selected on the map, handed between screens (route, search, favorites) in Bundles.
 */
public class MapSelection implements Parcelable {

    private final LongPosition mPosition;

    public MapSelection(LongPosition position) {
        mPosition = position;
    }

    public static MapSelection createSelectionFromPosition(LongPosition position) {
        return new MapSelection(position);
    }

    public LongPosition getPosition() {
        return mPosition;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also accepts subclasses, and a null argument gives false.
        if (!(o instanceof MapSelection)) return false;
        final LongPosition other = ((MapSelection) o).mPosition;
        return mPosition == null ? other == null : mPosition.equals(other);
    }

    @Override
    public int hashCode() {
        // Zero for a null position keeps hashCode consistent with equals, which treats two null
        // positions as equal.
        return mPosition == null ? 0 : mPosition.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mPosition, flags);
    }

    public static final Creator<MapSelection> CREATOR = new Creator<MapSelection>() {
        @Override
        public MapSelection createFromParcel(Parcel in) {
            // Reads back the single parcelled position with LongPosition's class loader; a null
            // position stays null.
            return new MapSelection(in.<LongPosition>readParcelable(LongPosition.class.getClassLoader()));
        }

        @Override
        public MapSelection[] newArray(int size) {
            return new MapSelection[size];
        }
    };
}
