package com.brilabex.aura.fragments;

import android.support.v4.app.Fragment;

import com.brilabex.aura.activity.utils.Fragments;

/**
 * Base of the app's fragments.
 */
public abstract class AbstractFragment extends Fragment {

    /**
     * @return true when the fragment handled the back press itself
     */
    public boolean onBackPressed() {
        // The default is false, so the back press is left to others.
        return false;
    }

    /**
     * The callback the opener handed over, when it is of the given type.
     *
     * @param required throw when there is none, instead of returning null
     */
    protected <T> T retrieveCallback(Class<T> callbackClass, boolean required) {
        // A callback of another type counts as none.
        final Object callback = Fragments.getCallback(this);
        if (callbackClass.isInstance(callback)) {
            return callbackClass.cast(callback);
        }
        // With required set, a missing or mismatched callback throws, naming both classes.
        if (required) {
            throw new IllegalStateException(getClass().getSimpleName() + " needs a " + callbackClass.getSimpleName());
        }
        return null;
    }
}
