/*
 * Base list page of the favorites pager, backed by a FavoritesAdapter that loads items and reports
 * loading state back to the fragment. initFragment attaches the adapter and a
 * FavoritesFragmentInterface, and the fragment registers as the adapter's listener in onCreate and
 * again in onViewCreated. Typing in the toolbar search view queries the adapter, and submitting
 * opens the first item. Clicks check the item's position against installed maps before passing it
 * to the interface's finish. Long clicks offer rename, remove and shortcut, and drag-and-drop
 * reorders through the interface and then refreshes. Subclasses supply the toolbar menu, the
 * refresh call and popup tweaks, and may gate loading on a permission through hasPermission.
 */
package com.brilabex.aura.favorites.pager.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.brilabex.aura.activity.NaviNativeActivity;
import com.brilabex.aura.data.LongPosition;
import com.brilabex.aura.favorites.fragment.FavoritesFragmentInterface;
import com.brilabex.aura.favorites.pager.adapter.FavoritesAdapter;
import com.brilabex.aura.fragments.InputDialogFragment;
import com.brilabex.aura.helper.CrashlyticsHelper;
import com.brilabex.aura.helper.interfaces.LoadingStateListener;
import com.brilabex.aura.map.PositionInfo;
import com.brilabex.aura.map.data.MemoItem;
import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.resources.ResourceManager;
import com.brilabex.aura.route.RouteManager;
import com.brilabex.aura.search.model.data.FavoritesItem;
import com.brilabex.aura.search.model.data.ListItem;
import com.brilabex.aura.search.model.data.RouteListItem;
import com.brilabex.aura.utils.GuiUtils;
import com.brilabex.aura.utils.ShortcutDialog;
import com.brilabex.aura.views.SmartProgressBar;
import com.brilabex.aura.views.font_specials.SPopupMenu;
import com.brilabex.aura.views.font_specials.STextView;
import com.brilabex.aura.views.font_specials.SToolbar;
import com.brilabex.aura_voucher.R;

import java.util.ArrayList;
import java.util.List;

