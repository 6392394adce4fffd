/*
 * Wires together the bump-detection pipeline that runs inside a service. The constructor sets the
 * global algorithm coefficients and builds the sensor manager, file persister, analyzer and sensor
 * processor in dependency order. It also schedules an hourly background task that ships the saved
 * bumps file. The analyzer hands back finished bumps through saveBump, which appends them to disk,
 * and asks for user labels through openDialog. Labels arriving from the service reach the analyzer
 * via labelData. onDestroy stops the sensors, flushes the remaining bumps and disconnects location
 * updates.
 */
package com.brilabex.aura.bumps;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.brilabex.aura.helper.CrashlyticsHelper;

import java.io.File;

public class BumpsDetector implements BumpsDetectorInterface {

    /**
     * The period and flex are given to the GCM PeriodicTask, which measures them in seconds, so
     * these values mean one hour and half an hour.
     */
    private final long HOUR_INTERVAL = 3600;
    private final long HALF_HOUR_INTERVAL = 1800;
    /**
     * The byte cap for the bumps file; appends that would reach this size are skipped.
     */
    private final int MAX_BUMPS_SIZE = 5000000;
    private final String FILE_NAME = "bumps";

    private Context mServiceContext;
    private final BumpsServiceInterface mBumpsServiceInterface;
    private BumpsSensorManager mBumpsSensorManager;
    private AccAnalyzer mAccAnalyzer;
    private BumpsLocator mBumpsLocator;
    private BumpsSensorProcessor mBumpsSensorProcessor;
    private FilePersister mFilePersister;
    private GcmNetworkManager mGcmNetworkManager;
    private GoogleApiLocationManager mGoogleApiLocationManager;

    /**
     * Allows only one outstanding label request: openDialog sets it, and labelData clears it.
     */
    private boolean mWaitingForResponse = false;

    public BumpsDetector(BumpsServiceInterface bumpsServiceInterface,
                  GoogleApiLocationManager googleApiLocationManager, Looper looper, BumpsLocator bumpsLocator) {
        CrashlyticsHelper.logInfo("BUMPS_DETECTOR", "BumpsDetector constructor");
        // Writes static configuration through BumpsDetectorConfig before any component is created,
        // so every detector shares these values.
        setAlgorithmCoefficients(1.6f, 0.005f, 1.2f, 2, 2, 10, 0.9f, 0.1f);

        mBumpsServiceInterface = bumpsServiceInterface;
        // The context must be set before the factory methods below, which read it.
        mServiceContext = mBumpsServiceInterface.getContext();

        mGoogleApiLocationManager = googleApiLocationManager;
        mBumpsLocator = bumpsLocator;
        mBumpsSensorManager = createBumpsSensorManager(looper);
        mFilePersister = createFilePersister();

        mGcmNetworkManager = getGcmNetworkManager();

        // Schedule periodic task for sending road quality data
        // with period HOUR_INTERVAL and flex HALF_HOUR_INTERVAL
        Bundle bundle = createBundle();
        bundle.putString("DIR_NAME", "acc_data");
        bundle.putString("FILE_NAME", FILE_NAME);
        schedulePeriodicTask(HOUR_INTERVAL, HALF_HOUR_INTERVAL, bundle);

        // The analyzer needs the sensor manager's gravity flag, so it comes after the sensor
        // manager. The processor is built last because its constructor registers sensor listeners
        // at once and forwards data to the analyzer.
        mAccAnalyzer = createAccAnalyzer();
        mBumpsSensorProcessor = createBumpsSensorProcessor();
    }

    //region Constructor functions
    protected BumpsSensorManager createBumpsSensorManager(Looper looper) {
        SensorManager sensorManager = (SensorManager) mServiceContext.getSystemService(Context.SENSOR_SERVICE);
        return new BumpsSensorManager(sensorManager, looper);
    }

    protected FilePersister createFilePersister() {
        // Files go to cacheDir/acc_data/bumps, the same directory and file names placed in the
        // task extras for the sender.
        return new FilePersister(new File(mServiceContext.getCacheDir(), "acc_data"), FILE_NAME, MAX_BUMPS_SIZE);
    }

