/*
 * Shows the bookmarks page of the favorites pager, which is a list of saved favorites under a
 * header with home and work rows, plus a footer, a floating add button and an empty-state view. A
 * new location can be picked from the add button, from a tap on an unset home/work row or from the
 * row's edit menu. Each of these goes through goToSelectionMap when full-text search is available
 * and through showSetLocationDialog otherwise. The chosen place comes back through
 * onLocationResult, which stores it natively. Some memo events received between onCreate and
 * onDestroy redraw the header rows or reload the list. Swipe-to-refresh starts a travel sync whose
 * completion callback reloads the list and stops the spinner.
 */
package com.brilabex.aura.favorites.pager.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilabex.aura.activity.NaviNativeActivity;
import com.brilabex.aura.activity.utils.Fragments;
import com.brilabex.aura.analytics.InfinarioAnalyticsLogger;
import com.brilabex.aura.data.LongPosition;
import com.brilabex.aura.favorites.fragment.FavoritesFragmentInterface;
import com.brilabex.aura.favorites.fragment.SelectLocationFromMapFragmentNew;
import com.brilabex.aura.favorites.fragment.SelectLocationResultCallbackNew;
import com.brilabex.aura.favorites.fragment.SetLocationDialogFragment;
import com.brilabex.aura.favorites.pager.adapter.BookmarksAdapter;
import com.brilabex.aura.generated.features.BrilabexFeatures;
import com.brilabex.aura.helper.EventReceivers.MapEventsReceiver;
import com.brilabex.aura.helper.BrilabexHelper;
import com.brilabex.aura.helper.UiUtils;
import com.brilabex.aura.helper.interfaces.MemoListener;
import com.brilabex.aura.map.MemoManager;
import com.brilabex.aura.map.data.MemoItem;
import com.brilabex.aura.map.data.MemoItem.EMemoType;
import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.resources.ResourceManager;
import com.brilabex.aura.search.model.data.BookmarksListItem;
import com.brilabex.aura.search.model.data.FavoritesItem;
import com.brilabex.aura.travel.BrilabexTravelDownloader;
import com.brilabex.aura.travel.TravelSyncCallback;
import com.brilabex.aura.utils.ShortcutDialog;
import com.brilabex.aura.views.font_specials.SPopupMenu;
import com.brilabex.aura_voucher.R;
import com.brilabex.widget.TrafficWidgetProvider;
import com.brilabex.widget.WidgetDataProvider;

import java.util.Map;

/**
 * Acts as its own listener for swipe refresh, location-picker results, memo events and travel
 * sync, so each of these callbacks lands on this instance.
 */
public class BookmarksFragment extends PagerFavoritesFragment implements SwipeRefreshLayout.OnRefreshListener, SelectLocationResultCallbackNew, MemoListener, TravelSyncCallback {

    private View mHeaderView;

    private View mHomeItem;
    private View mWorkItem;
    private View mBookmarksEmptyView;
    /**
     * Selection method from the last call of the string-category onLocationResult, passed to the
     * shortcut dialog that onAddHome and onAddWork open; it is null until that overload runs.
     */
    private String mSelectionMethod;

    /**
     * The adapter is built from the interface's context, so the interface must already provide
     * one; initFragment receives the new fragment, its adapter, the interface and the first-load
     * flag, and its result is returned.
     */
    public static PagerFavoritesFragment newInstance(final FavoritesFragmentInterface fragmentInterface, boolean firstLoaded) {
        final BookmarksFragment result = new BookmarksFragment();
        final BookmarksAdapter adapter = new BookmarksAdapter(fragmentInterface.getContext());
        return initFragment(result, adapter, fragmentInterface, firstLoaded);
    }

    @Override
    public void onRefresh() {
        // Starts a travel sync with this fragment as callback; the spinner started by the swipe
        // stays on until onTravelSyncCompleted turns it off.
        BrilabexTravelDownloader.performSync(getContext(), this);
    }

    @Override
    protected void requestRefresh() {
        mFragmentInterface.requestRefresh(0);
    }

