package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * Stands in for Google Play services' PeriodicTask (play-services-gcm, not served by a registry):
 * a task for a GcmTaskService, repeated every period seconds within a flex window.
 */
public class PeriodicTask {

    private final String mServiceName;
    private final String mTag;
    private final boolean mUpdateCurrent;
    private final long mPeriod;
    private final long mFlex;
    private final int mRequiredNetwork;
    private final Bundle mExtras;

    private PeriodicTask(Builder builder) {
        mServiceName = builder.mService.getName();
        mTag = builder.mTag;
        mUpdateCurrent = builder.mUpdateCurrent;
        mPeriod = builder.mPeriod;
        mFlex = builder.mFlex;
        mRequiredNetwork = builder.mRequiredNetwork;
        mExtras = builder.mExtras;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getTag() {
        return mTag;
    }

    public boolean isUpdateCurrent() {
        return mUpdateCurrent;
    }

    public long getPeriod() {
        return mPeriod;
    }

    public long getFlex() {
        return mFlex;
    }

    public int getRequiredNetwork() {
        return mRequiredNetwork;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> mService;
        private String mTag;
        private boolean mUpdateCurrent;
        private long mPeriod = -1;
        private long mFlex = -1;
        private int mRequiredNetwork;
        private Bundle mExtras;

        public Builder setService(Class<? extends GcmTaskService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            mUpdateCurrent = updateCurrent;
            return this;
        }

        public Builder setPeriod(long period) {
            mPeriod = period;
            return this;
        }

        public Builder setFlex(long flex) {
            mFlex = flex;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            mRequiredNetwork = requiredNetwork;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mExtras = extras;
            return this;
        }

        /**
         * @throws IllegalArgumentException without a service, a tag or a positive period
         */
        public PeriodicTask build() {
            // The stub checks only that a service, a tag and a positive period are present; the
            // real Builder also rejects a tag longer than 100 characters, which this stub lets
            // through.
            if (mService == null || mTag == null || mPeriod <= 0) {
                throw new IllegalArgumentException("A periodic task needs a service, a tag and a period");
            }
            return new PeriodicTask(this);
        }
    }
}
