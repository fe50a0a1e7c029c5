/*
 * Shows accounts as rows with a name, an optional info line, three icons, a primary marker, an
 * optional on/off switch and an optional registration error. Each bind reads one
 * AccountListItemData from the data provider and resets the views it touches, because holders are
 * recycled across accounts. Switch toggles go to an optional listener with the account id and the
 * new state. The static name helper lets callers format empty names the same way outside the list.
 */
package com.lanvino.common.uireusable.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.datatypes.AccountListItemData;

public class AccountListAdapter extends AbstractRecyclerAdapter<AccountListItemData, AccountListAdapter.ViewHolder> {

    public interface OnAccountSwitchClickedListener
    {
        /**
         * Called with the bound item's id and the switch's new checked state each time a bound
         * switch changes.
         */
        void onAccountSwitchClicked(int accountId, boolean switchedOn);
    }

    /**
     * Built once per adapter and set into every new holder, so all rows share one Drawable
     * instance.
     */
    private final Drawable mGreenCircle;
    private OnAccountSwitchClickedListener mSwitchListener;

    protected static class ViewHolder extends AbstractViewHolder {
        public TextView accountName;
        public TextView accountInfo;
        public TextView registrationError;
        public ImageView mainIcon;
        public ImageView syncIcon;
        public ImageView gcmIcon;
        public ImageView primaryIndicator;
        public SwitchCompat switchView;

        /**
         * Lets a bind turn clicks off for a row; isClickable and isLongClickable return true only
         * when both this flag and the base answer are true.
         */
        private boolean mIsClickable = true;

        protected ViewHolder(View v) {
            super(v);
            accountName = ((TextView)v.findViewById(R.id.account_item_name));
            accountInfo = ((TextView)v.findViewById(R.id.account_item_info));
            registrationError = ((TextView) v.findViewById(R.id.account_item_error));
            mainIcon = ((ImageView)v.findViewById(R.id.account_list_item_main_icon));
            gcmIcon = ((ImageView)v.findViewById(R.id.account_list_item_gcm_icon));
            syncIcon = ((ImageView)v.findViewById(R.id.account_list_item_sync_icon));
            switchView = ((SwitchCompat)v.findViewById(R.id.account_item_switch));
            primaryIndicator = (ImageView) v.findViewById(R.id.account_list_primary_indicator);
        }

        public void setClickableFlag(boolean enabled) {
            mIsClickable = enabled;
        }

        @Override
        public boolean isClickable() {
            return mIsClickable && super.isClickable();
        }

        @Override
        public boolean isLongClickable() {
            return mIsClickable && super.isLongClickable();
        }
    }

    public AccountListAdapter(int listItemLayoutId)
    {
        this(listItemLayoutId, null);
    }

    public AccountListAdapter(int listItemLayoutId, @Nullable OnAccountSwitchClickedListener switchListener)
    {
        super(listItemLayoutId);
        // Tints the circle drawable with a fixed ARGB constant through the shared Coloring
        // service.
        mGreenCircle = BriaGraph.INSTANCE.getColoring().colorDrawable(R.drawable.ic_circle_red, 0xFF39B24A);
        mSwitchListener = switchListener;
    }

    @Override
    protected ViewHolder provideNewViewHolder(View view, int itemViewType) {
        return new ViewHolder(view);
    }

    @Override
    protected void onNewViewHolderReady(ViewHolder holder, int viewType) {
        holder.primaryIndicator.setImageDrawable(mGreenCircle);
    }

    @Override
    protected void onUpdateNeeded(ViewHolder holder, final int position) {
        // Without a provider there is nothing to bind, so the row keeps whatever it showed last.
        if (getDataProvider() == null) return;

        final AccountListItemData itemAt = getDataProvider().getItemAt(position);

        String accountName = getAccountNameForDisplay(holder.accountName.getContext(), itemAt.name);
        holder.accountName.setText(accountName);
        holder.mainIcon.setImageResource(itemAt.mainIcon);
        holder.gcmIcon.setImageResource(itemAt.gcmIcon);
        holder.syncIcon.setImageResource(itemAt.syncIcon);
        // INVISIBLE rather than GONE keeps the indicator's space, so names line up whether or not
        // the row is primary.
        holder.primaryIndicator.setVisibility(itemAt.isPrimary ? View.VISIBLE : View.INVISIBLE);
        if(itemAt.info == null)
            holder.accountInfo.setVisibility(View.GONE);
        else
        {
            holder.accountInfo.setText(itemAt.info);
            holder.accountInfo.setVisibility(View.VISIBLE);
            // Info text is selectable only on rows without a switch.
            holder.accountInfo.setTextIsSelectable(!itemAt.isSwitchable);
        }

        if(itemAt.isSwitchable)
        {
            holder.switchView.setVisibility(View.VISIBLE);
            holder.setClickableFlag(true);
            // The old listener is removed before setChecked. Otherwise, restoring state on a
            // recycled holder would fire the previous account's listener with this account's
            // value.
            holder.switchView.setOnCheckedChangeListener(null);
            holder.switchView.setChecked(itemAt.isSwitchedOn);
            // The lambda captures this bind's itemAt, so the id it reports is the account
            // currently shown. With a null listener, toggling the switch does nothing beyond its
            // visual state.
            holder.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(mSwitchListener != null)
                    mSwitchListener.onAccountSwitchClicked(itemAt.id, isChecked);
            });
        }
        else
        {
            holder.switchView.setVisibility(View.GONE);
            holder.setClickableFlag(true);
            holder.switchView.setOnCheckedChangeListener(null);
        }

        // An error is shown only when it is non-empty and doesn't contain "801". For example, null
        // or "" hides the line, and so does any text with that substring.
        if (!TextUtils.isEmpty(itemAt.error) && !itemAt.error.contains("801")) {
            holder.registrationError.setVisibility(View.VISIBLE);
            holder.registrationError.setText(itemAt.error);
        } else {
            holder.registrationError.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the name unchanged unless it is null or empty. In that case a non-null context
     * yields the tEmptyAccountName string, while a null context returns the original null or "".
     */
    public static String getAccountNameForDisplay (@Nullable Context context, String accountName) {
        if (TextUtils.isEmpty(accountName)) {
            return context == null ? accountName : context.getString(R.string.tEmptyAccountName);
        }
        return accountName;
    }
}
