/*
 * Shows one row per account in a selection list. Each row's views are looked up once when the
 * ViewHolder is built. On every update, the item at that position is taken from the data provider
 * and its selected flag, name, two status icons and optional badge are copied into the views. A
 * missing badge hides the badge view. Otherwise it shows an icon tinted with the contrast colour
 * for red, and trimmed text in that same colour.
 */
package com.lanvino.voip.ui.main.settings.accountselect;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.voip.R;

public class AccountSelectListAdapter extends AbstractRecyclerAdapter<AccountSelectListItem, AccountSelectListAdapter.ViewHolder> {
    AccountSelectListAdapter() {
        super(R.layout.account_select_list_item_v2);
    }

    @Override
    protected ViewHolder provideNewViewHolder(View view, int viewType) {
        return new ViewHolder(view);
    }

    @Override
    protected void onNewViewHolderReady(ViewHolder viewHolder, int position) {

    }

    @Override
    protected void onUpdateNeeded(ViewHolder viewHolder, int position) {
        AccountSelectListItem item = mDataProvider.getItemAt(position);
        // INVISIBLE rather than GONE keeps the indicator's space, so names stay aligned whether or
        // not a row is the selected one.
        viewHolder.selected.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
        viewHolder.name.setText(item.name);
        viewHolder.status.setImageResource(item.mainIconDrawable);
        viewHolder.pushStatus.setImageResource(item.pushIconDrawable);
        updateBadgeView(viewHolder.badgeInfo, item.badgeInfo);
    }

    private void updateBadgeView(@NonNull TextView badgeView, @Nullable BadgeInfo badgeInfo) {
        // No badge means the view is removed from layout with GONE, so it takes no space in the
        // row.
        if (badgeInfo == null) {
            badgeView.setVisibility(View.GONE);
        } else {
            if (badgeInfo.icon != null) {
                // The icon uses its intrinsic size and is tinted with the contrast colour for red,
                // the same colour given to the badge text below.
                badgeView.setCompoundDrawablesWithIntrinsicBounds(
                        BriaGraph.INSTANCE.getColoring().colorDrawable(badgeInfo.icon, Coloring.getContrastColor(Color.RED)), null, null, null);
            } else {
                // Clears any icon a recycled view still holds from the item it showed before.
                badgeView.setCompoundDrawables(null, null, null, null);
            }

            // Text that is only whitespace counts as none, and shown text is trimmed, so " 3 "
            // displays as "3".
            if (badgeInfo.text != null && !badgeInfo.text.trim().isEmpty()) {
                badgeView.setText(badgeInfo.text.trim());
                badgeView.setTextColor(Coloring.getContrastColor(Color.RED));
            } else {
                // Without this, a recycled view would keep the text of its previous item; the text
                // colour is left as it was.
                badgeView.setText(""); // empty string rather than null
            }

            // Reached for any non-null badge, even one with neither icon nor text.
            badgeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Views are found once per row here, so binding does no view-tree searches.
     */
    protected static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
        public ImageView selected;
        public ImageView status;
        public ImageView pushStatus;
        public TextView name;
        TextView badgeInfo;

        ViewHolder(View itemView) {
            super(itemView);

            selected = (ImageView) itemView.findViewById(R.id.account_select_list_selected_indicator);
            status = (ImageView) itemView.findViewById(R.id.account_select_list_item_status_main_icon);
            pushStatus = (ImageView) itemView.findViewById(R.id.account_select_list_item_status_gcm_icon);
            name = (TextView) itemView.findViewById(R.id.account_select_list_item_name);
            badgeInfo = (TextView) itemView.findViewById(R.id.account_select_badge_info);
        }
    }
}
