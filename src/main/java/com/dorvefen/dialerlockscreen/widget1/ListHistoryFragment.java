/*
 * Shows the device call log, newest first, in a vertical RecyclerView backed by
 * HistoryRecyclerAdapter. onCreateView prepares the list. onActivityCreated checks the
 * READ_CALL_LOG permission and only then queries the call log. If permission is missing, no
 * adapter is attached at all, so the list stays blank.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Fragment that handles Call History List of default Dialer
 * Uses a Recycler View to populate the list
 */

public class ListHistoryFragment extends Fragment {
    /**
     * Created only after a permission check passes, so it stays null when READ_CALL_LOG is denied.
     */
    private HistoryRecyclerAdapter adapter;
    RecyclerView mRecyclerView;
    ListView historyView = null;


    /**
     * Inflates Recycler View and sets Linear Layout Manager
     * @param inflater used to inflate recycler view
     * @param container viewgroup container that holds recycler view
     * @param savedInstanceState saved bundle
     * @return view of inflated Recycler View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.listview_history_fragment, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mRecyclerView.addItemDecoration(new PaddingItemDecoration(3, 5));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        mRecyclerView.setHasFixedSize(true);
        return rootView;
    }


    /**
     * Intitializes the data for this fragment
     * Loads Call History (if permissions are set) into the member's adapter
     * @param savedInstanceState saved bundle
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Must run first so the activity is attached before getActivity() is used below.
        super.onActivityCreated(savedInstanceState);

        ContentResolver cr = getActivity().getContentResolver();
        Cursor callLogCursor = null;

        try {
            // Returning here skips the adapter setup too, so a denied permission leaves the
            // RecyclerView with no adapter, not an empty one.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG)
                    != PackageManager.PERMISSION_GRANTED)
                return;
            // A null projection returns every call-log column, which HistoryRecyclerAdapter relies
            // on when it looks columns up by name. Appending "limit 100" to the sort clause caps
            // the result at the 100 most recent calls.
            callLogCursor = (cr.query(
                CallLog.Calls.CONTENT_URI,
                null,
                null,
                null,
                CallLog.Calls.DATE + " DESC " + " limit 100"));
        }
        catch (Exception e) {
            // Any failure, including a provider that rejects the limit clause, leaves the cursor
            // null; the adapter then reports zero items.
            Log.e("ERROR - HISTORY", "Error loading call history");
        }

        if (mRecyclerView != null) {

            adapter = new HistoryRecyclerAdapter(getActivity(), callLogCursor);
            mRecyclerView.setAdapter(adapter);

        }
    }
}
