/*
 * Selects a list row on tablets once the RecyclerView has a view holder for it. updateSelection
 * takes the adapter's selected index, or the first row. select then posts an attempt to the main
 * thread that clicks the row through the listener and marks it selected. It retries on later posts
 * while the row's view holder is not yet available. A flag from saved state turns all of this off.
 */
package com.lanvino.voip.ui.shared.helpers;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.util.Log;

/**
 * Helper class for list item selection on tablets.
 */

public class TabletListSelectionHelper
{
    @SuppressLint("LongLogTag")
    public static final String TAG = "TabletListSelectionHelper";

    private Handler mHandler;
    private boolean mDoNotSelect;

    public TabletListSelectionHelper()
    {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void checkForFlags(@Nullable Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // Once true, updateSelection returns early for the rest of this helper's life, since
            // this class never resets the flag.
            mDoNotSelect = savedInstanceState.getBoolean("DETAILS_SCREEN_RESTORED", false);
        }
    }

    /**
     * Updates selection on current RecyclerView.
     * Nothing is selected when mDoNotSelect is set, the adapter is not selectable,
     * or the adapter has no items.
     */
    public void updateSelection(@NonNull RecyclerView rv, @Nullable AbstractMultiSelectRecyclerAdapter adapter, @Nullable OnRecyclerItemClickListener listener)
    {
        if (mDoNotSelect)
        {
            return;
        }

        boolean isAdapterAndListenerNotNull = adapter != null && listener != null;

        boolean isAdapterSelectable = isAdapterAndListenerNotNull && adapter.isSelectable();

        boolean isItemsCountNotZero = isAdapterAndListenerNotNull &&
                adapter.getDataProvider() != null &&
                adapter.getDataProvider().getItemsCount() > 0;

        if (isAdapterAndListenerNotNull && isAdapterSelectable && isItemsCountNotZero)
        {
            // No current selection (-1) falls back to the first row, while an index of 3 stays 3.
            int selectedPosition = adapter.getSelectedIndex() == -1 ? 0 : adapter.getSelectedIndex();
            select(rv, adapter, listener, selectedPosition, 0);
        }
    }

    @SuppressLint("LongLogTag")
    public void select(@NonNull RecyclerView rv, @NonNull AbstractMultiSelectRecyclerAdapter adapter, @NonNull OnRecyclerItemClickListener listener, int position, int count)
    {
        // Attempts run with count 0 through 4, five posts in all; the call with count 5 logs and
        // gives up.
        if (count >= 5)
        {
            Log.fail(TAG, "ViewHolder wasn't found, item isn't selected");
            return;
        }

        // Clearing the whole queue first leaves only the newest attempt, so an older retry cannot
        // select a different row after a newer request.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(() ->
        {
            int itemsCount = adapter.getItemCount();
            // Checked inside the post because the item count may change before it runs.
            if (position < 0 || position >= itemsCount)
            {
                return;
            }

            RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(position);
            if (vh != null)
            {
                listener.onItemClick(vh.itemView, position);
                adapter.selectByIndex(position);
            }
            else
            {
                // A null view holder means the row is not laid out yet, so the next main-loop pass
                // tries again with a higher count.
                select(rv, adapter, listener, position, count + 1);
            }
        });
    }

    public void destroy()
    {
        mHandler.removeCallbacksAndMessages(null);
    }
}
