/*
 * Gives each row of a RecyclerView a fixed margin: the two values are set once and applied to
 * every row.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the rows of a Recycler View: the first amount on the left and right of each row, the
 * second above and below it.
 */
public class PaddingItemDecoration extends RecyclerView.ItemDecoration {
    private final int horizontalPadding;
    private final int verticalPadding;

    public PaddingItemDecoration(int horizontalPadding, int verticalPadding) {
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each row gets the same offsets on every side, so with a vertical value of 8 two
        // neighbouring rows sit 16 apart, and the first and last rows are 8 from the list's edges.
        outRect.set(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }
}
