/*
 * Holds one accelerometer sample together with the speed, position, threshold and road-quality
 * statistics current when it was built, and derives its vertical acceleration and bump flags from
 * them. The nested builder gathers the inputs, and the private constructor computes all derived
 * values at once, so each input must be set before build(). Afterwards only the bump, id, label,
 * outlier and road-quality fields change, as AccAnalyzer moves the entity through its buffer and
 * stack.
 */
package com.brilabex.aura.bumps;

import android.location.Location;

import java.util.List;

public class AccEntity {

    private float mRawX;
    private float mRawY;
    private float mRawZ;

    private float mLinearX;
    private float mLinearY;
    private float mLinearZ;

    private float mGravityX;
    private float mGravityY;
    private float mGravityZ;

    /**
     * The squared share of gravity on each axis, used to weight the linear components.
     */
    private float mPriorityX;
    private float mPriorityY;
    private float mPriorityZ;

    private float mVelocity;
    private float mGpsAccuracy;
    private float mAverageRoadQualityRange;
    private float mRoadQualityRange;
    private double mLatitude;
    private double mLongitude;
    private float mAvgVerticalAcceleration;
    private long mTimestamp;
    private int mRoadQualityStackSize;
    private int mTimeRange;
    private int mBufferSize;
    private float mThreshold;
    private float mVerticalAcceleration;
    private float mDelta;
    private float mMaxDelta;
    /**
     * Fixed at construction, unlike mBump, which setBump can change later.
     */
    private boolean mOverThreshold;
    private boolean mBump;
    private boolean mAutoBumpMax;
    private boolean mLabeled;
    private boolean mOutlier;
    private int mID;

    private AccEntity(AccEntityBuilder accEntityBuilder) {
        // Both arrays need at least three elements; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        mRawX = accEntityBuilder.mRawData[0];
        mRawY = accEntityBuilder.mRawData[1];
        mRawZ = accEntityBuilder.mRawData[2];
        mGravityX = accEntityBuilder.mGravityData[0];
        mGravityY = accEntityBuilder.mGravityData[1];
        mGravityZ = accEntityBuilder.mGravityData[2];
        // Linear acceleration is the raw reading minus gravity on each axis.
        mLinearX = mRawX - mGravityX;
        mLinearY = mRawY - mGravityY;
        mLinearZ = mRawZ - mGravityZ;

        float totalGravityAcceleration = computeTotalGravityAcceleration(mGravityX, mGravityY, mGravityZ);

        // The weights sum to 1 whenever gravity is nonzero: gravity (0, 6, 8) has a total of 10
        // and gives weights 0, 0.36 and 0.64.
        mPriorityX = getPriorityFromGravity(mGravityX, totalGravityAcceleration);
        mPriorityY = getPriorityFromGravity(mGravityY, totalGravityAcceleration);
        mPriorityZ = getPriorityFromGravity(mGravityZ, totalGravityAcceleration);

        this.mVelocity = accEntityBuilder.mVelocity;
        this.mGpsAccuracy = accEntityBuilder.mGpsAccuracy;
        this.mLatitude = accEntityBuilder.mLatitude;
        this.mLongitude = accEntityBuilder.mLongitude;
        this.mTimestamp = accEntityBuilder.mTimestamp;
        this.mAvgVerticalAcceleration = accEntityBuilder.mAverageVerticalAcceleration;
        this.mAverageRoadQualityRange = accEntityBuilder.mAverageAccelerationRange;
        this.mRoadQualityRange = accEntityBuilder.mCurrentAccelerationRange;
        this.mTimeRange = accEntityBuilder.mTimeRange;
        this.mRoadQualityStackSize = accEntityBuilder.mRQStackSize;
        this.mBufferSize = accEntityBuilder.mBufferSize;
        this.mThreshold = accEntityBuilder.mThreshold;

        // With those weights and linear (1, 2, 3), vertical acceleration is 0.72 + 1.92 = 2.64, so
        // the axis closest to gravity dominates.
        mVerticalAcceleration = mLinearX * mPriorityX + mLinearY * mPriorityY + mLinearZ * mPriorityZ;
        // Delta is the distance from the stack's average vertical acceleration, which is 0 when no
        // stack was given.
        mDelta = Math.abs(mAvgVerticalAcceleration - mVerticalAcceleration);

        // A sample counts as over threshold only if its delta strictly exceeds the threshold and
        // velocity is above 10, the same speed bound AccAnalyzer uses.
        mOverThreshold = mDelta > mThreshold && (mVelocity > 10.0f);
        mBump = mOverThreshold;

        // Distance to the farther of the two stack values the builder read from the first and last
        // entries. With an empty or absent stack both values are 0, so this is the absolute
        // vertical acceleration.
        mMaxDelta = getMaxDelta(accEntityBuilder.mMinRQStackVerticalAcceleration, accEntityBuilder.mMaxRQStackVerticalAcceleration, mVerticalAcceleration);

        mAutoBumpMax = mMaxDelta > mThreshold && (mVelocity > 10.0f);
        mOutlier = false;
        // Stays -1 until AccAnalyzer assigns a bump id.
        mID = -1;
    }

