/*
 * An immutable value for one stored memo that can travel in Bundles and Intents as a Parcelable.
 * Its type is the nested EMemoType enum, which parcels itself as its number. The item writes its
 * six fields in a fixed order, and CREATOR reads them back by passing the reads straight in as
 * constructor arguments.
 */
package com.brilabex.aura.map.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brilabex.aura.data.LongPosition;

/**
 * One memo the navigation engine keeps: home, work, a favorite, a recent place, the parking
 * location, a saved route or a travel favorite.
 */
public class MemoItem implements Parcelable {

    /**
     * These numbers are what gets parcelled and matched by fromValue, so each must stay unique; if
     * two types shared a value, both would read back as the first one.
     */
    public enum EMemoType implements Parcelable {
        memoHome(1),
        memoWork(2),
        memoFavorites(3),
        memoRecents(4),
        memoParking(5),
        memoRoute(6),
        memoTravelFavorites(7);

        private final int mValue;

        EMemoType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * @return the type with the given value, or null for an unknown value
         */
        public static EMemoType fromValue(int value) {
            // A linear scan over values(): for example, 5 gives memoParking and 9 gives null.
            for (EMemoType type : values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mValue);
        }

        public static final Creator<EMemoType> CREATOR = new Creator<EMemoType>() {
            @Override
            public EMemoType createFromParcel(Parcel in) {
                // An unknown number read back becomes a null type rather than an exception.
                return fromValue(in.readInt());
            }

            @Override
            public EMemoType[] newArray(int size) {
                return new EMemoType[size];
            }
        };
    }

    private final long mId;
    private final EMemoType mType;
    private final LongPosition mLongPosition;
    private final String mStrData;
    private final String mStrOrigText;
    private final int mSelType;

    /**
     * @param strData     the memo's name (its title in the lists)
     * @param strOrigText the address of the position
     * @param selType     kind of map selection the memo was made from
     */
    public MemoItem(long id, EMemoType type, LongPosition longPosition, String strData, String strOrigText, int selType) {
        mId = id;
        mType = type;
        mLongPosition = longPosition;
        mStrData = strData;
        mStrOrigText = strOrigText;
        mSelType = selType;
    }

    public long getId() {
        return mId;
    }

    public EMemoType getType() {
        return mType;
    }

    public LongPosition getLongPosition() {
        return mLongPosition;
    }

    public String getStrData() {
        return mStrData;
    }

    public String getStrOrigText() {
        return mStrOrigText;
    }

    public int getSelType() {
        return mSelType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the argument order in createFromParcel exactly, because Parcel
        // values carry no names.
        dest.writeLong(mId);
        // writeParcelable stores the class name before the value, and a null type or position is
        // written as null and read back as null.
        dest.writeParcelable(mType, flags);
        dest.writeParcelable(mLongPosition, flags);
        dest.writeString(mStrData);
        dest.writeString(mStrOrigText);
        dest.writeInt(mSelType);
    }

    public static final Creator<MemoItem> CREATOR = new Creator<MemoItem>() {
        @Override
        public MemoItem createFromParcel(Parcel in) {
            // readParcelable needs this loader to find the EMemoType and LongPosition classes
            // through the app's class loader.
            final ClassLoader loader = MemoItem.class.getClassLoader();
            // Java evaluates arguments left to right, so the reads run in the same order as the
            // writes: id, type, position, name, address, selection kind.
            return new MemoItem(in.readLong(), in.<EMemoType>readParcelable(loader),
                    in.<LongPosition>readParcelable(loader), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public MemoItem[] newArray(int size) {
            return new MemoItem[size];
        }
    };
}
