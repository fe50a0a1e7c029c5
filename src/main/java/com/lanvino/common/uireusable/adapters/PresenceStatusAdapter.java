/*
 * Lists presence statuses, each with its icon and localized label taken from the enum value, and
 * shows a check mark on the row equal to mActiveStatus. setActiveStatus stores the new choice and
 * rebinds every row so the mark moves; getActiveStatus reports the current choice.
 */
package com.lanvino.common.uireusable.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;

public class PresenceStatusAdapter extends AbstractRecyclerAdapter<EPresenceStatus, PresenceStatusAdapter.ViewHolder> {
    /**
     * Null until setActiveStatus is called, in which case no row shows the check mark.
     */
    private EPresenceStatus mActiveStatus;

    public PresenceStatusAdapter() {
        super(R.layout.presence_status_item);
    }

    @Override
    protected ViewHolder provideNewViewHolder(View view, int viewType) {
        return new ViewHolder(view);
    }

    public void setActiveStatus(EPresenceStatus status) {
        mActiveStatus = status;
        notifyDataChanged();
    }

    public EPresenceStatus getActiveStatus() {
        return mActiveStatus;
    }

    @Override
    protected void onUpdateNeeded(ViewHolder holder, int position) {
        // A null item leaves the recycled row unchanged, keeping its earlier icon, label and mark.
        EPresenceStatus statusListItemData = mDataProvider.getItemAt(position);

        if (statusListItemData != null) {
            holder.itemStatus.setImageDrawable(statusListItemData.getIcon(holder.itemStatus.getContext()));
            holder.itemText.setText(statusListItemData.getString(holder.itemText.getContext()));
            // Compared by reference, which works here because the items are enum constants.
            holder.itemSelected.setVisibility(mActiveStatus == statusListItemData ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onNewViewHolderReady(ViewHolder holder, int viewType) {
    }

    /**
     * Caches the row's three views so each bind avoids looking them up again.
     */
    protected static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
        TextView itemText;
        ImageView itemStatus;
        ImageView itemSelected;

        public ViewHolder(View itemView) {
            super(itemView);
            itemText = (TextView) itemView.findViewById(R.id.presence_status_item_name);
            itemStatus = (ImageView) itemView.findViewById(R.id.presence_status_item_status);
            itemSelected = (ImageView) itemView.findViewById(R.id.presence_status_item_selected);
        }
    }
}