    private static float getMaxDelta(float minRQStackElement, float maxRQStackElement, final float verticalAcceleration) {
        return Math.max(Math.abs(minRQStackElement - verticalAcceleration), Math.abs(maxRQStackElement - verticalAcceleration));
    }

    private static float computeTotalGravityAcceleration(float gravityX, float gravityY, float gravityZ) {
        return (float) Math.sqrt(gravityX * gravityX + gravityY * gravityY + gravityZ * gravityZ);

    }

    /**
     * Fields default to zero, so unset raw and gravity data give zero vectors, and then every
     * priority is 0 through the zero guard.
     */
    public static class AccEntityBuilder {
        float[] mRawData;
        float[] mGravityData;
        float mVelocity;
        float mGpsAccuracy;
        double mLatitude;
        double mLongitude;
        long mTimestamp;
        float mAverageVerticalAcceleration;
        float mCurrentAccelerationRange;
        float mAverageAccelerationRange;
        int mTimeRange;
        int mRQStackSize;
        float mMinRQStackVerticalAcceleration;
        float mMaxRQStackVerticalAcceleration;
        int mBufferSize;
        float mThreshold;

        public AccEntityBuilder() {
            mRawData = new float[]{0.0f, 0.0f, 0.0f};
            mGravityData = new float[]{0.0f, 0.0f, 0.0f};
            mVelocity = 0.0f;
            mGpsAccuracy = 0.0f;
            mAverageVerticalAcceleration = 0.0f;
            mCurrentAccelerationRange = 0.0f;
            mAverageAccelerationRange = 0.0f;
            mTimeRange = 0;
            mRQStackSize = 0;
            mMinRQStackVerticalAcceleration = 0.0f;
            mMaxRQStackVerticalAcceleration = 0.0f;
            mBufferSize = 0;
            mThreshold = 0.0f;
        }

        public AccEntityBuilder rawData(float[] rawData) {
            mRawData = rawData;
            return this;
        }

        public AccEntityBuilder gravityData(float[] gravityData) {
            mGravityData = gravityData;
            return this;
        }

        /**
         * Reads the location's accuracy and coordinates directly, so getLastKnownLocation() must
         * not return null here.
         */
        public AccEntityBuilder locator(BumpsLocator bumpsLocator) {
            final Location location = bumpsLocator.getLastKnownLocation();
            mVelocity = bumpsLocator.getLastKnownVelocity();
            mGpsAccuracy = location.getAccuracy();
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
            return this;
        }

        public AccEntityBuilder timestamp(long timestamp) {
            mTimestamp = timestamp;
            return this;
        }

