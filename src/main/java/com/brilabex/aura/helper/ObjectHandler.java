package com.brilabex.aura.helper;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands results of asynchronous calls back on the main looper.
 */
public final class ObjectHandler {

    public interface ResultListener<T> {
        void onResult(T result);
    }

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private ObjectHandler() {
    }

    /**
     * Posts the result to the listener on the main looper; a null listener is skipped.
     */
    public static <T> void post(final ResultListener<T> listener, final T result) {
        // Checked here so nothing is posted for a missing listener.
        if (listener == null) {
            return;
        }
        // Posted even from the main thread, so onResult always runs after the caller has returned.
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(result);
            }
        });
    }
}
