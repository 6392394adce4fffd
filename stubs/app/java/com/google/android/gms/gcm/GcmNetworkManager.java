package com.google.android.gms.gcm;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Google Play services' GcmNetworkManager (play-services-gcm, not served by a
 * registry). Keeps each scheduled task by its tag; a task with update-current replaces the one
 * already kept under that tag. Running the tasks is left to whoever starts the task service.
 */
public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 2;

    private static GcmNetworkManager sInstance;

    private final Map<String, PeriodicTask> mTasks = new HashMap<>();

    private GcmNetworkManager() {
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GcmNetworkManager();
        }
        return sInstance;
    }

    public synchronized void schedule(PeriodicTask task) {
        if (task.isUpdateCurrent() || !mTasks.containsKey(task.getTag())) {
            mTasks.put(task.getTag(), task);
        }
    }

    /**
     * @return the task kept under the tag, or null
     */
    public synchronized PeriodicTask getTask(String tag) {
        // This lookup is the stub's own; GcmNetworkManager has no getTask.
        return mTasks.get(tag);
    }
}