        /**
         * A null stack leaves every statistic at zero; an empty stack sets them but leaves the two
         * end values at zero.
         */
        public AccEntityBuilder rqStack(RoadQualityStack rqStack) {
            if (rqStack != null) {
                List<AccEntity> stack = rqStack.getEntities();
                mAverageVerticalAcceleration = rqStack.getAverageVerticalAcceleration();
                mAverageAccelerationRange = rqStack.getAverageAccelerationRange();
                mCurrentAccelerationRange = rqStack.getCurrentAccelerationRange();
                mRQStackSize = stack.size();
                mTimeRange = rqStack.getCurrentTimeRange();
                // The first and last stack entries supply the min and max vertical acceleration,
                // so the stack's order decides these two values.
                if (mRQStackSize > 0) {
                    mMinRQStackVerticalAcceleration = stack.get(0).getVerticalAcceleration();
                    mMaxRQStackVerticalAcceleration = stack.get(mRQStackSize - 1).getVerticalAcceleration();
                }
            }
            return this;
        }

        public AccEntityBuilder threshold(float threshold) {
            mThreshold = threshold;
            return this;
        }

        public AccEntityBuilder bufferSize(int bufferSize) {
            mBufferSize = bufferSize;
            return this;
        }

        /**
         * Each call builds a new entity from the current field values. The raw and gravity arrays
         * are read element by element only here, so later changes to them don't reach the entity.
         */
        public AccEntity build() {
            return new AccEntity(this);
        }
    }

    /**
     * Returns 0 for a zero total, which avoids NaN weights from 0/0.
     */
    private static float getPriorityFromGravity(float gravity, float totalGravityAcceleration) {
        if (totalGravityAcceleration == 0.0f) {
            return 0.0f;
        }
        return (gravity * gravity) / (totalGravityAcceleration * totalGravityAcceleration);
    }

    private static boolean isBetween(float value, float min, float max) {
        return value >= min && value <= max;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public float getVerticalAcceleration() {
        return mVerticalAcceleration;
    }

    public float getVelocity() {
        return mVelocity;
    }

    public boolean isBump() {
        return mBump;
    }

    public float getThreshold() {
        return mThreshold;
    }

    public float getRoadQualityRange() {
        return mRoadQualityRange;
    }

    public void setRoadQualityRange(float roadQualityRange) {
        mRoadQualityRange = roadQualityRange;
    }

    public float getAvgVerticalAcceleration() {
        return mAvgVerticalAcceleration;
    }

    public boolean isOutlier() {
        return mOutlier;
    }

    public float getMaxDelta() {
        return mMaxDelta;
    }

    /**
     * Called with true when AccAnalyzer pulls an entity into a bump; this changes mBump but not
     * mOverThreshold.
     */
    public void setBump(boolean bump) {
        mBump = bump;
    }

    /**
     * An outlier lies outside the inclusive range from min to max, so a value equal to a fence is
     * kept.
     */
    public void setOutlier(float min, float max) {
        mOutlier = !isBetween(mVerticalAcceleration, min, max);
    }

    public float getRawX() {
        return mRawX;
    }

    public float getRawY() {
        return mRawY;
    }

    public float getRawZ() {
        return mRawZ;
    }

    public int getId() {
        return mID;
    }

    public void setId(int ID) {
        mID = ID;
    }

    public void setLabeled(boolean labeled) {
        mLabeled = labeled;
    }

    public void setAverageRoadQualityRange(float averageRoadQualityRange) {
        mAverageRoadQualityRange = averageRoadQualityRange;
    }

    public float getAverageRoadQualityRange() {
        return mAverageRoadQualityRange;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setAvgVerticalAcceleration(float avgVerticalAcceleration) {
        mAvgVerticalAcceleration = avgVerticalAcceleration;
    }

    public float getGpsAccuracy() {
        return mGpsAccuracy;
    }

    public int getRoadQualityStackSize() {
        return mRoadQualityStackSize;
    }

    public float getGravityX() {
        return mGravityX;
    }

    public float getGravityY() {
        return mGravityY;
    }

    public float getGravityZ() {
        return mGravityZ;
    }

    public boolean isOverThreshold() {
        return mOverThreshold;
    }

    /**
     * Inclusive, so a timestamp equal to the argument counts as newer; isOlderThan is strict,
     * which makes the two exact complements.
     */
    public boolean isNewerThan(long timestamp) {
        return mTimestamp >= timestamp;
    }

    public boolean isOlderThan(long timestamp) {
        return getTimestamp() < timestamp;
    }

}
