/*
 * A single-method interface for long presses on items, so a lambda can implement it.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.view.View;

public interface OnRecyclerItemLongClickListener {

    void onItemLongClick(View view, int position);
}
