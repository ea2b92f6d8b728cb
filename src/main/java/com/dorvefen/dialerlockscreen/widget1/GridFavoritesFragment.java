/*
 * Shows the user's starred contacts that have a phone number as a three-column grid. onCreateView
 * builds the RecyclerView and its grid layout. onActivityCreated then queries the contacts
 * provider and hands the resulting cursor to a FavoriteRecyclerAdapter. The order matters: the
 * adapter is attached only if onCreateView has already stored the RecyclerView.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment that handles the Grid View of starred contacts
 * Uses a Recycler View to populate the list
 */

public class GridFavoritesFragment extends Fragment {
    /**
     * Rebuilt on every onActivityCreated call around the freshly queried cursor. This class never
     * closes that cursor.
     */
    private FavoriteRecyclerAdapter adapter;
    private RecyclerView mRecyclerView;

    /**
     * Columns the favorites adapter can read from each row. The query returns only these columns,
     * so the adapter can read no others.
     */
    private final String [] contactsProjection = new String [] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.HAS_PHONE_NUMBER,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.LOOKUP_KEY,
    };

    /**
     * Rows must be starred, have a phone number and be in a visible group. The single "?" is bound
     * to "1" in the query, so only starred contacts match.
     */
    private final String selection =
            ContactsContract.Contacts.STARRED + "=? AND " +
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1 AND " +
                    ContactsContract.Contacts.IN_VISIBLE_GROUP;

    public GridFavoritesFragment() {

    }

    /**
     * Inflates Recycler View and sets Grid Layout Manager
     * @param inflater used to inflate recycler view
     * @param container viewgroup container that holds recycler view
     * @param savedInstanceState saved bundle
     * @return view of inflated Recycler View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View rootView = inflater.inflate(R.layout.gridview_favorites_fragment, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.favorites_recycler_view);
        // The 3 is the span count: each grid row holds three contacts.
        mRecyclerView.setLayoutManager(new GridLayoutManager(rootView.getContext(), 3));
        return rootView;
    }


    /**
     * Intitializes the data for this fragment
     * Loads starred contacts into the member's adapter
     * @param savedInstanceState saved bundle
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so mRecyclerView is normally already set when the cursor is
        // built.
        ContentResolver cr = getActivity().getContentResolver();
        Cursor contactsCursor = null;

        try {
            contactsCursor = cr.query(

                    ContactsContract.Contacts.CONTENT_URI,  // URI
                    contactsProjection,                        // Projection
                    selection,                       // Selection
                    new String[] {"1"},                          // Selection args (starred only)
                    ContactsContract.Contacts.DISPLAY_NAME + " ASC"                           // Sort
            );
        }
        catch (IllegalArgumentException e) {
            // If the provider rejects the query, the cursor stays null and the adapter below still
            // gets attached, just with no data.
            Log.e("ERROR", "LOADING CURSOR", e);
        }

        // Guards against a fragment whose view was never created; without a RecyclerView there is
        // nothing to bind the cursor to.
        if (mRecyclerView != null) {

            adapter = new FavoriteRecyclerAdapter(getActivity(), contactsCursor);
            mRecyclerView.setAdapter(adapter);
        }
    }
}
