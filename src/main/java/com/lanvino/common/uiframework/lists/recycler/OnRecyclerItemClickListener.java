/*
 * A single-method interface for item taps, so a lambda can implement it.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.view.View;

public interface OnRecyclerItemClickListener {

    void onItemClick(View view, int position);
}
