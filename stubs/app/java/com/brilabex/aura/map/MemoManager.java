package com.brilabex.aura.map;

import android.content.Context;

import com.brilabex.aura.data.LongPosition;
import com.brilabex.aura.engine.NativeEngine;
import com.brilabex.aura.helper.EventReceivers.MapEventsReceiver;
import com.brilabex.aura.helper.ObjectHandler;
import com.brilabex.aura.map.data.MemoItem;
import com.brilabex.aura.map.data.MemoItem.EMemoType;
import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.search.model.data.BookmarksListItem;
import com.brilabex.aura.search.model.data.RouteListItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the navigation engine's memo bridge (the native engine is not part of this build):
 * home, work, favorites, travel favorites, saved routes, the parking location and recent places,
 * kept in memory in the engine's order, each with its own id. Changes are told through
 * MapEventsReceiver.
 */
public class MemoManager {

    private static final class Memo {
        final MemoItem item;
        final int category;
        final String itinerarPath;

        Memo(MemoItem item, int category, String itinerarPath) {
            this.item = item;
            this.category = category;
            this.itinerarPath = itinerarPath;
        }
    }

    private static final List<Memo> sMemos = new ArrayList<>();
    private static long sNextId = 1;

    static {
        NativeEngine.registerState(() -> {
            sMemos.clear();
            sNextId = 1;
        });
    }

    private MemoManager() {
    }

    public static synchronized MemoItem nativeGetHome() {
        return firstOfType(EMemoType.memoHome);
    }

    public static synchronized MemoItem nativeGetWork() {
        return firstOfType(EMemoType.memoWork);
    }

    /**
     * Adds a memo of the type (home, work, parking, travel favorite) at the position.
     */
    public static synchronized void nativeAddPlugin(Context context, LongPosition position, String name, EMemoType type) {
        add(context, position, name, type, 0);
    }

    public static synchronized void nativeAddFavorite(Context context, LongPosition position, String name, int categoryId) {
        add(context, position, name, EMemoType.memoFavorites, categoryId);
    }

    /**
     * Puts the place first among the recent places; an older recent at the same position goes.
     */
    public static synchronized void nativeAddRecent(LongPosition position, String name, int category, int selType) {
        NativeEngine.getContext();
        for (Iterator<Memo> it = sMemos.iterator(); it.hasNext(); ) {
            final MemoItem item = it.next().item;
            if (item.getType() == EMemoType.memoRecents && position.equals(item.getLongPosition())) {
                it.remove();
            }
        }
        final MemoItem item = new MemoItem(sNextId++, EMemoType.memoRecents, position, name, name, selType);
        sMemos.add(0, new Memo(item, category, null));
    }

    /**
     * Saves a route whose waypoints are in the itinerary at the path (see RouteManager).
     */
    public static synchronized void nativeAddRoute(String name, String itinerarPath) {
        NativeEngine.getContext();
        final MemoItem item = new MemoItem(sNextId++, EMemoType.memoRoute, null, name, null, 0);
        sMemos.add(new Memo(item, 0, itinerarPath));
    }

    public static synchronized void nativeRemoveAllMemoByType(Context context, EMemoType type) {
        NativeEngine.getContext();
        for (Memo memo : new ArrayList<>(sMemos)) {
            if (memo.item.getType() == type) {
                remove(memo);
            }
        }
        // Each travel sync replaces the travel favorites: their removal is told as a change of the
        // favorites (onAddFavorite, on which the bookmarks list reloads), also when none follow.
        if (type == EMemoType.memoTravelFavorites) {
            MapEventsReceiver.onAddFavorite(null, null);
        }
    }

    /**
     * @return false when there is no memo with the id
     */
    public static synchronized boolean nativeRemoveMemo(long id) {
        final Memo memo = find(id);
        if (memo == null) return false;
        remove(memo);
        return true;
    }

    /**
     * @return false when there is no memo with the id
     */
    public static synchronized boolean nativeRenameMemo(long id, String name) {
        final Memo memo = find(id);
        if (memo == null) return false;
        final MemoItem old = memo.item;
        final MemoItem renamed = new MemoItem(old.getId(), old.getType(), old.getLongPosition(), name, old.getStrOrigText(), old.getSelType());
        sMemos.set(sMemos.indexOf(memo), new Memo(renamed, memo.category, memo.itinerarPath));
        return true;
    }

