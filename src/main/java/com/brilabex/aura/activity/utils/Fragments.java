/*
 * Builds and commits fragment transactions for one container view of an activity, and keeps
 * callbacks for the fragments it creates. getBuilder returns a FragmentBuilder whose setters
 * collect class, tag, arguments, callback and enter transition. replace() then instantiates the
 * fragment, records its callback and commits a replace transaction. The fragment later reads its
 * opener's callback through getCallback. clearBackStack pops entries by tag, so a caller can keep
 * only one copy of a screen on the stack. Every entry point casts the activity to
 * FragmentActivity.
 */
package com.brilabex.aura.activity.utils;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Opens screens (fragments) in one of the activity's layers.
 */
public final class Fragments {

    /**
     * Weak keys let an entry go once its fragment is no longer reachable. A fragment recreated by
     * the system is a new object with no entry, so getCallback returns null for it.
     */
    private static final Map<Fragment, Object> sCallbacks = new WeakHashMap<>();

    private Fragments() {
    }

    public static FragmentBuilder getBuilder(Activity activity, @IdRes int containerId) {
        // A plain Activity that is not a FragmentActivity fails this cast with ClassCastException.
        return new FragmentBuilder((FragmentActivity) activity, containerId);
    }

    /**
     * Pops the back stack down to the entry with the given tag, that entry too when inclusive.
     */
    public static void clearBackStack(Activity activity, String tag, boolean inclusive) {
        final FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        // Popping after the state is saved would throw, so the pop is skipped and the back stack
        // stays as it is.
        if (!manager.isStateSaved()) {
            // Flag 0 stops just above the tagged entry. A tag with no matching entry pops nothing.
            manager.popBackStackImmediate(tag, inclusive ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
        }
    }

    /**
     * The callback the opener handed to {@link FragmentBuilder#setCallback(Object)}, or null.
     */
    public static Object getCallback(Fragment fragment) {
        return sCallbacks.get(fragment);
    }

    public static class FragmentBuilder {
        private final FragmentActivity mActivity;
        private final int mContainerId;
        /**
         * Required: replace() calls getName on it.
         */
        private Class<? extends Fragment> mClass;
        private String mTag;
        private boolean mAddToBackStack;
        private Bundle mData;
        private Object mCallback;
        /**
         * Passed to setEnterTransition as given; null means no enter transition.
         */
        private Object mTransition;

        FragmentBuilder(FragmentActivity activity, int containerId) {
            mActivity = activity;
            mContainerId = containerId;
        }

        public FragmentBuilder forClass(Class<? extends Fragment> fragmentClass) {
            mClass = fragmentClass;
            return this;
        }

        public FragmentBuilder withTag(String tag) {
            mTag = tag;
            return this;
        }

        public FragmentBuilder addToBackStack(boolean addToBackStack) {
            mAddToBackStack = addToBackStack;
            return this;
        }

        public FragmentBuilder setData(Bundle data) {
            mData = data;
            return this;
        }

        public FragmentBuilder setCallback(Object callback) {
            mCallback = callback;
            return this;
        }

        /**
         * The transition the new screen enters with.
         */
        public FragmentBuilder setTransition(Object transition) {
            mTransition = transition;
            return this;
        }

        public Fragment replace() {
            // mData becomes the fragment's arguments bundle and may be null.
            final Fragment fragment = Fragment.instantiate(mActivity, mClass.getName(), mData);
            if (mCallback != null) {
                // Stored before the commit, so the fragment finds its callback from its first
                // lifecycle calls.
                sCallbacks.put(fragment, mCallback);
            }
            fragment.setEnterTransition(mTransition);
            final FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            transaction.replace(mContainerId, fragment, mTag);
            if (mAddToBackStack) {
                // The back stack entry is named with the same tag that clearBackStack matches.
                transaction.addToBackStack(mTag);
            }
            // Allowing state loss lets a late call commit instead of throwing, but such a
            // transaction can be lost on restore. The returned fragment is not yet attached,
            // because the commit runs later.
            transaction.commitAllowingStateLoss();
            return fragment;
        }
    }
}
