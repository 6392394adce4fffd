package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stands in for Google Play services' GcmTaskService (play-services-gcm, not served by a registry).
 * A start intent with the action SERVICE_ACTION_EXECUTE_TASK, a "tag" extra and an "extras" bundle
 * runs onRunTask on a worker thread; the service stops itself when the task ends.
 */
public abstract class GcmTaskService extends Service {

    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";

    public abstract int onRunTask(TaskParams taskParams);

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final TaskParams taskParams = new TaskParams(intent.getStringExtra("tag"), intent.getBundleExtra("extras"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result is ignored, so RESULT_RESCHEDULE does not run the task again as in
                // Play services.
                onRunTask(taskParams);
                stopSelf(startId);
            }
        }, getClass().getSimpleName()).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