    @Override
    protected SearchView.OnQueryTextListener getQueryTextChangeListener() {
        return new OnFavoritesQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ListView list = getListView();
                // Does nothing when the list has no rows or the query is blank; submit returns
                // true on every path, so the event is always reported as handled.
                if (list.getCount() > 0 && !query.isEmpty()) {
                    NaviNativeActivity.hideKeyboard(mSearchView.getWindowToken());
                    // The first favorite that matches is the first enabled row after the header
                    // views (none during a search): section header rows are skipped. Without a
                    // match this stops at the footer row, whose null item onListItemClick skips.
                    int position = list.getHeaderViewsCount();
                    while (position < list.getCount() - 1 && !list.getAdapter().isEnabled(position)) {
                        position++;
                    }
                    onListItemClick(list, list.getChildAt(position), position, 0);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // The home/work header belongs only to the unfiltered list: it is removed as soon
                // as text is typed and added back, non-selectable as in onCreateView, when the
                // query is cleared, so filtered results start at the first row.
                int headersCount = mListView.getHeaderViewsCount();
                boolean isEmpty = TextUtils.isEmpty(newText);

                if (isEmpty) {
                    if (headersCount == 0) {
                        mListView.addHeaderView(mHeaderView, null, false);
                    }
                } else {
                    if (mListView.getHeaderViewsCount() > 0) {
                        mListView.removeHeaderView(mHeaderView);
                    }
                }

                return super.onQueryTextChange(newText);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; between the two, memo events reach the onAdd
        // and onRemove callbacks below.
        MapEventsReceiver.registerMemoListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mSmartProgressBar.setVisibility(View.GONE);
        mListView.setDragEnabled(true);

        // Setup the header view
        mHeaderView = inflater.inflate(R.layout.layout_bookmarks_header, mListView, false);
        // The header is added as non-selectable, so the home/work block is never treated as an
        // enabled list row.
        mListView.addHeaderView(mHeaderView, null, false);

        // Setup the footer view
        View footerView = inflater.inflate(R.layout.layout_bookmarks_footer, mListView, false);
        // The footer is likewise added non-selectable and with no data item.
        mListView.addFooterView(footerView, null, false);

        // setupHeader needs mHeaderView already inflated, since it looks up the home and work rows
        // inside it.
        setupHeader(mHeaderView);

        mListView.setTag(0);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setEnabled(true);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final FloatingActionButton fab = view.findViewById(R.id.fab);
        if (fab != null) {
            // The availability check is asynchronous; its callback opens the map picker when the
            // result is true and the set-location dialog otherwise, both for a new favorite.
            fab.setOnClickListener((View v) -> BrilabexHelper.isFTSAvailableAsync(result -> {
                if (result) {
                    goToSelectionMap(MemoItem.EMemoType.memoFavorites);
                } else {
                    showSetLocationDialog(MemoItem.EMemoType.memoFavorites);
                }
            }));
            fab.show();
        }

        // The bookmarks empty state is inflated against the list for its layout params but added
        // to the root view, which must be a ViewGroup; it starts hidden and onLoadingFinished
        // decides when it shows.
        mBookmarksEmptyView = LayoutInflater.from(getActivity()).inflate(R.layout.bookmarks_empty_state, mListView, false);
        mBookmarksEmptyView.setVisibility(View.GONE);
        ((ViewGroup) view).addView(mBookmarksEmptyView);
    }

    /**
     * Reads home and work from MemoManager and draws each row as set or unset. Both rows share one
     * click listener, but the long-press menu is attached only to rows with a saved place, so an
     * unset row has no edit, remove or shortcut menu.
     */
    private void setupHeader(final View headerView) {
        mHomeItem = headerView.findViewById(R.id.home_item);
        mWorkItem = headerView.findViewById(R.id.work_item);
        final View.OnClickListener homeWorkClickListener = new HomeWorkClickListener(this);

        final View.OnLongClickListener homeWorkOnLongClickListener = (final View view) -> {
            PopupMenu popup = new SPopupMenu(view.getContext(), view, Gravity.NO_GRAVITY, 0, R.style.PopupMenu);
            popup.inflate(R.menu.favorites_home_work_menu);
            popup.setOnMenuItemClickListener((MenuItem item) -> {
                // The long-pressed row's tag must be the name of an EMemoType constant; a null tag
                // leaves the menu item unhandled, and any other name makes valueOf throw
                // IllegalArgumentException.
                if (view.getTag() == null) return false;
                final MemoItem.EMemoType type = MemoItem.EMemoType.valueOf(view.getTag().toString());

                String widgetPrefKey = "";
                switch (item.getItemId()) {
                    case R.id.home_work_edit:
                        BrilabexHelper.isFTSAvailableAsync(result -> {
                            if (result) {
                                goToSelectionMap(type);
                            } else {
                                showSetLocationDialog(type);
                            }
                        });
                        trackOverflow(type, "replace");
                        break;
                    case R.id.home_work_remove:
                        // Removing resets the row to its unset prompt and detaches the long-press
                        // menu, then deletes every native memo of this type and asks the widget
                        // data provider to clear the entry for the matching key.
                        switch (type) {
                            case memoHome:
                                // Each branch passes its own widget preference key to the
                                // "clearItem" call below. The home branch uses the home key.
                                widgetPrefKey = TrafficWidgetProvider.PREFERENCE_HOME_KEY;
                                updateItem(mHomeItem, null, R.string.anui_search_fts_homework_set_home);
                                mHomeItem.setOnLongClickListener(null);
                                break;
                            case memoWork:
                                widgetPrefKey = TrafficWidgetProvider.PREFERENCE_WORK_KEY;
                                updateItem(mWorkItem, null, R.string.anui_search_fts_homework_set_work);
                                mWorkItem.setOnLongClickListener(null);
                                break;
                        }
                        MemoManager.nativeRemoveAllMemoByType(view.getContext(), type);
                        getActivity().getContentResolver().call(WidgetDataProvider.getContentUri(), "clearItem", widgetPrefKey, null);
                        trackOverflow(type, "remove");
                        break;
                    case R.id.home_work_shortcut:
                        MemoItem memoItem;
                        // The saved place is read again so the shortcut gets its current text and
                        // position; types other than home and work leave the menu item unhandled.
                        switch (type) {
                            case memoHome:
                                memoItem = MemoManager.nativeGetHome();
                                break;
                            case memoWork:
                                memoItem = MemoManager.nativeGetWork();
                                break;
                            default:
                                return false;
                        }
                        ShortcutDialog.createShortcut(view.getContext(), memoItem.getStrData(), type, memoItem.getLongPosition());
                        trackOverflow(type, "create shortcut");
                        break;
                    default:
                        return false;
                }
                // Every handled branch reaches this point, and returning true marks the menu item
                // as consumed.
                return true;
            });

            popup.show();
            return true;
        };

        // Initialize values
        final MemoItem home = MemoManager.nativeGetHome();
        // A missing home shows the set-home prompt; a saved one shows the plain home label with
        // its address in the second line.
        final int homeTextRes = home == null ? R.string.anui_search_fts_homework_set_home : R.string.anui_dashboard_home;
        updateItem(mHomeItem, home, homeTextRes);

        final MemoItem work = MemoManager.nativeGetWork();
        final int workTextRes = work == null ? R.string.anui_search_fts_homework_set_work : R.string.anui_dashboard_work;
        updateItem(mWorkItem, work, workTextRes);

        if (home != null) {
            mHomeItem.setOnLongClickListener(homeWorkOnLongClickListener);
        }
        mHomeItem.setOnClickListener(homeWorkClickListener);

        if (work != null) {
            mWorkItem.setOnLongClickListener(homeWorkOnLongClickListener);
        }
        mWorkItem.setOnClickListener(homeWorkClickListener);
    }

    /**
     * Logs an "Edit option" event carrying the action and a home/work type name; any other type
     * returns before anything is tracked.
     */
    private void trackOverflow(final MemoItem.EMemoType type, final String action) {
        final String typeName;

        switch (type) {
            case memoHome:
                typeName = "home";
                break;
            case memoWork:
                typeName = "work";
                break;
            default:
                return;
        }

        final InfinarioAnalyticsLogger infinarioAnalyticsLogger = InfinarioAnalyticsLogger.getInstance(getContext());
        infinarioAnalyticsLogger.track("Edit option", new InfinarioAnalyticsLogger.AttributeProvider() {
            @Override
            public void fillAttributes(Map<String, Object> attributes) {
                attributes.put("action", action);
                attributes.put("type", typeName);
            }
        });
    }

    /**
     * Replaces the content of the overlay layer with the map picker, passing the memo type under
     * "location_type". The transaction goes on the back stack, and this fragment is set as the
     * picker's result callback.
     */
    final void goToSelectionMap(final MemoItem.EMemoType type) {
        final Bundle data = new Bundle();
        data.putParcelable("location_type", type);

        Fragments.getBuilder(getActivity(), R.id.layer_overlay)
                .forClass(SelectLocationFromMapFragmentNew.class)
                .withTag("fragment_select_from_map_tag")
                .addToBackStack(true)
                .setData(data)
                .setCallback(this)
                .replace();
    }

    final void showSetLocationDialog(final MemoItem.EMemoType type) {
        final Activity activity = getActivity();
        // A missing or finishing activity skips the dialog entirely; only home, work and favorites
        // show it, and any other type does nothing.
        if (activity == null || activity.isFinishing()) return;

        switch (type) {
            case memoHome:
            case memoWork:
            case memoFavorites:
                SetLocationDialogFragment
                        .newInstance(type, this)
                        .show(getFragmentManager(), "location_dialog");
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MapEventsReceiver.unregisterMemoListener(this);
    }

    /**
     * Draws one home/work row. A saved item gets a white icon on an azure background, an oxford
     * blue label and its original text in the second line. With no item, the icon stays azure on a
     * wild sand background, the label turns azure and the second line is hidden.
     */
    private void updateItem(View itemView, MemoItem item, @StringRes int resId) {
        TextView text1 = itemView.findViewById(R.id.text1);
        TextView text2 = itemView.findViewById(com.brilabex.traffic.R.id.text2);

        final boolean itemValid = item != null;
        final Resources resources = getResources();
        // Without resources the row is left untouched and none of the text or colors below are
        // set.
        if (resources == null) return;

        text1.setText(ResourceManager.getCoreString(resources, resId));
        text2.setText(itemValid ? item.getStrOrigText() : "");

        @ColorRes int iconTintRes = com.brilabex.traffic.R.color.azure_radiance;
        @ColorRes int iconBgTintRes = com.brilabex.traffic.R.color.azure_radiance;
        @ColorRes int textTintRes = R.color.oxford_blue;

        if (itemValid) {
            iconTintRes = R.color.white;
            iconBgTintRes = com.brilabex.traffic.R.color.azure_radiance;
            textTintRes = R.color.oxford_blue;
        } else {
            iconBgTintRes = R.color.wild_sand;
            textTintRes = com.brilabex.traffic.R.color.azure_radiance;
        }
        Context context = getContext();

        @ColorInt final int iconTintColor = UiUtils.getColor(context, iconTintRes);
        @ColorInt final int iconBgTintColor = UiUtils.getColor(context, iconBgTintRes);
        @ColorInt final int textColor = UiUtils.getColor(context, textTintRes);

        text1.setTextColor(textColor);
        ImageView icon = itemView.findViewById(com.brilabex.traffic.R.id.icon);
        UiUtils.setTint(icon, iconTintColor);
        UiUtils.makeViewVisible(text2, itemValid, true);
        ViewCompat.setBackgroundTintList(icon, ColorStateList.valueOf(iconBgTintColor));
    }

    @Override
    public void onFirstNonEmptyTick() {
    }

    @Override
    public void onAddHome(LongPosition longPosition, String address) {
        // mHomeItem is only set once the header exists, so the event is ignored before then.
        // Otherwise the row is redrawn from the native home, and a shortcut dialog is offered with
        // the method stored by onLocationResult.
        if (null != mHomeItem) {
            updateItem(mHomeItem, MemoManager.nativeGetHome(), R.string.anui_dashboard_home);
            new ShortcutDialog(getContext(), address, MemoItem.EMemoType.memoHome, longPosition, "favorites", mSelectionMethod).show();
        }
    }

    @Override
    public void onAddWork(LongPosition longPosition, String address) {
        // Same as onAddHome, but for the work row and the native work entry.
        if (null != mWorkItem) {
            updateItem(mWorkItem, MemoManager.nativeGetWork(), R.string.anui_dashboard_work);
            new ShortcutDialog(getContext(), address, MemoItem.EMemoType.memoWork, longPosition, "favorites", mSelectionMethod).show();
        }
    }

    @Override
    public void onAddParkingLocation(LongPosition longPosition, String address) {
    }

    @Override
    public void onAddFavorite(LongPosition longPosition, String address) {
        // A new favorite only changes the list, so the whole list is reloaded.
        requestRefresh();
    }

    @Override
    public void onRemoveHome() {
    }

    @Override
    public void onRemoveWork() {
    }

    @Override
    public void onMemoRemoved(Integer i) {
    }

    @Override
    public void onLoadingStarted() {
    }

    @Override
    public void onLoadingFinished(boolean isEmpty) {
        // Loading can finish after the fragment is detached; this check skips both the tracking
        // and the view updates in that case.
        if (!isAdded()) return;

        final InfinarioAnalyticsLogger instance = InfinarioAnalyticsLogger.getInstance(getActivity());
        instance.track("Favorites", new InfinarioAnalyticsLogger.AttributeProvider() {

            @Override
            public void fillAttributes(Map<String, Object> attributes) {
                attributes.put("Screen ID", "Bookmark");
                attributes.put("Bookmarks count", getListAdapter().getCount());
                attributes.put("Home set", MemoManager.nativeGetHome() != null);
                attributes.put("Work set", MemoManager.nativeGetWork() != null);
            }
        });

        // An empty search result shows only the generic empty text, an empty list with no query
        // shows only the bookmarks empty view, and any result hides both. For example, typing a
        // name that matches nothing makes mEmptyTextView visible and hides mBookmarksEmptyView.
        final boolean isSearching = mSearchView != null && !TextUtils.isEmpty(mSearchView.getQuery());
        if (isEmpty) {
            if (isSearching) {
                mEmptyTextView.setVisibility(View.VISIBLE);
                mBookmarksEmptyView.setVisibility(View.GONE);
            } else {
                mEmptyTextView.setVisibility(View.GONE);
                mBookmarksEmptyView.setVisibility(View.VISIBLE);
            }
        } else {
            mEmptyTextView.setVisibility(View.GONE);
            mBookmarksEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Saves a picked place. Home and work hold one value each, so entries of that type are cleared
     * before the new one is added, while favorites are added with the given category id and name.
     * A stored home or work is also added to recents, then the back stack is cleared down to
     * favorites and the interface is told about this fragment again.
     */
    @Override
    public void onLocationResult(MapSelection selection, EMemoType locationType, int categoryId, String categoryName) {
        // Remove old home/work values
        if (locationType == MemoItem.EMemoType.memoHome || locationType == MemoItem.EMemoType.memoWork) {
            MemoManager.nativeRemoveAllMemoByType(getActivity(), locationType);
        }
        // Add the value to native
        switch (locationType) {
            case memoHome:
            case memoWork:
                MemoManager.nativeAddPlugin(getActivity(), selection.getPosition(), categoryName, locationType);
                break;
            case memoFavorites:
                MemoManager.nativeAddFavorite(getActivity(), selection.getPosition(), categoryName, categoryId);
                break;
        }
        // Add home/work to recents
        MemoItem mem = null;
        if (locationType == MemoItem.EMemoType.memoHome) {
            mem = MemoManager.nativeGetHome();
        } else if (locationType == MemoItem.EMemoType.memoWork) {
            mem = MemoManager.nativeGetWork();
        }
        // Other types leave mem null, so only home and work are added to recents.
        if (mem != null) {
            MemoManager.nativeAddRecent(mem.getLongPosition(), mem.getStrData(), 0, mem.getSelType());
        }
        // Return to favorites: the screens above it close, favorites itself stays
        Fragments.clearBackStack(getActivity(), "fragment_favorites_tag", false);
        if (mFragmentInterface != null) {
            mFragmentInterface.onFirstFragmentCreated(this);
        }
    }

    @Override
    public void onLocationResult(MapSelection selection, EMemoType locationType, String locationCategory, String selectionMethod) {
        // This form has no category id, so 0 is passed; the selection method is stored after the
        // save, for the shortcut dialog.
        onLocationResult(selection, locationType, 0, locationCategory);
        mSelectionMethod = selectionMethod;
    }

    @Override
    public void onTravelSyncCompleted(int syncResult) {
        // Completion of the sync started in onRefresh reloads the list and stops the swipe
        // spinner.
        requestRefresh();
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void updateItemLongClickPopup(FavoritesItem item, SPopupMenu popup) {
        // With travel sync on, synced travel favorites lose the remove and rename entries of the
        // long-press menu, while every other item keeps the full menu.
        if (BrilabexFeatures.FEATURE_TRAVEL_SYNC && item instanceof BookmarksListItem && ((BookmarksListItem) item).getMemoType() == EMemoType.memoTravelFavorites) {
            final Menu menu = popup.getMenu();
            menu.removeItem(R.id.favorites_context_menu_remove);
            menu.removeItem(R.id.favorites_context_menu_rename);
        }
    }

    @Override
    protected int getToolbarMenu() {
        return R.menu.favorites_menu;
    }
}
