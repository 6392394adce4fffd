/*
 * Shows the device's contacts as one page of the favorites pager, gated on the READ_CONTACTS
 * runtime permission. The permission is checked in onCreate and requested whenever the page is
 * created or shown without it. A grant, from the system dialog or from the settings screen
 * (rechecked in onResume), refreshes the page and hides the permission-denied view. Tapping a
 * contact resolves its map selection on a background task and finishes with it only if that
 * position is covered by a map. Contacts with several addresses first go through an address
 * picker. The toolbar menu re-sorts the adapter by full name or by last name.
 */
package com.brilabex.aura.favorites.pager.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brilabex.aura.analytics.InfinarioAnalyticsLogger;
import com.brilabex.aura.favorites.fragment.FavoritesFragmentInterface;
import com.brilabex.aura.favorites.pager.adapter.ContactsAdapter;
import com.brilabex.aura.helper.AsyncTaskHelper;
import com.brilabex.aura.helper.CustomDialogFragment;
import com.brilabex.aura.helper.UiUtils;
import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.resources.ResourceManager;
import com.brilabex.aura.search.model.data.ContactListItem;
import com.brilabex.aura.search.model.data.FavoritesItem;
import com.brilabex.aura.utils.PermissionUtils;
import com.brilabex.aura.views.SmartProgressBar;
import com.brilabex.aura.views.font_specials.SPopupMenu;
import com.brilabex.aura.views.font_specials.STextView;
import com.brilabex.aura.views.font_specials.SToolbar;
import com.brilabex.aura_voucher.R;

import java.util.Map;

public class ContactsFragment extends PagerFavoritesFragment {

	private Toolbar.OnMenuItemClickListener mMenuItemClickListener;
	private ListView mContactsList;
	private View mPermissionDeniedView;
	/**
	 * Starts true, so a setUserVisibleHint call that arrives before onCreate's check does not fire
	 * a request.
	 */
	private boolean mHasPermission = true;
	/**
	 * Set only when the settings screen is opened, so that the next onResume rechecks the
	 * permission once.
	 */
	private boolean mPermissionProcessStarted = false;
	/**
	 * True after a denial when the system no longer offers a rationale. The denied-view button
	 * then opens the settings screen instead of asking again.
	 */
	private boolean mIsNeverAskAgain = false;

	public static PagerFavoritesFragment newInstance(FavoritesFragmentInterface fragmentInterface, boolean firstLoaded) {
		final ContactsFragment fragment = new ContactsFragment();
		return initFragment(fragment, new ContactsAdapter(fragmentInterface.getContext()), fragmentInterface, firstLoaded);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate because the base onCreate calls hasPermission() to decide
		// whether to reinitialize the core search.
		checkContactsPermission();
		if (getUserVisibleHint() && !hasPermission()) {
			requestContactsPermission();
		}
		super.onCreate(savedInstanceState);
	}

	private boolean checkContactsPermission() {
		mHasPermission = PermissionUtils.checkPermission(getContext(), Manifest.permission.READ_CONTACTS);
		return mHasPermission;
	}

