package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * Stands in for Google Play services' TaskParams (play-services-gcm, not served by a registry): the
 * tag and extras of the task a GcmTaskService is asked to run.
 */
public class TaskParams {

    private final String mTag;
    private final Bundle mExtras;

    public TaskParams(String tag, Bundle extras) {
        mTag = tag;
        mExtras = extras;
    }

    public String getTag() {
        return mTag;
    }

    public Bundle getExtras() {
        return mExtras;
    }
}
