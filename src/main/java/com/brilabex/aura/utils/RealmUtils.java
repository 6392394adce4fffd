package com.brilabex.aura.utils;

import android.content.Context;

import com.brilabex.aura.helper.CrashlyticsHelper;

import io.realm.Realm;

public final class RealmUtils {
    private static final String TAG = "RealmUtils";

    private RealmUtils() {
    }

    /**
     * Opens the default Realm; every instance must be closed by its caller.
     * @return the Realm, or null when it can't be opened (for example without a context)
     */
    public static Realm getRealm(Context context) {
        try {
            // Initialised first, because getDefaultInstance throws until Realm has been
            // initialised.
            Realm.init(context);
            return Realm.getDefaultInstance();
        } catch (RuntimeException e) {
            CrashlyticsHelper.logException(TAG, "Realm can't be opened", e);
            return null;
        }
    }
}
