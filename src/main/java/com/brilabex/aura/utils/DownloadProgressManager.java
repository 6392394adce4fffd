/*
 * Keeps the install progress of map components that screens start in batches, and reports it.
 * Register adds entries and stores the notification and analytics settings, overwriting those of
 * any earlier call. The constructor subscribes to component events and release unsubscribes.
 * Progress events update the matching entry and refresh one ongoing notification showing the
 * average. A finished install removes its entry, and the last one cancels the notification and
 * logs the event. An uninstall removes its entry without logging anything.
 */
package com.brilabex.aura.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.brilabex.aura.analytics.InfinarioAnalyticsLogger;
import com.brilabex.aura.helper.EventReceivers.ComponentEventsReceiver;
import com.brilabex.aura.helper.interfaces.ComponentsListener;
import com.brilabex.aura.store.data.ComponentEntry;
import com.brilabex.aura.store.data.OfflineMapEntry;
import com.brilabex.aura.store.data.StoreEntry;
import com.brilabex.aura_voucher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Follows the map installs the screens start: keeps each installing component's progress (the
 * screens share these entries), shows the average in a notification and, when the last one has
 * finished, logs the download event. An uninstalled (cancelled) component is dropped.
 */
public class DownloadProgressManager implements ComponentsListener {

    /**
     * Every update reuses this channel and id, so the same notification is replaced each time and
     * a single cancel removes it.
     */
    private static final String CHANNEL_ID = "map_download";
    private static final int NOTIFICATION_ID = 8001;

    /**
     * The application context is kept rather than the caller's, because the instance stays
     * registered with the receiver until release.
     */
    private final Context mContext;
    /**
     * Entries still installing, in the order they were added. Its size is the divisor of the
     * average progress, and an empty list means nothing is pending.
     */
    private final List<ComponentEntry> mInstallingItems = new ArrayList<>();
    private boolean mShowNotification;
    private String mEventName;
    private String mSource;
    private String mTitle;
    private String mText;
    /**
     * Reported as the "size" attribute of the event once every item is installed.
     */
    private long mTotalSize;

    /**
     * Events arrive from construction on, so progress for items not yet registered is ignored by
     * findItem.
     */
    public DownloadProgressManager(Context context) {
        mContext = context.getApplicationContext();
        ComponentEventsReceiver.registerEventsListener(this);
    }

    /**
     * Without this call the instance keeps receiving events and its notification may stay shown.
     */
    public void release() {
        ComponentEventsReceiver.unregisterEventsListener(this);
        cancelNotification();
    }

    /**
     * @param eventName analytics event logged when all items are installed, with source and size
     * @param title     notification title, the default one when empty
     * @param text      notification text, none when empty
     */
    public void register(List<ComponentEntry> items, boolean showNotification, String eventName, String source,
                         String title, String text, long totalSize) {
        // contains relies on ComponentEntry equality, so registering the same entry twice does not
        // count it twice in the average.
        for (ComponentEntry item : items) {
            if (!mInstallingItems.contains(item)) {
                mInstallingItems.add(item);
            }
        }
        // These settings apply to all tracked items. For example, if a second batch is registered
        // while the first is running, the second batch's event name and size are logged when both
        // have finished.
        mShowNotification = showNotification;
        mEventName = eventName;
        mSource = source;
        mTitle = title;
        mText = text;
        mTotalSize = totalSize;
        updateNotification();
    }

    public List<ComponentEntry> getInstallingItems() {
        // The list is a copy, so callers cannot add or remove items, but the entries in it are the
        // same objects whose progress is updated here.
        return new ArrayList<>(mInstallingItems);
    }

    /**
     * This is a linear search by id. It returns null for components not tracked, which makes every
     * callback ignore them.
     */
    private ComponentEntry findItem(String componentId) {
        for (ComponentEntry item : mInstallingItems) {
            if (item.getId().equals(componentId)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void onDownloadProgressUpdated(String componentId, Short progress, Long current, Long total) {
        final ComponentEntry item = findItem(componentId);
        if (item != null) {
            // Progress is stored on the shared entry, so screens holding that entry see the new
            // value too.
            item.setProgress(progress);
            updateNotification();
        }
    }

    @Override
    public void onInstallFinished(String componentId) {
        final ComponentEntry item = findItem(componentId);
        if (item == null) {
            return;
        }
        mInstallingItems.remove(item);
        // Other items are still installing, so the average is refreshed without the finished one.
        if (!mInstallingItems.isEmpty()) {
            updateNotification();
            return;
        }
        // The notification is cancelled even when mShowNotification is false; cancelling when none
        // is shown has no effect.
        cancelNotification();
        if (!TextUtils.isEmpty(mEventName)) {
            // These are copied into locals before the provider is created, so it reports the
            // values from this moment even if register changes the fields later.
            final String source = mSource;
            final long size = mTotalSize;
            InfinarioAnalyticsLogger.getInstance(mContext).track(mEventName, new InfinarioAnalyticsLogger.AttributeProvider() {
                @Override
                public void fillAttributes(Map<String, Object> attributes) {
                    attributes.put("source", source);
                    attributes.put("size", size);
                }
            });
        }
    }

    @Override
    public void onUninstallFinished(String componentId) {
        // An uninstall counts as a cancel: the item is dropped and no analytics event is logged.
        final ComponentEntry item = findItem(componentId);
        if (item != null) {
            mInstallingItems.remove(item);
            if (mInstallingItems.isEmpty()) {
                cancelNotification();
            } else {
                updateNotification();
            }
        }
    }

    private void updateNotification() {
        if (!mShowNotification || mInstallingItems.isEmpty()) {
            return;
        }
        // The per-item progress values are summed and then divided with integer division. For
        // example, 40 and 75 give 115 / 2 = 57.
        int progress = 0;
        for (ComponentEntry item : mInstallingItems) {
            progress += item.getProgress();
        }
        final NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        final String title = TextUtils.isEmpty(mTitle) ? mContext.getString(R.string.anui_travel_sync_download_notification) : mTitle;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification needs a channel. Creating it on every update is
            // allowed, and the current title becomes the channel's name.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
        }
        // The notification is ongoing so the user cannot swipe it away while installs run, and it
        // is posted under the same id to replace the previous one.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(TextUtils.isEmpty(mText) ? null : mText)
                .setProgress(100, progress / mInstallingItems.size(), false)
                .setOngoing(true)
                .build());
    }

    private void cancelNotification() {
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /**
     * The remaining listener callbacks are not needed for progress tracking.
     */
    @Override
    public void onListLoaded(ArrayList<StoreEntry> entries, Boolean more) {
        // unused
    }

    @Override
    public void onInstallWaiting(String componentId) {
        // unused
    }

    @Override
    public void onStoreMessage(String message) {
        // unused
    }

    @Override
    public void onConnectionChanged(Boolean connected) {
        // unused
    }

    @Override
    public void onMapAdded(OfflineMapEntry map) {
        // unused
    }
}
