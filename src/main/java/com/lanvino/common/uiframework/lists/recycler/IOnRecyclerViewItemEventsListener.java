/*
 * Both callbacks receive the view that was touched and the item's position.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.view.View;

/**
 * Hears of taps and long presses on the items of a list.
 */
public interface IOnRecyclerViewItemEventsListener {

    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
