/*
 * Supplies the three pages of a view pager: call history, starred contacts and all contacts. The
 * three fragments are built once in the constructor, and getItem hands back those same instances
 * by position.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;

/**
 * Fragment Pager Adapter that holds the three fragments in the view pager
 *
 */
public class ViewPagerFragmentAdapter extends FragmentPagerAdapter {
    /**
     * Must equal the number of positions getItem can map to a fragment, currently 0 to 2.
     */
    static final int NUM_ITEMS = 3;
    ListHistoryFragment historyList = null;
    ListContactFragment contactsList = null;
    GridFavoritesFragment favoritesFragment = null;
    RecyclerView historyView = null;
    RecyclerView favoritesView = null;

    public ViewPagerFragmentAdapter(FragmentManager fm) {
        super(fm);
        // The fields start null, so each check creates its fragment exactly once per adapter
        // instance.
        if (historyList == null)
            historyList = new ListHistoryFragment();
        if (favoritesFragment == null)
            favoritesFragment =  new GridFavoritesFragment();
        if (contactsList == null)
            contactsList = new ListContactFragment();
    }

    /**
     * Get the fragment within the view pager with the given index
     * @param position the index of the fragment
     * @return fragment at index
     */
    @Override
    public Fragment getItem(int position) {
        // Position 0 is the call history, 1 the favorites grid and 2 the contact list; any other
        // position returns null.
        return (position == 0) ? historyList : (position == 1) ?
                favoritesFragment : (position == 2) ? contactsList : null;
    }

    /**
     * Get the number of Fragments
     * @return number of Fragments
     */
    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

}
