package com.brilabex.aura.utils;

import io.realm.RealmObject;

/**
 * One string stored in Realm, for lists of strings such as a trip's ISO codes. Two instances are
 * equal when they hold the same string, and toString returns the string itself.
 */
public class RealmString extends RealmObject {
    private String mValue;

    /**
     * Realm needs a public no-argument constructor to create its managed instances.
     */
    public RealmString() {
        super();
    }

    public RealmString(String value) {
        super();
        mValue = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RealmString)) {
            return false;
        }
        String other = ((RealmString) o).mValue;
        // Two instances holding null are equal.
        return mValue != null ? mValue.equals(other) : other == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal strings give equal hashes, and null gives 0.
        return mValue != null ? mValue.hashCode() : 0;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
