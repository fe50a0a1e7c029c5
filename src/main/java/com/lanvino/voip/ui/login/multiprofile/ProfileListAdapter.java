package com.lanvino.voip.ui.login.multiprofile;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.branding.ProfileInfo;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.voip.R;

import java.util.Set;

/**
 * An adapter to display the stored profiles
 */
public class ProfileListAdapter extends AbstractRecyclerAdapter<ProfileInfo, ProfileListAdapter.ViewHolder> {

    /**
     * Actions over items in the list
     */
    public interface Actions {
        /**
         * Called when the delete icon of a row is tapped.
         */
        void onDeleteClicked(ProfileInfo item);

        /**
         * Called with the new checkbox state when the user toggles keep password.
         */
        void onKeepPasswordNewValue(ProfileInfo item, boolean newValue);
    }

    /**
     * To keep the record if the item is expanded
     */
    private Set<String> mExpandedItems;

    private Actions mActionsHandler;

    public ProfileListAdapter(Actions actionsHandler, Set<String> expandedItems) {
        super(R.layout.profile_list_screen_list_item);
        mActionsHandler = actionsHandler;
        mExpandedItems = expandedItems;
    }


    @Override
    protected ViewHolder provideNewViewHolder(View view, int viewType) {
        return new ViewHolder(view);
    }

    @Override
    protected void onNewViewHolderReady(final ProfileListAdapter.ViewHolder holder, int position) {
        // remove default background in order to apply custom one based on different factors
        holder.getContent().setBackground(null);
        ((ViewGroup) holder.getContent().getParent()).setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onUpdateNeeded(final ViewHolder holder, int position) {
        final ProfileInfo profile = mDataProvider.getItemAt(position);
        holder.name.setText(profile.username);

        // A recycled holder may show another profile's state, so both visibility and arrow
        // rotation are set on every bind.
        if (mExpandedItems.contains(profile.username)) {
            holder.moreContainer.setVisibility(View.VISIBLE);
            holder.moreArrow.setRotation(180);
        } else {
            holder.moreContainer.setVisibility(View.GONE);
            holder.moreArrow.setRotation(0);
        }

        // The click toggles from the current visibility, and animates the arrow between 0 and 180
        // degrees while the bind path sets it instantly.
        holder.moreArrow.setOnClickListener(view -> {
            if (holder.moreContainer.getVisibility() == View.VISIBLE) {
                mExpandedItems.remove(profile.username);
                holder.moreContainer.setVisibility(View.GONE);
                holder.moreArrow.animate().rotation(0);
            } else {
                mExpandedItems.add(profile.username);
                holder.moreContainer.setVisibility(View.VISIBLE);
                holder.moreArrow.animate().rotation(180);
            }
        });

        holder.deleteAccountImageView.setOnClickListener(view -> {
            // Uses the holder's current adapter position, read before the presenter reloads the list.
            final int currentPosition = holder.getAdapterPosition();
            mActionsHandler.onDeleteClicked(profile);
            notifyItemRemoved(currentPosition);
        });

        // drop the listener of a recycled holder so setChecked doesn't report to the previous profile
        holder.keepPasswordCheckBox.setOnCheckedChangeListener(null);
        holder.keepPasswordCheckBox.setChecked(profile.keepPassword);
        holder.keepPasswordCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                                                                       mActionsHandler.onKeepPasswordNewValue(profile, isChecked)
        );
    }


    /**
     * Optimizes scrolling by caching the view objects
     */
    public static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
        public TextView name;
        public ImageView deleteAccountImageView;
        public CheckBox keepPasswordCheckBox;
        public ImageView moreArrow;
        public ViewGroup moreContainer;

        /**
         * @param itemView {@link android.view.View} instance that this holder manages
         */
        ViewHolder(View itemView) {
            super(itemView);
            // init the views from the layout
            name = itemView.findViewById(R.id.profile_screen_list_item_name);
            deleteAccountImageView = itemView.findViewById(R.id.profile_screen_list_item_delete);
            keepPasswordCheckBox = itemView.findViewById(R.id.profile_screen_list_item_keep_password_checkbox);
            moreArrow = itemView.findViewById(R.id.profile_screen_list_item_arrow_more);
            moreContainer = itemView.findViewById(R.id.profile_screen_list_item_more_container);
        }
    }
}
