/*
 * Binds ArrayListItem rows inflated from array_list_item. The primary text is always set, and the
 * secondary view is hidden when its text is null. The list constructor wraps the caller's own list
 * in a data provider without copying it, so later changes to that list are seen on the next bind.
 */
package com.lanvino.common.uiframework.lists.array;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

import java.util.List;

public class ArrayListAdapter extends AbstractRecyclerAdapter<ArrayListItem, ArrayListAdapter.ViewHolder> {

    /**
     * Leaves the data provider unset; callers using this constructor must supply one with
     * setDataProvider before binding.
     */
    public ArrayListAdapter() {
        super(R.layout.array_list_item);
    }

    public ArrayListAdapter(@NonNull final List<ArrayListItem> items) {
        this();
        setDataProvider(new ISimpleDataProvider<ArrayListItem>() {

            @Override
            public int getItemsCount() {
                return items.size();
            }

            @Override
            public ArrayListItem getItemAt(int position) {
                return items.get(position);
            }

            @Override
            public void clean() {
                // Clears the caller's list itself, not a copy.
                items.clear();
            }
        });
    }

    @Override
    protected ViewHolder provideNewViewHolder(final View view, final int viewType) {
        return new ViewHolder(view);
    }

    /**
     * No per-holder setup is needed; all binding happens in onUpdateNeeded.
     */
    @Override
    protected void onNewViewHolderReady(final ViewHolder viewHolder, final int viewType) {
    }

    @Override
    protected void onUpdateNeeded(final ViewHolder viewHolder, final int position) {
        ArrayListItem item = mDataProvider.getItemAt(position);
        viewHolder.itemPrimaryText.setText(item.primaryText);
        // Visibility is set in both branches because holders are reused: a row that showed
        // secondary text must hide it again when bound to an item without one.
        if (item.secondaryText == null) {
            viewHolder.itemSecondaryText.setVisibility(View.GONE);
        } else {
            viewHolder.itemSecondaryText.setVisibility(View.VISIBLE);
            viewHolder.itemSecondaryText.setText(item.secondaryText);
        }
    }
    
    protected static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
        public TextView itemPrimaryText;
        public TextView itemSecondaryText;

        public ViewHolder(final View view) {
            super(view);

            // Views are looked up once per holder and reused on every bind.
            itemPrimaryText = (TextView) view.findViewById(R.id.array_list_item_primary_text);
            itemSecondaryText = (TextView) view.findViewById(R.id.array_list_item_secondary_text);
        }
    }
}
