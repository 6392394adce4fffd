/*
 * Hosts the app's screens and routes app-wide events through one activity instance. onCreate
 * stores the instance in a weak static reference and lays out the screen. It also makes the
 * bookmark button call TravelFeatureDiscovery.goToFavorites, creates the download progress manager
 * and, on a fresh start only, handles a shortcut intent. onNewIntent handles later shortcuts the
 * same way. The download progress manager exists from onCreate until onDestroy releases it. Back
 * presses pass through a stack of registered listeners before the default handling, and the static
 * hideKeyboard helpers reach the input method service through the weak instance.
 */
package com.brilabex.aura.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brilabex.aura.data.LongPosition;
import com.brilabex.aura.drive.HomeWorkDriveUtils;
import com.brilabex.aura.featurediscovery.TravelFeatureDiscovery;
import com.brilabex.aura.helper.interfaces.BackPressedListener;
import com.brilabex.aura.map.PositionInfo;
import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.route.data.RouteNavigateData;
import com.brilabex.aura.store.data.ComponentEntry;
import com.brilabex.aura.utils.DownloadProgressManager;
import com.brilabex.aura.utils.ShortcutDialog;
import com.brilabex.aura_voucher.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's single activity: screens are fragments in its base and overlay layers.
 */
public class NaviNativeActivity extends AppCompatActivity {

    /**
     * Weak, so this static field does not keep a destroyed activity alive. It starts empty, so
     * hideKeyboard does nothing before the first onCreate.
     */
    private static WeakReference<NaviNativeActivity> sInstance = new WeakReference<>(null);

    /**
     * Kept in registration order, so the end of the list is the top. registerBackPressedListener
     * refuses duplicates.
     */
    private final List<BackPressedListener> mBackPressedListeners = new ArrayList<>();
    private DownloadProgressManager mDownloadProgressManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new activity replaces the reference, so the static helpers always reach the latest
        // created instance.
        sInstance = new WeakReference<>(this);
        setContentView(R.layout.activity_navi_native);
        findViewById(R.id.action_bookmark).setOnClickListener(v -> new TravelFeatureDiscovery(this).goToFavorites());
        mDownloadProgressManager = new DownloadProgressManager(this);
        // A restored activity skips the launch intent, so recreating it does not compute the
        // shortcut route a second time.
        if (savedInstanceState == null) {
            handleShortcut(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A running activity gets later shortcuts here. The new intent is handled directly, since
        // getIntent() is not updated in this code.
        handleShortcut(intent);
    }

    /**
     * A shortcut (ShortcutDialog) opens the route from the current position through its places;
     * without a position nothing happens.
     */
    private void handleShortcut(Intent intent) {
        // Example: positions {A, B, C} first give the route current→C. The loop then inserts A at
        // 1 and B at 2, which gives current, A, B, C.
        final long[] positions = intent.getLongArrayExtra(ShortcutDialog.EXTRA_POSITIONS);
        if (!ShortcutDialog.ACTION_SHORTCUT.equals(intent.getAction()) || positions == null
                || positions.length == 0 || !PositionInfo.nativeHasLastValidPosition()) {
            return;
        }
        // computeRoute replaces all waypoints with the current position (index 0) and the last
        // entry (index 1).
        HomeWorkDriveUtils.computeRoute(this, MapSelection.createSelectionFromPosition(PositionInfo.nativeGetLastValidPosition()),
                MapSelection.createSelectionFromPosition(new LongPosition(positions[positions.length - 1])), "shortcut");
        // A saved route's earlier places come between the position and its last place.
        for (int i = 0; i < positions.length - 1; i++) {
            // Each insert goes right after the previous one, so the saved order is kept and the
            // destination is pushed to the end.
            RouteNavigateData.getInstance(this).insertNewWaypoint(i + 1,
                    MapSelection.createSelectionFromPosition(new LongPosition(positions[i])), this);
        }
    }

    @Override
    protected void onDestroy() {
        // Released here to match its creation in onCreate.
        mDownloadProgressManager.release();
        super.onDestroy();
    }

    public DownloadProgressManager getDownloadProgressManager() {
        return mDownloadProgressManager;
    }

    /**
     * Follows the installs of the given components (progress notification, analytics event when done).
     */
    public void registerDownloadProgressNotification(List<ComponentEntry> items, boolean showNotification, String eventName,
                                                     String source, String title, String text, long totalSize) {
        mDownloadProgressManager.register(items, showNotification, eventName, source, title, text, totalSize);
    }

    public void registerBackPressedListener(BackPressedListener listener) {
        // A listener registered twice stays at its first place, so registering it again does not
        // move it to the top.
        if (!mBackPressedListeners.contains(listener)) {
            mBackPressedListeners.add(listener);
        }
    }

    public void unregisterBackPressedListener(BackPressedListener listener) {
        // Removing a listener that is not registered does nothing.
        mBackPressedListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        // The listener registered last is the screen on top, so it is asked first.
        for (int i = mBackPressedListeners.size() - 1; i >= 0; i--) {
            // The first listener that returns true consumes the press. If none does, the default
            // back handling runs.
            if (mBackPressedListeners.get(i).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    public static void hideKeyboard(IBinder windowToken) {
        final Activity activity = sInstance.get();
        // Either null ends quietly: no live activity, or a view that is not attached to a window,
        // whose token is null.
        if (activity == null || windowToken == null) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            // A null view is ignored. Otherwise this hands on the view's window token.
            hideKeyboard(view.getWindowToken());
        }
    }
}