    /**
     * Moves the memo with fromId to the place of the memo with toId.
     *
     * @return false when either id is unknown
     */
    public static synchronized boolean nativeReorderMemo(long fromId, long toId) {
        final Memo from = find(fromId);
        final Memo to = find(toId);
        if (from == null || to == null) return false;
        final int toIndex = sMemos.indexOf(to);
        sMemos.remove(from);
        sMemos.add(toIndex, from);
        return true;
    }

    /**
     * @return the selection of the memo's position, or null when there is no such memo
     */
    public static synchronized MapSelection nativeGetMapSel(long id) {
        final Memo memo = find(id);
        return memo != null && memo.item.getLongPosition() != null
                ? MapSelection.createSelectionFromPosition(memo.item.getLongPosition()) : null;
    }

    public static synchronized boolean nativeIsItemFavorite(LongPosition position) {
        NativeEngine.getContext();
        if (position == null) return false;
        for (Memo memo : sMemos) {
            if (memo.item.getType() == EMemoType.memoFavorites && position.equals(memo.item.getLongPosition())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The bookmarks list: favorites, travel favorites and saved routes in the engine's order.
     *
     * @param query only the items whose name holds it (any case); null or empty for all
     */
    public static synchronized BookmarksListItem[] nativeGetBookmarks(String query) {
        NativeEngine.getContext();
        final String filter = query == null ? "" : query.toLowerCase(Locale.getDefault());
        final List<BookmarksListItem> items = new ArrayList<>();
        int order = 0;
        for (Memo memo : sMemos) {
            final MemoItem item = memo.item;
            final EMemoType type = item.getType();
            if (type != EMemoType.memoFavorites && type != EMemoType.memoTravelFavorites && type != EMemoType.memoRoute) {
                continue;
            }
            final String name = item.getStrData() == null ? "" : item.getStrData();
            if (!name.toLowerCase(Locale.getDefault()).contains(filter)) {
                continue;
            }
            if (type == EMemoType.memoRoute) {
                items.add(new RouteListItem(name, memo.itinerarPath, item.getId(), type.getValue(), order++));
            } else {
                items.add(new BookmarksListItem(name, item.getStrOrigText(),
                        MapSelection.createSelectionFromPosition(item.getLongPosition()), item.getId(),
                        type.getValue(), type.getValue(), memo.category, order++));
            }
        }
        return items.toArray(new BookmarksListItem[0]);
    }

    /**
     * nativeGetBookmarks answered on the main looper.
     */
    public static void nativeGetBookmarksAsync(String query, ObjectHandler.ResultListener<BookmarksListItem[]> listener) {
        ObjectHandler.post(listener, nativeGetBookmarks(query));
    }

    private static MemoItem firstOfType(EMemoType type) {
        NativeEngine.getContext();
        for (Memo memo : sMemos) {
            if (memo.item.getType() == type) {
                return memo.item;
            }
        }
        return null;
    }

    private static Memo find(long id) {
        NativeEngine.getContext();
        for (Memo memo : sMemos) {
            if (memo.item.getId() == id) {
                return memo;
            }
        }
        return null;
    }

    private static void add(Context context, LongPosition position, String name, EMemoType type, int category) {
        NativeEngine.getContext();
        final String address = PositionInfo.nativeGetPositionString(context, position);
        final MemoItem item = new MemoItem(sNextId++, type, position, name != null ? name : address, address, 0);
        sMemos.add(new Memo(item, category, null));
        switch (type) {
            case memoHome:
                MapEventsReceiver.onAddHome(position, address);
                break;
            case memoWork:
                MapEventsReceiver.onAddWork(position, address);
                break;
            case memoParking:
                MapEventsReceiver.onAddParkingLocation(position, address);
                break;
            default:
                MapEventsReceiver.onAddFavorite(position, address);
                break;
        }
    }

    private static void remove(Memo memo) {
        sMemos.remove(memo);
        switch (memo.item.getType()) {
            case memoHome:
                MapEventsReceiver.onRemoveHome();
                break;
            case memoWork:
                MapEventsReceiver.onRemoveWork();
                break;
            default:
                break;
        }
        MapEventsReceiver.onMemoRemoved((int) memo.item.getId());
    }
}
