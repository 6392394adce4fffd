/*
 * Holds the bump detector's tuning values as process-wide static fields with plain getters and
 * setters. Each value reads as zero until its setter is called. Setters store what they are given,
 * with no range check, clamping or synchronisation, so any change takes effect for all readers at
 * their next get.
 */
package com.brilabex.aura.bumps;

/**
 * Coefficients of the bump detection algorithm, shared by every detector. BumpsDetector sets them;
 * AccAnalyzer and RoadQualityStack read them.
 */
public class BumpsDetectorConfig {

    /**
     * Static, so one value serves every detector in the process until it is set again.
     */
    private static float sRangeCoefficient;
    private static float sVelocityCoefficient;
    private static float sMinThreshold;
    private static int sBumpCoefficient;
    private static int sTimeRangeCoefficient;
    private static int sMaxBumpsPerMinute;
    private static float sStackAvgPriority;
    private static float sStackNewPriority;

    public static float getRangeCoefficient() {
        return sRangeCoefficient;
    }

    /**
     * Any float is stored as given, including negative values and NaN.
     */
    public static void setRangeCoefficient(float rangeCoefficient) {
        sRangeCoefficient = rangeCoefficient;
    }

    public static float getVelocityCoefficient() {
        return sVelocityCoefficient;
    }

    public static void setVelocityCoefficient(float velocityCoefficient) {
        sVelocityCoefficient = velocityCoefficient;
    }

    public static float getMinThreshold() {
        return sMinThreshold;
    }

    public static void setMinThreshold(float minThreshold) {
        sMinThreshold = minThreshold;
    }

    public static int getBumpCoefficient() {
        return sBumpCoefficient;
    }

    public static void setBumpCoefficient(int bumpCoefficient) {
        sBumpCoefficient = bumpCoefficient;
    }

    public static int getTimeRangeCoefficient() {
        return sTimeRangeCoefficient;
    }

    public static void setTimeRangeCoefficient(int timeRangeCoefficient) {
        sTimeRangeCoefficient = timeRangeCoefficient;
    }

    public static int getMaxBumpsPerMinute() {
        return sMaxBumpsPerMinute;
    }

    public static void setMaxBumpsPerMinute(int maxBumpsPerMinute) {
        sMaxBumpsPerMinute = maxBumpsPerMinute;
    }

    public static float getStackAvgPriority() {
        return sStackAvgPriority;
    }

    public static void setStackAvgPriority(float stackAvgPriority) {
        sStackAvgPriority = stackAvgPriority;
    }

    public static float getStackNewPriority() {
        return sStackNewPriority;
    }

    public static void setStackNewPriority(float stackNewPriority) {
        sStackNewPriority = stackNewPriority;
    }
}
