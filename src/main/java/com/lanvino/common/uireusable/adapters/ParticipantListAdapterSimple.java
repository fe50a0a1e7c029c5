/*
 * Shows only each participant's name, using the iconized list's row holder. onNewViewHolderReady
 * hides the badge and every icon view once per holder and clears the row backgrounds, so
 * onUpdateNeeded only has to set the text.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Color;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ParticipantListItemData;

public class ParticipantListAdapterSimple extends AbstractRecyclerAdapter<ParticipantListItemData, IconizedListAdapter.ViewHolder> {
    public ParticipantListAdapterSimple(@LayoutRes int rowId, ISimpleDataProvider<ParticipantListItemData> participantList) {
        super(rowId);
        setDataProvider(participantList);
    }

    @Override
    protected IconizedListAdapter.ViewHolder provideNewViewHolder(View itemView, int viewType) {
        return new IconizedListAdapter.ViewHolder(itemView);
    }

    @Override
    protected void onNewViewHolderReady(IconizedListAdapter.ViewHolder holder, int viewType) {
        holder.getContent().setBackground(null);
        ((ViewGroup) holder.getContent().getParent()).setBackgroundColor(Color.TRANSPARENT);
        holder.itemBadge.setVisibility(View.GONE);
        holder.itemIcon.setVisibility(View.GONE);
        holder.itemIconContainer.setVisibility(View.GONE);
        holder.itemIconRight.setVisibility(View.GONE);
        holder.itemText.setVisibility(View.VISIBLE);
    }

    /**
     * With no provider it returns without binding, so a recycled row keeps whatever text it last
     * had.
     */
    @Override
    protected void onUpdateNeeded(IconizedListAdapter.ViewHolder holder, int position) {
        ISimpleDataProvider<ParticipantListItemData> data = getDataProvider();
        if (data == null) return;

        ParticipantListItemData item = data.getItemAt(position);
        holder.itemText.setText(item.name);
    }
}
