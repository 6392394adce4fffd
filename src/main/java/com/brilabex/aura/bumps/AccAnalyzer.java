/*
 * Turns accelerometer samples into Bump records while the locator's last known velocity is above
 * 10. Each sample becomes an AccEntity judged against an adaptive threshold. detect() groups
 * over-threshold entities and the samples near them into bumps, and a time-window buffer hands its
 * expiring non-bump entities to the RoadQualityStack, whose statistics feed the next threshold. A
 * new bump may open a labeling dialog through the detector, and setBumpLabel records the answer.
 */
package com.brilabex.aura.bumps;

import java.util.ArrayList;
import java.util.List;

public class AccAnalyzer implements BumpsSensorCallback {

    private final BumpsLocator mBumpsLocator;
    private final BumpsDetectorInterface mBumpsDetector;
    private final boolean mHasGravitySensor;
    private final RoadQualityStack mRoadQualityStack;
    private final List<AccEntity> mBuffer;
    private List<Bump> mBumps;
    private final int ONE_MINUTE = 60 * 1000;
    private float mThreshold = 100;
    private long mLastOverThresholdTimestamp = 0;
    /**
     * Timestamp of the last sample appended to an open bump, used to decide whether a new
     * over-threshold sample rejoins that bump.
     */
    private long mLastSetBumpTimestamp = 0;
    private int mIDCounter = 0;
    /**
     * Set while a labeling dialog is pending, so no further dialog is requested until setBumpLabel
     * clears it.
     */
    private boolean mWaitForResponse = false;

    public AccAnalyzer(BumpsLocator bumpsLocator, BumpsDetectorInterface bumpsDetector, RoadQualityStack rqStack, boolean hasGravitySensor) {
        this.mBumpsLocator = bumpsLocator;
        this.mRoadQualityStack = rqStack;
        this.mBumpsDetector = bumpsDetector;
        this.mHasGravitySensor = hasGravitySensor;
        this.mBuffer = new ArrayList<>();
        this.mBumps = new ArrayList<>();
    }


    @Override
    public void onSensorDataChanged(float[] rawAccData, float[] gravityAccData) {
        processData(rawAccData, gravityAccData);
    }