abstract public class PagerFavoritesFragment extends ListFragment implements
		AdapterView.OnItemLongClickListener,
		DragSortListView.DropListener,
		LoadingStateListener {

	protected FavoritesFragmentInterface mFragmentInterface;

	protected SearchView mSearchView;
	protected ActionMode mContextActionMode;
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	protected DragSortListView mListView;
	protected STextView mEmptyTextView;
	protected SmartProgressBar mSmartProgressBar;

	protected abstract void requestRefresh();

	/**
	 * Subclasses' factories go through here: onCreate casts the list adapter to FavoritesAdapter
	 * and reads "first_loaded" from the arguments set here.
	 */
	protected static PagerFavoritesFragment initFragment(@NonNull PagerFavoritesFragment fragment,
												@NonNull FavoritesAdapter adapter,
												@NonNull FavoritesFragmentInterface fragmentInterface,
												boolean isFirstLoaded) {
		fragment.setFavoritesFragmentInterface(fragmentInterface);
		fragment.setListAdapter(adapter);
		Bundle args = new Bundle();
		args.putBoolean("first_loaded", isFirstLoaded);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		final FavoritesAdapter adapter = (FavoritesAdapter) getListAdapter();
		adapter.registerFavoritesLoadedListener(this);
		// The flag is removed, so the first-load work runs only once per arguments bundle.
		if (args.getBoolean("first_loaded")) {
			args.remove("first_loaded");
			// The core search is reinitialized only when the subclass reports permission, but the
			// interface is told of the first fragment either way.
			if (hasPermission()) {
				adapter.reinitializeCoreSearch();
			}
			mFragmentInterface.onFirstFragmentCreated(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		CrashlyticsHelper.logDebug(getClass().getName(), "create view " + getClass().getName());
		View view = inflater.inflate(R.layout.favorites_list, container, false);

		mEmptyTextView = view.findViewById(R.id.emptyTextView);
		mSmartProgressBar = view.findViewById(R.id.smartProgressBar);

		mListView = view.findViewById(android.R.id.list);
		mListView.setDropListener(this);
		mListView.setOnItemLongClickListener(this);
		mSwipeRefreshLayout = view.findViewById(R.id.favoritesSwipeRefreshLayout);
		// Pull-to-refresh is turned off for these pages.
		mSwipeRefreshLayout.setEnabled(false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final FavoritesAdapter adapter = (FavoritesAdapter) getListAdapter();
		// A view rebuilt without a new onCreate listens again and loads anew, with the empty query
		// of its new search view.
		if (adapter.registerFavoritesLoadedListener(this)) {
			adapter.query(null);
		}
	}

	@Override
	public void onDestroyView() {
		// Unregistering pairs with the registration in onViewCreated, so a rebuilt view registers
		// and queries again.
		super.onDestroyView();
		CrashlyticsHelper.logDebug(getClass().getName(), "destroy view " + getClass().getName());
		((FavoritesAdapter) getListAdapter()).unregisterFavoritesLoadedListener(this);
		NaviNativeActivity.hideKeyboard(getView());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((FavoritesAdapter) getListAdapter()).destroySearchObjectReference();
	}

	protected void setFavoritesFragmentInterface(FavoritesFragmentInterface fragmentInterface) {
		mFragmentInterface = fragmentInterface;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final FavoritesItem item = (FavoritesItem) l.getItemAtPosition(position);
		// A null row is ignored. hasValidPosition shows the out-of-map dialog itself when it
		// returns false.
		if (item != null && hasValidPosition(item)) {
			mFragmentInterface.finish(item);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
		// Rows carrying a tag get no popup, but the long click is still consumed.
		if (view.getTag() == null) {
			final SPopupMenu popupMenu = new SPopupMenu(view.getContext(), view, 0, 0, R.style.PopupMenu);
			final FavoritesItem selectedItem = (FavoritesItem) mListView.getItemAtPosition(position);
			popupMenu.inflate(R.menu.favorites_context_menu);
			updateItemLongClickPopup(selectedItem, popupMenu);
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					switch (menuItem.getItemId()) {
						case R.id.favorites_context_menu_rename:
							// The position is captured at long-click time. rename and delete
							// re-read the item at that position when the menu item is chosen.
							rename(position);
							break;
						case R.id.favorites_context_menu_remove:
							delete(position);
							break;
						case R.id.favorites_context_menu_shortcut:
							createShortcut(selectedItem);
							break;
						default:
							return false;
					}
					return true;
				}
			});
			popupMenu.show();
			return true;
		}
		return true;
	}

	private void rename(final int position) {
		final FavoritesItem selectedItem = (FavoritesItem) mListView.getItemAtPosition(position);
		InputDialogFragment dialog = InputDialogFragment.newInstance(getActivity(), R.string.anui_favorites_rename,
				selectedItem.getDisplayName().trim(), new InputDialogFragment.DialogFragmentClickListener() {
					@Override
					public void onPositiveButtonClicked(Editable editable) {
						String newValue = editable.toString();
						// Route names keep their current length. For a 6-character name,
						// "Downtown" becomes "Downto" and "Home" becomes "Home" plus two trailing
						// spaces.
						if (selectedItem instanceof RouteListItem) {
							int length = selectedItem.getDisplayName().length();
							if (newValue.length() > length) {
								newValue = newValue.substring(0, length);
							} else {
								newValue = padRight(newValue, length);
							}
						}
						// The rename is stored by memo id through the interface, and the page is
						// then reloaded.
						mFragmentInterface.onRenameItem(selectedItem.getMemoId(), newValue);
						mFragmentInterface.requestRefresh(0);
					}
				});

		dialog.show(getFragmentManager(), "rename_favourite");
	}

	private void createShortcut(FavoritesItem selectedItem) {
		if (selectedItem instanceof RouteListItem) {
			RouteListItem item = (RouteListItem) selectedItem;
			String path = item.getItinerarPath();

			List<LongPosition> positions = new ArrayList<>();
			// The shortcut is built from the itinerary's waypoint positions read from the route
			// file. An empty list is logged and no shortcut is made.
			MapSelection[] mapSelections = RouteManager.nativeReadIntineraryWaypoints(path);
			for (MapSelection mapSelection : mapSelections) {
				positions.add(mapSelection.getPosition());
			}

			if (positions.isEmpty()) {
				CrashlyticsHelper.logError(getClass().getCanonicalName(), "Empty waypoint list for route shortcut creation");
			} else {
				ShortcutDialog.createShortcut(getContext(), selectedItem.getDisplayName(), MemoItem.EMemoType.memoRoute, positions);
			}
		} else {
			// Non-route items make a favorites shortcut from their single position.
			ShortcutDialog.createShortcut(getContext(), selectedItem.getDisplayName(), MemoItem.EMemoType.memoFavorites, selectedItem.getLongPosition());
		}
	}

	private static String padRight(String s, int n) {
		// Left-justifies s in a field of n characters, e.g. n = 6 gives the pattern "%-6s".
		return String.format("%-" + n + "s", s);
	}

	protected boolean delete(int position) {
		final FavoritesItem item = (FavoritesItem) mListView.getItemAtPosition(position);
		// The row leaves the adapter only if the interface confirms the delete. The adapter index
		// drops the header rows: list position 3 with 1 header removes adapter item 2.
		if (item != null && mFragmentInterface.onDeleteItem(item)) {
			((FavoritesAdapter) mListView.getInputAdapter()).deleteAtPosition(position - mListView.getHeaderViewsCount());
			return true;
		}
		return false;
	}

	public void closeContextActionBar() {
		if (mContextActionMode != null) {
			mContextActionMode.finish();
		}
	}

	protected abstract void updateItemLongClickPopup(FavoritesItem listItemForPosition,
													 SPopupMenu menu);

	@Override
	public void drop(int from, int to) {
		// Dropping a row back on its own slot changes nothing, so no reorder or refresh is sent.
		if (from == to) {
			return;
		}
		final FavoritesAdapter adapter = (FavoritesAdapter) mListView.getInputAdapter();
		final FavoritesItem currentItem = adapter.getItem(from);
		final FavoritesItem targetItem = adapter.getItem(to);
		// The reorder is sent as a pair of memo ids, and the refresh reloads the new order.
		mFragmentInterface.onReorderItem(currentItem.getMemoId(), targetItem.getMemoId());
		requestRefresh();
	}

	public void onUpdateToolbar(SToolbar toolbar) {
		// The menu is cleared before inflating, so pages sharing one toolbar do not stack their
		// items.
		toolbar.getMenu().clear();
		toolbar.inflateMenu(getToolbarMenu());

		MenuItem mi = toolbar.getMenu().findItem(R.id.action_search);
		// A search view is wired only when the inflated menu contains the search item.
		if (mi != null) {
			mSearchView = (SearchView) MenuItemCompat.getActionView(mi);
			mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			mSearchView.setOnQueryTextListener(getQueryTextChangeListener());
		}
	}

	protected abstract int getToolbarMenu();

	protected SearchView.OnQueryTextListener getQueryTextChangeListener() {
		return new OnFavoritesQueryTextListener();
	}

	protected class OnFavoritesQueryTextListener implements SearchView.OnQueryTextListener {
		@Override
		public boolean onQueryTextSubmit(String s) {
			ListView listView = getListView();
			// On submit with a non-empty query and at least one item row (header and footer views
			// aside), the first real item is opened as if clicked. Submitting with an empty query
			// does nothing.
			if(listView.getCount() > listView.getHeaderViewsCount() + listView.getFooterViewsCount() && !s.isEmpty()) {
				NaviNativeActivity.hideKeyboard(mSearchView.getWindowToken());

				// Subclasses may shift this, as the contacts page does to skip a row.
				int firstItemPosition = getFirstItemPosition(listView);
				onListItemClick(listView, listView.getChildAt(firstItemPosition), firstItemPosition, 0);
			}
			return true;
		}

		/**
		 * Every text change re-queries the adapter, which reports the results through the loading
		 * listener methods.
		 */
		@Override
		public boolean onQueryTextChange(String s) {
			((FavoritesAdapter) getListAdapter()).query(s);
			return true;
		}
	}

	protected int getFirstItemPosition(ListView listView) {
		return listView.getHeaderViewsCount();
	}

	protected boolean hasValidPosition(ListItem listItem) {
		// -1 means the position is valid, any other value is passed to the out-of-map dialog
		final int validPosResult;
		if (listItem instanceof RouteListItem) {
			RouteListItem routeListItem = (RouteListItem) listItem;
			validPosResult = RouteManager.nativeItinerarHasValidPos(routeListItem.getItinerarPath());
		} else if (!PositionInfo.nativeHasNavSel(listItem.getMapSel().getPosition())) {
			validPosResult = 0;
		} else {
			validPosResult = -1;
		}

		if (validPosResult != -1) {
			// requireActivity throws if the fragment is no longer attached.
			GuiUtils.showCommandCoordinatesOutOfMapDialog(requireActivity(), validPosResult, "favorites");
			return false;
		}
		return true;
	}

	protected boolean hasValidPosition(View view, LongPosition position) {
		// This overload takes a raw position and offers a map-download snackbar instead of the
		// out-of-map dialog.
		if (!PositionInfo.nativeHasNavSel(position)) {
			makeDownloadMapSnack(view);
			return false;
		}
		return true;
	}

	private void makeDownloadMapSnack(View view) {
		// The view is null once the fragment's view is gone, for example when an async result
		// arrives late. Then no snackbar is shown.
		if (view == null) {
			return;
		}
		final Activity activity = getActivity();
		Snackbar.make(view, ResourceManager.getCoreString(activity, R.string.anui_search_fts_snackbar_download_missing_map), Snackbar.LENGTH_LONG)
				.setAction(ResourceManager.getCoreString(activity, R.string.anui_search_fts_snackbar_go_to_maps), v -> GuiUtils.openManageMaps(activity)).show();
	}

	@Override
	public void onLoadingError() {
		// Intentionally left blank
	}

	@Override
	public void onNoItemsLoaded() {
		// Intentionally left blank
	}

	/**
	 * Defaults to true. Subclasses that need a permission before loading override this.
	 */
	public boolean hasPermission() {
		return true;
	}
}
