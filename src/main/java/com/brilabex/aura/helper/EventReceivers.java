/*
 * Passes navigation-engine callbacks on to the app's listeners. The engine calls a static on*
 * method on any thread; that method captures its arguments and posts one Runnable to a shared
 * main-looper Handler, and the Runnable loops over the listener list of that event group. Memo
 * events and map-store events keep separate static lists, so a listener must register with the
 * receiver that emits the events it wants and unregister there to stop them. Because the lists are
 * static, a registered listener stays reachable until it is unregistered.
 */
package com.brilabex.aura.helper;

import android.os.Handler;
import android.os.Looper;

import com.brilabex.aura.data.LongPosition;
import com.brilabex.aura.helper.interfaces.ComponentsListener;
import com.brilabex.aura.helper.interfaces.MemoListener;
import com.brilabex.aura.store.data.OfflineMapEntry;
import com.brilabex.aura.store.data.StoreEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receivers of the navigation engine's events. The engine calls the static on* methods from any
 * thread; each event reaches the registered listeners on the main looper.
 */
public final class EventReceivers {

    /**
     * Built with the main looper given explicitly, so this class can be loaded from any thread;
     * runnables posted from one thread run in the order they were posted.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private EventReceivers() {
    }

    /**
     * Posts even when already on the main thread, so a listener is never called inside the
     * engine's own call; delivery waits for a later pass of the main loop.
     */
    private static void runOnMain(Runnable runnable) {
        sMainHandler.post(runnable);
    }

    /**
     * Memo events: home, work, favorites and parking location added or removed.
     */
    public static final class MapEventsReceiver {

        /**
         * Copy-on-write lets listeners register or unregister while an event loop runs. Each loop
         * walks the snapshot taken when it started, so a listener removed during a loop can still
         * get that one event.
         */
        private static final List<MemoListener> sMemoListeners = new CopyOnWriteArrayList<>();

        private MapEventsReceiver() {
        }

        public static void registerMemoListener(MemoListener listener) {
            // A null listener and one already registered are ignored, so registering twice still
            // gives one call per event.
            if (listener != null && !sMemoListeners.contains(listener)) {
                sMemoListeners.add(listener);
            }
        }

        public static void unregisterMemoListener(MemoListener listener) {
            // Removing a listener that was never registered changes nothing.
            sMemoListeners.remove(listener);
        }

        public static void onAddHome(final LongPosition position, final String address) {
            runOnMain(() -> {
                // The list is read when the Runnable runs on the main thread, not when the engine
                // called, so a listener registered in between also gets the event.
                for (MemoListener listener : sMemoListeners) {
                    listener.onAddHome(position, address);
                }
            });
        }

        public static void onAddWork(final LongPosition position, final String address) {
            runOnMain(() -> {
                for (MemoListener listener : sMemoListeners) {
                    listener.onAddWork(position, address);
                }
            });
        }

        public static void onAddParkingLocation(final LongPosition position, final String address) {
            runOnMain(() -> {
                for (MemoListener listener : sMemoListeners) {
                    listener.onAddParkingLocation(position, address);
                }
            });
        }

        public static void onAddFavorite(final LongPosition position, final String address) {
            runOnMain(() -> {
                for (MemoListener listener : sMemoListeners) {
                    listener.onAddFavorite(position, address);
                }
            });
        }

        public static void onRemoveHome() {
            runOnMain(() -> {
                for (MemoListener listener : sMemoListeners) {
                    listener.onRemoveHome();
                }
            });
        }

        public static void onRemoveWork() {
            runOnMain(() -> {
                for (MemoListener listener : sMemoListeners) {
                    listener.onRemoveWork();
                }
            });
        }

        /**
         * The boxed id is passed on unchanged, null included.
         */
        public static void onMemoRemoved(final Integer memoId) {
            runOnMain(() -> {
                for (MemoListener listener : sMemoListeners) {
                    listener.onMemoRemoved(memoId);
                }
            });
        }
    }

    /**
     * Map store and install events.
     */
    public static final class ComponentEventsReceiver {

        /**
         * Kept apart from the memo list and copy-on-write for the same reason, so a listener can
         * unregister from inside its own callback.
         */
        private static final List<ComponentsListener> sListeners = new CopyOnWriteArrayList<>();

        private ComponentEventsReceiver() {
        }

        public static void registerEventsListener(ComponentsListener listener) {
            if (listener != null && !sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }

        public static void unregisterEventsListener(ComponentsListener listener) {
            sListeners.remove(listener);
        }

        /**
         * The same list object goes to every listener, so if one listener changes it, later
         * listeners see the change.
         */
        public static void onListLoaded(final ArrayList<StoreEntry> entries, final Boolean more) {
            runOnMain(() -> {
                for (ComponentsListener listener : sListeners) {
                    listener.onListLoaded(entries, more);
                }
            });
        }

        public static void onInstallWaiting(final String componentId) {
            runOnMain(() -> {
                for (ComponentsListener listener : sListeners) {
                    listener.onInstallWaiting(componentId);
                }
            });
        }

        /**
         * The boxed values are passed on unchanged; nothing here checks that current is at most
         * total or relates progress to them.
         */
        public static void onDownloadProgressUpdated(final String componentId, final Short progress,
                                                     final Long current, final Long total) {
            runOnMain(() -> {
                for (ComponentsListener listener : sListeners) {
                    listener.onDownloadProgressUpdated(componentId, progress, current, total);
                }
            });
        }

        public static void onInstallFinished(final String componentId) {
            runOnMain(() -> {
                for (ComponentsListener listener : sListeners) {
                    listener.onInstallFinished(componentId);
                }
            });
        }

        public static void onUninstallFinished(final String componentId) {
            runOnMain(() -> {
                for (ComponentsListener listener : sListeners) {
                    listener.onUninstallFinished(componentId);
                }
            });
        }

        public static void onStoreMessage(final String message) {
            runOnMain(() -> {
                for (ComponentsListener listener : sListeners) {
                    listener.onStoreMessage(message);
                }
            });
        }

        public static void onConnectionChanged(final Boolean connected) {
            runOnMain(() -> {
                for (ComponentsListener listener : sListeners) {
                    listener.onConnectionChanged(connected);
                }
            });
        }

        public static void onMapAdded(final OfflineMapEntry map) {
            runOnMain(() -> {
                for (ComponentsListener listener : sListeners) {
                    listener.onMapAdded(map);
                }
            });
        }
    }
}