    public long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }


    /**
     * Searches from the newest bump backwards and labels only the one matching both timestamp and
     * id. The pending flag is cleared even when nothing matches, for example after saveAllBumps or
     * keepLastBumps has already dropped that bump.
     */
    public void setBumpLabel(int label, int bumpID, long bumpTimestamp, long responseTimestamp) {
        mWaitForResponse = false;
        for (int i = mBumps.size() - 1; i >= 0; i--) {
            Bump bump = mBumps.get(i);
            if (bump.getTimestamp() == bumpTimestamp && bump.getId() == bumpID) {
                bump.setLabel(label);
                bump.setLabelTimestamp(responseTimestamp);
                break;
            }
        }
    }

    private void processData(float[] rawAccData, float[] gravityAccData) {
        final float velocity = mBumpsLocator.getLastKnownVelocity();
        if (velocity > 10) {
            // Recomputed before the entity is built, so the entity carries the new threshold.
            mThreshold = getThreshold(mThreshold, velocity, mRoadQualityStack.getAverageAccelerationRange());
            detect(new AccEntity.AccEntityBuilder()
                    .rawData(rawAccData)
                    .gravityData(gravityAccData)
                    .locator(mBumpsLocator)
                    .timestamp(getCurrentTimestamp())
                    .rqStack(mRoadQualityStack)
                    .threshold(mThreshold)
                    .bufferSize(mBuffer.size())
                    .build(), mRoadQualityStack, mBuffer);
        } else {
            // At low speed, bumps are flushed and the statistics reset, so detection restarts from
            // an empty buffer, whose first sample can't open a bump.
            saveAllBumps();
            mRoadQualityStack.getEntities().clear();
            mBuffer.clear();
        }
    }

    /**
     * Only completed bumps with a label of 0 or more are saved; the clear drops all the others.
     */
    void saveAllBumps() {
        for (Bump bump : mBumps) {
            if (bump.isCompleted() && bump.getLabel() >= 0) {
                mBumpsDetector.saveBump(bump);
            }
        }
        mBumps.clear();
    }

    private void detect(final AccEntity accEntity, RoadQualityStack rqStack, List<AccEntity> buffer) {
        if (accEntity.isOverThreshold()) {
            mLastOverThresholdTimestamp = accEntity.getTimestamp();
        }
        // Labels are set before the entity is added, so the last buffer entry is the previous
        // sample. The limit is an integer division of the stack's time range, e.g. 2000 / 4 = 500.
        setBumpLabels(buffer, accEntity, rqStack.getCurrentTimeRange() / BumpsDetectorConfig.getBumpCoefficient(), mLastOverThresholdTimestamp);
        buffer.add(accEntity);
        removeOldEntitiesFromBuffer(buffer, accEntity.getTimestamp() - rqStack.getCurrentTimeRange() / BumpsDetectorConfig.getTimeRangeCoefficient(), rqStack);
    }

    private void setBumpLabels(List<AccEntity> buffer, AccEntity accEntity, int maxTimeDifference, long lastOverThresholdTimestamp) {
        if (buffer != null && buffer.size() > 0) {
            AccEntity previousEntity = buffer.get(buffer.size() - 1);
            if (accEntity.isBump()) {
                if (previousEntity.isBump() && mBumps.size() > 0) {
                    addDataToBump(accEntity, mBumps.get(mBumps.size() - 1));
                } else if (isCloseToLastBump(accEntity.getTimestamp(), mLastSetBumpTimestamp, maxTimeDifference) && mBumps.size() > 0) {
                    joinDataToBump(accEntity, mBumps.get(mBumps.size() - 1), buffer);
                } else {
                    Bump bump = createBump(accEntity, buffer, maxTimeDifference);
                    mBumps.add(bump);
                    if (canOpenDialog(accEntity)) {
                        mWaitForResponse = true;
                        accEntity.setLabeled(true);
                    }
                }
            } else {
                // The first quiet sample after a bump stays with it as a tail while it is within
                // maxTimeDifference of the last over-threshold sample; otherwise the newest bump
                // is closed.
                if (previousEntity.isBump()) {
                    if (isCloseToLastBump(accEntity.getTimestamp(), lastOverThresholdTimestamp, maxTimeDifference) && mBumps.size() > 0) {
                        addDataToBump(accEntity, mBumps.get(mBumps.size() - 1));
                    } else {
                        completeBump();
                    }
                }
            }
        }
    }

    private boolean canOpenDialog(AccEntity accEntity) {
        return !mWaitForResponse && mBumpsDetector.openDialog(accEntity.getTimestamp(), accEntity.getId());
    }

    private static boolean isCloseToLastBump(long currentTimestamp, long timestamp, long maxTimeDifference) {
        return Math.abs(currentTimestamp - timestamp) <= maxTimeDifference;
    }

    /**
     * Gives the bump a fresh id, then walks the buffer back from its newest entry while each entry
     * is within maxTimeDifference, inserting each at index 0 to keep time order. For a sample at
     * 1000, buffer 600, 800, 900 and limit 250, the bump becomes 800, 900, 1000.
     */
    private Bump createBump(AccEntity accEntity, List<AccEntity> buffer, int maxTimeDifference) {
        int lastBufferIndex = buffer.size() - 1;
        mIDCounter++;
        accEntity.setId(mIDCounter);
        Bump bump = new Bump(mHasGravitySensor);
        bump.addEntity(accEntity);
        bump.setTimestamp(accEntity.getTimestamp());
        bump.setId(accEntity.getId());
        while (lastBufferIndex >= 0 && (Math.abs(accEntity.getTimestamp() - buffer.get(lastBufferIndex).getTimestamp()) <= maxTimeDifference)) {
            addEntityToBump(buffer.get(lastBufferIndex), bump, 0, accEntity.getId());
            lastBufferIndex--;
        }
        return bump;
    }

    private void addDataToBump(AccEntity accEntity, Bump bump) {
        addEntityToBump(accEntity, bump, bump.getEntities().size(), mIDCounter);
        mLastSetBumpTimestamp = accEntity.getTimestamp();
    }

    /**
     * The new sample goes last, then the quiet samples since the previous bump sample are inserted
     * at its index while walking backwards. With bump A, B, X and buffer tail n1, n2, the result
     * is A, B, n1, n2, X.
     */
    private void joinDataToBump(AccEntity accEntity, Bump bump, List<AccEntity> buffer) {
        int lastBufferIndex = buffer.size() - 1;
        accEntity.setId(mIDCounter);
        bump.addEntity(accEntity);
        int entityIndex = bump.getEntities().size() - 1;
        while (lastBufferIndex >= 0 && !buffer.get(lastBufferIndex).isBump()) {
            addEntityToBump(buffer.get(lastBufferIndex), bump, entityIndex, accEntity.getId());
            lastBufferIndex--;
        }
    }

    private void addEntityToBump(AccEntity accEntity, Bump bump, int index, int bumpID) {
        // Marking the entity as a bump also keeps it out of the road-quality stack when it leaves
        // the buffer.
        accEntity.setBump(true);
        accEntity.setId(bumpID);
        bump.addEntity(index, accEntity);
    }

    private void completeBump() {
        Bump currentBump = null;
        if (mBumps.size() > 0) {
            currentBump = mBumps.get(mBumps.size() - 1);
        }
        if (currentBump != null) {
            currentBump.setCompleted(true);
        }
    }

    private void removeOldEntitiesFromBuffer(List<AccEntity> accEntities, long timestamp, RoadQualityStack rqStack) {
        while (accEntities.size() > 0 && !accEntities.get(0).isNewerThan(timestamp)) {
            AccEntity accEntity = accEntities.get(0);
            accEntity.setOutlier(rqStack.getLowerStackFence(), rqStack.getUpperStackFence());
            // Bump and outlier samples leave the buffer without touching the stack. Each accepted
            // sample updates the stack and the time range, then receives the updated statistics.
            if (!accEntity.isBump() && !accEntity.isOutlier()) {
                rqStack.updateStack(accEntity);
                rqStack.computeCurrentTimeRange(mBumpsLocator.getLastKnownVelocity());
                accEntity.setAverageRoadQualityRange(rqStack.getAverageAccelerationRange());
                accEntity.setRoadQualityRange(rqStack.getCurrentAccelerationRange());
                accEntity.setAvgVerticalAcceleration(rqStack.getAverageVerticalAcceleration());
            }
            accEntities.remove(accEntity);
        }
    }

    private float getThreshold(float threshold, float velocity, float averageRange) {
        // A velocity of -1 or a zero average range keeps the previous threshold.
        if (velocity == -1 || averageRange == 0) {
            return threshold;
        }
        // With, say, velocity 20, velocity coefficient 0.1, range 3 and range coefficient 10, this
        // gives e^2 + 30, about 37.4.
        float newThreshold = (float) Math.exp(velocity * BumpsDetectorConfig.getVelocityCoefficient()) +
                averageRange * BumpsDetectorConfig.getRangeCoefficient();

        // Too many bumps in the last minute raise the threshold by 10% and trim the list to the
        // newest max minus one bumps, saving the qualified ones.
        if (bumpsCountInLastMinute(mBumps) > BumpsDetectorConfig.getMaxBumpsPerMinute()) {
            newThreshold *= 1.1f;
            keepLastBumps(mBumps, BumpsDetectorConfig.getMaxBumpsPerMinute() - 1);
        }

        return Math.max(newThreshold, BumpsDetectorConfig.getMinThreshold());
    }

    /**
     * Removes bumps from the front until count remain: with 6 bumps and count 4, the two oldest
     * go.
     */
    private void keepLastBumps(List<Bump> bumps, int count) {
        while (bumps.size() - 1 - count >= 0) {
            Bump bump = bumps.get(0);
            if (bump.isCompleted() && bump.getLabel() >= 0) {
                mBumpsDetector.saveBump(bump);
            }
            bumps.remove(bump);
        }
    }

    private int bumpsCountInLastMinute(List<Bump> bumps) {
        if (bumps.size() > 0) {
            int count = 0;
            // Counts from the newest bump back and stops at the first one more than a minute away,
            // which relies on bumps being appended in time order.
            for (int lastIndex = bumps.size() - 1; lastIndex >= 0; lastIndex--) {
                if (Math.abs(bumps.get(lastIndex).getTimestamp() - getCurrentTimestamp()) <= ONE_MINUTE) {
                    count++;
                } else {
                    break;
                }
            }
            return count;
        }
        return 0;
    }
}