	private void requestContactsPermission() {
		// Request code 42 must match the check in onRequestPermissionsResult.
		requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 42);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && !hasPermission()) {
			requestContactsPermission();
		}
	}

	@Override
	protected void requestRefresh() {
		mFragmentInterface.requestRefresh(2);
	}

	@Override
	public void onUpdateToolbar(SToolbar toolbar) {
		super.onUpdateToolbar(toolbar);

		// The listener is built and attached only on the first call. Later calls re-inflate the
		// menu through super but leave the toolbar's existing listener in place.
		if(mMenuItemClickListener == null) {
			mMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					int itemId = menuItem.getItemId();

					if (itemId == R.id.action_sort_fullname) {
						setSort(true);
					} else if (itemId == R.id.action_sort_lastname) {
						setSort(false);
					}
					// Returns true for every item id, including ids that neither branch handles.
					return true;
				}
			};
			toolbar.setOnMenuItemClickListener(mMenuItemClickListener);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favorities_list_contacts, container, false);

		mContactsList = view.findViewById(android.R.id.list);
		mEmptyTextView = view.findViewById(R.id.emptyTextView);
		mSmartProgressBar = view.findViewById(R.id.smartProgressBar);

		mSmartProgressBar.setEmptyTextAndImageRes(R.string.anui_smartprogressbar_emptyContMessage, R.drawable.ic_sad_pin);
		mContactsList.setFastScrollEnabled(true);
		mContactsList.setFastScrollAlwaysVisible(true);
		mContactsList.setTag(2);
		mPermissionDeniedView = view.findViewById(R.id.permissionDeniedLayout);
		// After "never ask again" the system dialog would not appear, so the button opens the
		// settings screen and flags onResume to recheck. Otherwise it requests the permission
		// again.
		mPermissionDeniedView.findViewById(R.id.permissionDeniedButton)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mIsNeverAskAgain) {
							mPermissionProcessStarted = true;
							PermissionUtils.openPermissionScreen(getContext(), true, ResourceManager.getCoreString(
									getContext(), R.string.anui_permissions_contacts_toast_text));
						} else {
							requestContactsPermission();
						}
					}
				});

		return view;
	}

	@Override
	public void onListItemClick(final ListView l, View v, int position, long id) {
		final ContactListItem item = (ContactListItem) l.getItemAtPosition(position);
		// A single address is resolved directly. Otherwise the user first picks an address, and
		// the picker calls ensurePositionAndFinish itself.
		if (item.hasOnlyOneAddress()) {
			ensurePositionAndFinish(item);
		} else {
			showPickerDialog(item);
		}
	}

	private void ensurePositionAndFinish(final ContactListItem item) {
		Activity activity = getActivity();
		// The progress dialog needs a live activity, so a detached or finishing fragment does
		// nothing.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		AsyncTaskHelper.execute(new AsyncTask<Void, Void, MapSelection>() {
			ProgressDialog d;
			protected void onPreExecute() {
				d = new ProgressDialog(getActivity());
				d.setCancelable(false);
				d.setIndeterminate(true);
				d.setMessage(ResourceManager.getCoreString(getActivity(), R.string.anui_search_searching));
				d.show();
			}

			@Override
			protected MapSelection doInBackground(Void... voids) {
				// getMapSel runs on the background thread while the non-cancelable dialog blocks
				// input.
				return item.getMapSel();
			}

			@Override
			protected void onPostExecute(MapSelection mapSelection) {
				d.dismiss();
				// Uses the view-based check, which shows the download-map snackbar rather than the
				// out-of-map dialog used by the base click handler.
				if (hasValidPosition(getView(), mapSelection.getPosition())) {
					mFragmentInterface.finish(item);
				}
			}
		});
	}

	private void setSort(boolean byFirstname) {
		// The preference is saved first, then the headers are rebuilt and the rows re-sorted with
		// the matching comparator.
		ContactsAdapter adapter = (ContactsAdapter) getListAdapter();
		adapter.saveSortPreference(byFirstname);
		adapter.recreateHeaders();
		adapter.sort(ContactListItem.getComparator(byFirstname));
	}

	private void showPickerDialog(final ContactListItem item) {
		new CustomDialogFragment.Builder(getActivity())
				.title(R.string.anui_favorites_selectContact)
				.simpleListAdapter(item.getAddressDescriptions(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into getAddressDescriptions. It selects the address
						// that getMapSel resolves afterwards.
						item.setRequestedAddress(which);
						ensurePositionAndFinish(item);
					}
				}).build().showAllowingStateLoss("dialog_address_picker");
	}

	@Override
	public void onLoadingStarted() {
		mSmartProgressBar.start();
	}

	@Override
	public void onFirstNonEmptyTick() {
		mSmartProgressBar.stopAndCrossfadeWith(mContactsList);
	}

	@Override
	public void onLoadingFinished(boolean empty) {
		final Activity activity = getActivity();
		InfinarioAnalyticsLogger.getInstance(activity).track("Favorites", new InfinarioAnalyticsLogger.AttributeProvider() {
			@Override
			public void fillAttributes(Map<String, Object> attributeMap) {
				attributeMap.put("Screen ID", "Contacts");
			}
		});

		// With an empty result and a non-empty search query, the plain empty text is shown. With
		// no query, the progress bar shows its empty state, using the message and image set in
		// onCreateView.
		boolean hasQuery = ((mSearchView != null) && (!TextUtils.isEmpty(mSearchView.getQuery())));
		if(empty) {
			if (hasQuery) {
				mEmptyTextView.setVisibility(View.VISIBLE);
				mSmartProgressBar.setVisibility(View.GONE);
			}
			else {
				mEmptyTextView.setVisibility(View.GONE);
				mSmartProgressBar.setVisibility(View.VISIBLE);
				mSmartProgressBar.showEmpty();
			}
		}
		else {
			mEmptyTextView.setVisibility(View.GONE);
			mSmartProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected void updateItemLongClickPopup(FavoritesItem listItemForPosition, SPopupMenu menu) {
	}

	@Override
	protected int getFirstItemPosition(ListView listView) {
		// Moves one row past the base position when that row is among the laid-out children. For
		// example, with 1 header view the default is 1: with 3 children this returns 2, with 2
		// children it returns 1.
		int defaultPosition = super.getFirstItemPosition(listView);
		final int childCount = listView.getChildCount();
		int firstNonHeaderPosition = defaultPosition + 1;
		return (childCount > firstNonHeaderPosition) ? firstNonHeaderPosition : defaultPosition;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared after one check whether or not the permission was granted.
		if (mPermissionProcessStarted) {
			if (checkContactsPermission()) {
				onPermissionRequestSuccessful();
			}
			mPermissionProcessStarted = false;
		}
	}

	private void onPermissionRequestSuccessful() {
		mHasPermission = true;
		requestRefresh();
		// Hides the permission-denied view once access exists.
		UiUtils.makeViewVisible(mPermissionDeniedView, false, true);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 42) {
			// An empty grantResults array, as after an interrupted request, is handled as a
			// denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onPermissionRequestSuccessful();
			} else {
				// After a denial, a false rationale answer means the system will not show the
				// dialog again.
				mIsNeverAskAgain = !shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
				// Null before onCreateView, because the request can come from onCreate or
				// setUserVisibleHint.
				if (mPermissionDeniedView != null) {
					mSmartProgressBar.stopAndCrossfadeWith(mPermissionDeniedView);
					mSmartProgressBar.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public boolean hasPermission() {
		return mHasPermission;
	}

	@Override
	protected int getToolbarMenu() {
		return R.menu.favorites_contacts_menu;
	}
}
