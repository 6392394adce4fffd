package com.brilabex.aura.engine;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native navigation engine's process (the engine is not part of this build):
 * the application it runs in and the lifetime of its in-memory state. The state of the engine
 * stand-ins lives as long as the application; a new application (a new process, or a new test)
 * starts them from scratch.
 */
public final class NativeEngine {

    private static Application sApplication;
    private static final List<Runnable> sResets = new ArrayList<>();

    private NativeEngine() {
    }

    /**
     * @param reset clears one stand-in's state when a new application starts
     */
    public static synchronized void registerState(Runnable reset) {
        sResets.add(reset);
    }

    /**
     * @return the application the engine runs in; when it is a new one, every stand-in's state
     * is cleared first
     */
    public static synchronized Context getContext() {
        final Application application = currentApplication();
        if (application != sApplication) {
            sApplication = application;
            for (Runnable reset : sResets) {
                reset.run();
            }
        }
        return application;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