    GcmNetworkManager getGcmNetworkManager() {
        return GcmNetworkManager.getInstance(mServiceContext);
    }

    Bundle createBundle() {
        return new Bundle();
    }

    AccAnalyzer createAccAnalyzer() {
        return new AccAnalyzer(mBumpsLocator, this, new RoadQualityStack(), mBumpsSensorManager.hasGravitySensor());
    }

    BumpsSensorProcessor createBumpsSensorProcessor() {
        return new BumpsSensorProcessor(mBumpsSensorManager, mAccAnalyzer);
    }
    //endregion

    public void onDestroy() {
        CrashlyticsHelper.logInfo("BUMPS_DETECTOR", "BumpsDetector onDestroy");
        // Teardown sensor manager
        mBumpsSensorProcessor.unregisterListener();
        // Save all remaining bumps
        if (mAccAnalyzer != null) {
            // Runs after the listeners are unregistered, so no new sensor samples arrive while the
            // pending bumps are being written.
            mAccAnalyzer.saveAllBumps();
        }

        // Teardown Google Api Location Manager
        mGoogleApiLocationManager.disconnect();

        //Clear memory
        mBumpsSensorProcessor = null;
        // With the analyzer nulled, a label that arrives later falls through the null check in
        // labelData and does nothing.
        mAccAnalyzer = null;
        mBumpsLocator = null;
    }

    // region Interface implementations
    @Override
    public void saveBump(Bump bump) {
        // The bump is appended to the file, or dropped silently if the file would reach the size
        // cap.
        mFilePersister.saveDataToFile(bump.toByteArray());
    }

    @Override
    public boolean openDialog(long timestamp, int id) {
        Bundle bundle = createBundle();
        // Returns false without sending anything while an earlier request is unanswered. Otherwise
        // it sends message code 1 carrying the bump timestamp and id.
        if (!mWaitingForResponse) {
            mWaitingForResponse = true;
            bundle.clear();
            bundle.putLong("BUMP TIMESTAMP", timestamp);
            bundle.putInt("BUMP ID", id);
            mBumpsServiceInterface.sendMessage(bundle, 1);
            return true;
        }
        return false;
    }
    // endregion

    static void setAlgorithmCoefficients(float rangeCoefficient, float velocityCoefficient, float minThreshold,
                                         int bumpCoefficient, int timeRangeCoefficient, int maxBumpsPerMinute,
                                         float stackAveragePriority, float stackNewPriority) {
        BumpsDetectorConfig.setRangeCoefficient(rangeCoefficient);
        BumpsDetectorConfig.setVelocityCoefficient(velocityCoefficient);
        BumpsDetectorConfig.setMinThreshold(minThreshold);
        BumpsDetectorConfig.setBumpCoefficient(bumpCoefficient);
        BumpsDetectorConfig.setTimeRangeCoefficient(timeRangeCoefficient);
        BumpsDetectorConfig.setMaxBumpsPerMinute(maxBumpsPerMinute);
        BumpsDetectorConfig.setStackAvgPriority(stackAveragePriority);
        BumpsDetectorConfig.setStackNewPriority(stackNewPriority);
    }

    private void schedulePeriodicTask(long period, long flex, Bundle bundle) {
        PeriodicTask task = createPeriodicTask(period, flex, bundle);
        mGcmNetworkManager.schedule(task);
    }

    PeriodicTask createPeriodicTask(long period, long flex, Bundle bundle) {
        // With the BUMPS tag and updateCurrent set to true, a new schedule replaces any task
        // already scheduled under that tag, so building another detector does not add a duplicate
        // task.
        return new PeriodicTask.Builder()
                .setService(RoadQualityDataSender.class)
                .setTag("BUMPS")
                .setUpdateCurrent(true)
                .setPeriod(period)
                .setFlex(flex)
                .setRequiredNetwork(1)
                .setExtras(bundle)
                .build();
    }

    void labelData(int label, int id, long bumpTimestamp, long labelTimestamp) {
        // Cleared before the null check, so a new dialog can open even if the analyzer is already
        // gone.
        mWaitingForResponse = false;
        if (mAccAnalyzer != null) {
            mAccAnalyzer.setBumpLabel(label, id, bumpTimestamp, labelTimestamp);
        }
    }
}
