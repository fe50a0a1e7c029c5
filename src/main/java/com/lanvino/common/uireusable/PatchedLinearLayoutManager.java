/*
 * Subclasses LinearLayoutManager only to catch an IndexOutOfBoundsException thrown by its layout
 * pass; all other behaviour is inherited.
 */
package com.lanvino.common.uireusable;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lanvino.common.util.Log;

/**
 * A linear layout manager that survives the "inconsistency detected" crash RecyclerView throws
 * when an adapter's data changed without the matching notification: the layout pass is logged
 * and skipped, and the next one draws the new data.
 */
public class PatchedLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = "PatchedLinearLayoutManager";

    public PatchedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Only IndexOutOfBoundsException is caught, and it is not rethrown; any other
            // exception still propagates.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Inconsistent adapter data, layout skipped", e);
        }
    }
}
