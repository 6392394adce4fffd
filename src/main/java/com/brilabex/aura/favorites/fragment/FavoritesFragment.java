/*
 * Shows three pages in a ViewPager under a TabLayout and answers the requests those pages make
 * through FavoritesFragmentInterface. onViewCreated reads the arguments and tracks an analytics
 * event. It then builds an adapter that creates pages on demand and records each instantiated page
 * in mPages by position. Page changes update the toolbar menu from the shown page and log the
 * trips page state. Rename, delete and reorder go to MemoManager's native calls, and refresh
 * reloads a page's adapter. finish closes the screen and hands the item to the opener's callback.
 */
package com.brilabex.aura.favorites.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilabex.aura.analytics.InfinarioAnalyticsLogger;
import com.brilabex.aura.favorites.pager.adapter.FavoritesAdapter;
import com.brilabex.aura.favorites.pager.fragment.BookmarksFragment;
import com.brilabex.aura.favorites.pager.fragment.ContactsFragment;
import com.brilabex.aura.favorites.pager.fragment.PagerFavoritesFragment;
import com.brilabex.aura.favorites.pager.fragment.TripsFragment;
import com.brilabex.aura.fragments.AbstractScreenFragment;
import com.brilabex.aura.map.MemoManager;
import com.brilabex.aura.resources.ResourceManager;
import com.brilabex.aura.search.model.data.BookmarksListItem;
import com.brilabex.aura.search.model.data.FavoritesItem;
import com.brilabex.aura.views.font_specials.SToolbar;
import com.brilabex.aura_voucher.R;

/**
 * The favorites screen: bookmarks (page 0), travel trips (page 1) and contacts (page 2) in a
 * pager. Arguments: page_index, the page to show first, and opened_with_travel_tooltip. A picked
 * item closes the screen and goes to the opener's FavoritesFragmentResultCallback.
 */
public class FavoritesFragment extends AbstractScreenFragment implements FavoritesFragmentInterface {

    /**
     * This order fixes the page positions. getCount follows its length, so a title added here adds
     * a page, and getItem would give contacts for it unless a case is added.
     */
    private static final int[] PAGE_TITLES = {R.string.anui_favorites_tab_bookmarks,
            R.string.anui_favorites_tab_trips, R.string.anui_favorites_tab_contacts};

    /**
     * Filled in instantiateItem rather than getItem, because the adapter can reuse a page already
     * held by the child fragment manager without calling getItem. A position not instantiated yet
     * gives null.
     */
    private final SparseArray<Fragment> mPages = new SparseArray<>();
    private ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle args = getArguments();
        // Missing arguments mean page 0 and no tooltip.
        final int pageIndex = args != null ? args.getInt("page_index", 0) : 0;
        final boolean withTooltip = args != null && args.getBoolean("opened_with_travel_tooltip");
        InfinarioAnalyticsLogger.getInstance(getContext()).track("Favorites opened", attributes -> {
            attributes.put("page", pageIndex);
            attributes.put("travel tooltip", withTooltip);
        });

        mToolbar.setTitle(ResourceManager.getCoreString(getContext(), R.string.anui_favorites_title));
        mViewPager = (ViewPager) view.findViewById(R.id.favorites_pager);
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        // Called only for a position without an existing page fragment. The list
                        // pages receive this screen so they can call back into it.
                        return BookmarksFragment.newInstance(FavoritesFragment.this, true);
                    case 1:
                        return TripsFragment.newInstance();
                    default:
                        // Position 2, and any position past it, gives contacts.
                        return ContactsFragment.newInstance(FavoritesFragment.this, true);
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final Fragment page = (Fragment) super.instantiateItem(container, position);
                mPages.put(position, page);
                return page;
            }

            @Override
            public int getCount() {
                return PAGE_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Indexes PAGE_TITLES directly, so the position must be below getCount.
                return ResourceManager.getCoreString(getContext(), PAGE_TITLES[position]);
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The page may not be in mPages yet, which gives null; updateToolbar then clears
                // the menu.
                updateToolbar(mPages.get(position));
                logTripsState(position);
            }
        });
        ((TabLayout) view.findViewById(R.id.favorites_tabs)).setupWithViewPager(mViewPager);
        // The switch happens without animation. A selection event fired here may find no page in
        // mPages yet; once the shown page exists, onFirstFragmentCreated sets the toolbar.
        mViewPager.setCurrentItem(pageIndex, false);
        // The first page is made at the first layout, after which its state is logged.
        mViewPager.post(() -> logTripsState(mViewPager.getCurrentItem()));
    }

    /**
     * The trips tab logs its state each time it is shown.
     */
    private void logTripsState(int position) {
        final Fragment page = mPages.get(position);
        if (page instanceof TripsFragment) {
            ((TripsFragment) page).logFragmentState("Trips tab", true);
        }
    }

    /**
     * The toolbar's menu belongs to the page shown; a page that is no list has none.
     */
    private void updateToolbar(Fragment page) {
        // A null page also falls into the else branch and clears the menu.
        if (page instanceof PagerFavoritesFragment) {
            ((PagerFavoritesFragment) page).onUpdateToolbar((SToolbar) mToolbar);
        } else {
            mToolbar.getMenu().clear();
        }
    }

    @Override
    public void finish(FavoritesItem item) {
        // Fetched before performHomeAction closes this screen and used after it. With no callback,
        // the screen still closes and the item goes nowhere.
        final FavoritesFragmentResultCallback callback = retrieveCallback(FavoritesFragmentResultCallback.class, false);
        performHomeAction();
        if (callback != null) {
            callback.onFavoritesFragmentResult(item);
        }
    }

    @Override
    public void onFirstFragmentCreated(PagerFavoritesFragment fragment) {
        // Only the page currently shown sets the toolbar, so a neighbour page created off-screen
        // is ignored. A null pager means the view does not exist yet.
        if (mViewPager != null && mPages.get(mViewPager.getCurrentItem()) == fragment) {
            updateToolbar(fragment);
        }
    }

    @Override
    public void requestRefresh(int pageIndex) {
        final Fragment page = mPages.get(pageIndex);
        // Every list page's adapter is cast to FavoritesAdapter. A page not instantiated yet is
        // skipped.
        if (page instanceof PagerFavoritesFragment) {
            ((FavoritesAdapter) ((PagerFavoritesFragment) page).getListAdapter()).reinitializeCoreSearch();
        }
    }

    @Override
    public void onRenameItem(long memoId, String name) {
        MemoManager.nativeRenameMemo(memoId, name);
    }

    /**
     * Only bookmarks (memos) can be deleted.
     */
    @Override
    public boolean onDeleteItem(FavoritesItem item) {
        // Non-bookmarks return false without calling the native remove. For a bookmark, the native
        // result is returned.
        return item instanceof BookmarksListItem && MemoManager.nativeRemoveMemo(item.getMemoId());
    }

    @Override
    public void onReorderItem(long fromMemoId, long toMemoId) {
        MemoManager.nativeReorderMemo(fromMemoId, toMemoId);
    }
}
