/*
 * Packs and unpacks two signed 32-bit coordinates in one long with shifts and masks, and scales
 * them to and from degrees. Equality, hashing and parcelling all use the raw long alone, so two
 * positions are equal exactly when their packed values match.
 */
package com.brilabex.aura.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A map position packed into one long, as the navigation engine passes it: the longitude in the
 * upper 32 bits and the latitude in the lower 32 bits, each in units of 1/100000 degree.
 */
public class LongPosition implements Parcelable {

    private static final double UNITS_PER_DEGREE = 100000.0;

    private final long mValue;

    public LongPosition(long value) {
        mValue = value;
    }

    public LongPosition(int x, int y) {
        // y is masked to 32 bits so that a negative y does not sign-extend over x. Example: x=1,
        // y=-1 gives 0x00000001FFFFFFFF.
        this(((long) x << 32) | (y & 0xFFFFFFFFL));
    }

    public static LongPosition fromLatitudeLongitude(double latitude, double longitude) {
        // Rounds to the nearest unit. Example: latitude 48.123456 gives 4812345.6, which rounds to
        // y=4812346. Degrees beyond about ±21474 no longer fit the int cast.
        return new LongPosition((int) Math.round(longitude * UNITS_PER_DEGREE),
                (int) Math.round(latitude * UNITS_PER_DEGREE));
    }

    public long getValue() {
        return mValue;
    }

    /**
     * Longitude in 1/100000 degree.
     */
    public int getX() {
        // The arithmetic shift keeps x's sign.
        return (int) (mValue >> 32);
    }

    /**
     * Latitude in 1/100000 degree.
     */
    public int getY() {
        // The cast keeps the low 32 bits, so y's sign is restored.
        return (int) mValue;
    }

    public double getLatitude() {
        return getY() / UNITS_PER_DEGREE;
    }

    public double getLongitude() {
        return getX() / UNITS_PER_DEGREE;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongPosition && ((LongPosition) o).mValue == mValue;
    }

    @Override
    public int hashCode() {
        // Folds the high half into the low half, the same way Long.hashCode does.
        return (int) (mValue ^ (mValue >>> 32));
    }

    @Override
    public String toString() {
        return getLatitude() + ", " + getLongitude();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mValue);
    }

    public static final Creator<LongPosition> CREATOR = new Creator<LongPosition>() {
        @Override
        public LongPosition createFromParcel(Parcel in) {
            return new LongPosition(in.readLong());
        }

        @Override
        public LongPosition[] newArray(int size) {
            return new LongPosition[size];
        }
    };
}
