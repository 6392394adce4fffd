/*
 * Keeps a sliding time window of acceleration samples, ordered by vertical acceleration rather
 * than by time, and derives statistics from it. Each updateStack call drops samples older than the
 * window and inserts the new one at its sorted position. It then refreshes a running mean, the
 * interquartile range with its outlier fences, and a smoothed range weighted by
 * BumpsDetectorConfig. computeCurrentTimeRange sets the window length from vehicle speed, and the
 * next updateStack uses it. The getters expose the sorted list and the derived values directly.
 */
package com.brilabex.aura.bumps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RoadQualityStack {

    /**
     * These fences apply before three samples exist and whenever the quartile spread is at most
     * MIN_RANGE.
     */
    private final int DEFAULT_LOWER_FENCE = -8;
    private final int DEFAULT_UPPER_FENCE = 8;
    private final float MIN_RANGE = 0.4f;
    private final float IQR_COEFFICIENT = 1.5f;

    private final int MAX_TIME_PERIOD = 1500;
    private final int TIME_PERIOD_DIFF = 100;
    private final int MIN_TIME_PERIOD = 300;
    private int mCurrentTimeRange;

    private List<AccEntity> mEntities;
    private float mAverageVerticalAcceleration;
    private float mCurrentAccelerationRange;
    private float mAverageAccelerationRange;
    private float mLowerStackFence = DEFAULT_LOWER_FENCE;
    private float mUpperStackFence = DEFAULT_UPPER_FENCE;

    public RoadQualityStack() {
        mEntities = new ArrayList<>();
        mAverageVerticalAcceleration = 0;
        mCurrentAccelerationRange = 0;
        mAverageAccelerationRange = 0;
        // The window starts at its 300 ms minimum until computeCurrentTimeRange is first called.
        mCurrentTimeRange = MIN_TIME_PERIOD;
    }

    public void updateStack(AccEntity entity) {
        final long minOfVisibleTime = entity.getTimestamp() - mCurrentTimeRange;
        removeOldEntities(minOfVisibleTime);
        mEntities.add(getPositionForEntity(entity), entity);
        updateAvgVerticalAcceleration(entity.getVerticalAcceleration());
        // With fewer than three samples the quartile range keeps its previous value, and that
        // value still feeds the smoothed average below.
        if (mEntities.size() > 2) {
            updateCurrentAccelerationRange();
        }
        updateAvgAccelerationRange();
    }

    private void updateAvgAccelerationRange() {
        mAverageAccelerationRange = mAverageAccelerationRange * BumpsDetectorConfig.getStackAvgPriority()
                + mCurrentAccelerationRange * BumpsDetectorConfig.getStackNewPriority();
    }

    private void updateCurrentAccelerationRange() {
        // Quartile positions round (n+1)/4 and 3(n+1)/4 and subtract one: n=5 gives indices 1 and
        // 4, and n=3 gives indices 0 and 2.
        final int lowerQuartileIndex = Math.round((mEntities.size() + 1) * 0.25F) - 1;
        float lowerAccelerationValue = mEntities.get(lowerQuartileIndex).getVerticalAcceleration();

        final int upperQuartileIndex = Math.round((mEntities.size() + 1) * 0.75F) - 1;
        float upperAccelerationValue = mEntities.get(upperQuartileIndex).getVerticalAcceleration();

        float calculatedAccelerationRange = upperAccelerationValue - lowerAccelerationValue;

        updateFences(lowerAccelerationValue, upperAccelerationValue, calculatedAccelerationRange);

        mCurrentAccelerationRange = calculatedAccelerationRange;
    }

    private void updateFences(float lowerAccelerationValue, float upperAccelerationValue, float calculatedAccelerationRange) {
        // With quartiles -0.5 and 0.5 the range is 1.0, above MIN_RANGE, so the fences become
        // -0.5-1.5 = -2.0 and 0.5+1.5 = 2.0.
        mLowerStackFence = calculatedAccelerationRange > MIN_RANGE ? lowerAccelerationValue - (IQR_COEFFICIENT * calculatedAccelerationRange) : DEFAULT_LOWER_FENCE;
        mUpperStackFence = calculatedAccelerationRange > MIN_RANGE ? upperAccelerationValue + (IQR_COEFFICIENT * calculatedAccelerationRange) : DEFAULT_UPPER_FENCE;
    }

    private void removeOldEntities(long minOfVisibleTime) {
        Iterator<AccEntity> iterator = mEntities.iterator();
        while (iterator.hasNext()) {
            AccEntity entity = iterator.next();
            if (entity.isOlderThan(minOfVisibleTime)) {
                iterator.remove();
            }
        }
    }

    private int getPositionForEntity(AccEntity entity) {
        int index = 0;
        if (mEntities.size() > 0) {
            // The comparator never returns 0, so binarySearch never finds a match and returns
            // -(insertion point)-1, which this line turns back into the insertion point; a value
            // equal to existing ones goes before them.
            index = -Collections.binarySearch(mEntities, entity, new VerticalAccelerationComparator()) - 1;
        }
        return index;
    }

    private void updateAvgVerticalAcceleration(float value) {
        // Example: a mean of 2 with 3 entries now in the list and a new value of 5 gives (5 +
        // 2*2)/3 = 3.
        mAverageVerticalAcceleration = (value + ((mEntities.size() - 1) * mAverageVerticalAcceleration)) / mEntities.size();
    }

    public void computeCurrentTimeRange(float speedKmh) {
        final int W = 10; // time window is shortened by 100ms for every 10km/h above 10km/h
        if (speedKmh > 10) {
            // At 50 km/h the difference is (40*100)/10 = 400, so the window is 1100 ms; from 130
            // km/h upward it stays at 300 ms.
            int diff = (int) ((speedKmh - 10) * TIME_PERIOD_DIFF / W);
            mCurrentTimeRange = Math.max((MAX_TIME_PERIOD - diff), MIN_TIME_PERIOD);
        } else {
            // At 10 km/h or below the window is the full 1500 ms.
            mCurrentTimeRange = Math.max(MAX_TIME_PERIOD, MIN_TIME_PERIOD);
        }
    }

    public List<AccEntity> getEntities() {
        // Returns the live list, sorted by vertical acceleration, so any change a caller makes
        // alters the stack itself.
        return mEntities;
    }

    public float getAverageVerticalAcceleration() {
        return mAverageVerticalAcceleration;
    }

    public float getCurrentAccelerationRange() {
        return mCurrentAccelerationRange;
    }

    public float getLowerStackFence() {
        return mLowerStackFence;
    }

    public float getUpperStackFence() {
        return mUpperStackFence;
    }

    public int getCurrentTimeRange() {
        return mCurrentTimeRange;
    }

    public float getAverageAccelerationRange() {
        return mAverageAccelerationRange;
    }

    private class VerticalAccelerationComparator implements Comparator<AccEntity> {
        @Override
        public int compare(AccEntity accEntity1, AccEntity accEntity2) {
            return (accEntity1.getVerticalAcceleration() < accEntity2.getVerticalAcceleration() ? -1 : 1);
        }
    }
}
