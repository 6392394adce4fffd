package com.brilabex.aura.network;

import android.os.Handler;
import android.os.Looper;

import com.brilabex.aura.engine.MapsCatalogue;
import com.brilabex.aura.engine.NativeEngine;
import com.brilabex.aura.helper.EventReceivers.ComponentEventsReceiver;
import com.brilabex.aura.helper.ObjectHandler;
import com.brilabex.aura.store.data.ComponentEntry;
import com.brilabex.aura.store.data.OfflineMapEntry;
import com.brilabex.aura.store.data.StoreEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the navigation engine's map store bridge (the native engine and its store server
 * are not part of this build). The store is the maps catalogue: one component per country, its id
 * and region the country's ISO code. An install "downloads" in steps on the main looper, telling
 * waiting, progress, finish and the added map through ComponentEventsReceiver; an uninstall also
 * cancels a running install.
 */
public class ComponentManager {

    private static final long STEP_DELAY_MS = 250;
    private static final int STEP_PERCENT = 25;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, Runnable> sInstalls = new HashMap<>();
    private static int sRequest;

    static {
        NativeEngine.registerState(() -> {
            for (Runnable install : sInstalls.values()) {
                sHandler.removeCallbacks(install);
            }
            sInstalls.clear();
            sRequest++;
        });
    }

    private ComponentManager() {
    }

    /**
     * @return the ISO codes of the installed maps
     */
    public static synchronized Set<String> getInstalledIsoCodes() {
        final Set<String> codes = new HashSet<>();
        for (MapsCatalogue.Country country : MapsCatalogue.getCountries()) {
            if (country.installed) {
                codes.add(country.iso);
            }
        }
        return codes;
    }

    public static synchronized int nativeGetInstalledMapCount() {
        return getInstalledIsoCodes().size();
    }

    public static void nativeGetInstalledMapCountAsync(ObjectHandler.ResultListener<Integer> listener) {
        ObjectHandler.post(listener, nativeGetInstalledMapCount());
    }

    /**
     * Asks the store for the maps of the countries that are not installed yet; the list comes
     * through onListLoaded unless nativeCancelRequest is called first.
     *
     * @return false when there is no connection to ask over
     */
    public static synchronized boolean nativeRequestListByIsoCodes(List<String> isoCodes) {
        if (!ConnectionManager.nativeIsConnected()) {
            return false;
        }
        final int request = ++sRequest;
        final ArrayList<StoreEntry> entries = new ArrayList<>();
        final List<MapsCatalogue.Country> countries = MapsCatalogue.getCountries();
        for (int index = 0; index < countries.size(); index++) {
            final MapsCatalogue.Country country = countries.get(index);
            if (!country.installed && containsIgnoreCase(isoCodes, country.iso)) {
                entries.add(new ComponentEntry(country.iso, country.name, index, -1, country.iso, country.size));
            }
        }
        sHandler.post(() -> {
            synchronized (ComponentManager.class) {
                if (request == sRequest) {
                    ComponentEventsReceiver.onListLoaded(entries, false);
                }
            }
        });
        return true;
    }

    public static synchronized void nativeCancelRequest() {
        sRequest++;
    }

    public static synchronized void nativeInstall(final String id, int index, int parentIndex) {
        final MapsCatalogue.Country country = MapsCatalogue.find(id);
        if (country == null || country.installed || sInstalls.containsKey(country.iso)) {
            return;
        }
        ComponentEventsReceiver.onInstallWaiting(id);
        final Runnable step = new Runnable() {
            private int mProgress;

            @Override
            public void run() {
                synchronized (ComponentManager.class) {
                    if (sInstalls.get(country.iso) != this) return;
                    mProgress += STEP_PERCENT;
                    ComponentEventsReceiver.onDownloadProgressUpdated(id, (short) mProgress,
                            country.size * mProgress / 100, country.size);
                    if (mProgress < 100) {
                        sHandler.postDelayed(this, STEP_DELAY_MS);
                        return;
                    }
                    sInstalls.remove(country.iso);
                    country.installed = true;
                    ComponentEventsReceiver.onInstallFinished(id);
                    ComponentEventsReceiver.onMapAdded(new OfflineMapEntry(country.iso, country.name, country.size));
                }
            }
        };
        sInstalls.put(country.iso, step);
        sHandler.postDelayed(step, STEP_DELAY_MS);
    }

    /**
     * Removes an installed map or stops its running install.
     */
    public static synchronized void nativeUninstall(String id, int index, int parentIndex) {
        final MapsCatalogue.Country country = MapsCatalogue.find(id);
        if (country == null) {
            return;
        }
        final Runnable install = sInstalls.remove(country.iso);
        if (install != null) {
            sHandler.removeCallbacks(install);
        } else if (!country.installed) {
            return;
        }
        country.installed = false;
        ComponentEventsReceiver.onUninstallFinished(id);
    }

    private static boolean containsIgnoreCase(List<String> codes, String code) {
        if (codes == null) return false;
        for (String candidate : codes) {
            if (code.equalsIgnoreCase(candidate)) {
                return true;
            }
        }
        return false;
    }
}
