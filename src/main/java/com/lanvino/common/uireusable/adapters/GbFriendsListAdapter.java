/*
 * Fills the rows of a multi-select recycler list of friend entries, which come from a data
 * provider held by the base adapter. Each new view holder has its icon container shifted once.
 * Each bind then sets the two name labels from the contact display-order and sort-order settings,
 * and bolds the name the list is sorted by. It shows presence only for buddies that have a
 * presence, and loads the avatar image.
 */
package com.lanvino.common.uireusable.adapters;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.contacts.ContactNamesArrangement;
import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.glide.GlideApp;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

public class GbFriendsListAdapter extends AbstractMultiSelectRecyclerAdapter<GenbandFriendDataObject, GbFriendsListAdapter.GbFriendViewHolder> {

    /**
     * The provider and layout ids go straight to the base adapter; this class adds no state of its
     * own.
     */
    public GbFriendsListAdapter(final ISimpleDataProvider<GenbandFriendDataObject> dataProvider, final int... itemsLayouts) {
        super(dataProvider, itemsLayouts);
    }

    @Override
    protected GbFriendViewHolder provideNewViewHolder(final View view, final int viewType) {
        return new GbFriendViewHolder(view);
    }

    @Override
    protected void onNewViewHolderReady(final GbFriendViewHolder holder, final int viewType) {
        // Offset the icons container by the toolbar button size on the left
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.iconsHolder.getLayoutParams();
        // The left margin becomes the toolbarButtonSize dimension in pixels, and the other three
        // margins are kept. This runs once per holder rather than per bind, so recycled rows keep
        // the offset.
        int substituteMargin =  holder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.toolbarButtonSize);
        lp.setMargins(substituteMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);      
    }
    
    @SuppressLint("CheckResult")
    @Override
    protected void onUpdateNeeded(final GbFriendViewHolder holder, final int position) {
        final GenbandFriendDataObject item = mDataProvider.getItemAt(position);
        // With no first or last name, the nickname fills the first label in bold and the second
        // label is cleared.
        if(TextUtils.isEmpty(item.getFirstName()) && TextUtils.isEmpty(item.getLastName())) {
        	holder.firstName.setText(item.getNickName());
            holder.firstName.setTypeface(holder.firstName.getTypeface(), Typeface.BOLD);
            holder.lastName.setText("");
        } else {
        	// The settings are read on every bind, so a changed order shows up the next time a row
        	// is rebound.
        	final ContactNamesArrangement namesArrangement  = ContactNamesArrangement.Companion.fromRawIntValue(BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactDisplayOrder));        	
        	if(namesArrangement == ContactNamesArrangement.LastNameThenFirstName) {
        		// Only a first name is present, so it is shown alone at normal weight and nothing
        		// is swapped.
        		if(TextUtils.isEmpty(item.getLastName())) {
        			holder.firstName.setText(item.getFirstName());
        			holder.lastName.setText(null);
        			holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL));
        		} else {
        			// The labels are swapped in this order: for first "Ann", last "Lee", the first
        			// label reads "Lee" and the second reads "Ann".
        			holder.firstName.setText(item.getLastName());
    	            holder.lastName.setText(item.getFirstName());
					final ContactsSortBy sortBy = ContactsSortBy.Companion.fromRawIntValue(BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactSortOrder));
    	            // Sorting by first name bolds the second label, which holds the first name
    	            // here; otherwise the leading last name is bolded.
    	            if(sortBy == ContactsSortBy.FirstName) {
    	            	holder.lastName.setTypeface(holder.lastName.getTypeface(), Typeface.BOLD);
    	            	holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL));
    	            } else {
    	            	 holder.firstName.setTypeface(holder.firstName.getTypeface(), Typeface.BOLD);
    	            }
    	        }
        	} else {
        		holder.firstName.setText(item.getFirstName());
	            holder.lastName.setText(item.getLastName());
				final ContactsSortBy sortBy = ContactsSortBy.Companion.fromRawIntValue(BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactSortOrder));
	            if(sortBy == ContactsSortBy.FirstName) {
	            	// Bold is set first and then undone when the last name is empty, leaving a
	            	// lone first name at normal weight.
	            	holder.firstName.setTypeface(holder.firstName.getTypeface(), Typeface.BOLD);
					//If only first name present - don't apply bold.
					if(TextUtils.isEmpty(item.getLastName())) {
						holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL));
					}
	            } else {
	            	 // Sorting by anything other than first name bolds the last name and resets
	            	 // the first label to normal.
	            	 holder.lastName.setTypeface(holder.lastName.getTypeface(), Typeface.BOLD);
	            	 holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL));
	            }
        	}
        }
        
        // A status icon that is not shown becomes INVISIBLE, so it still holds its space in the
        // row, while the note becomes GONE and collapses.
        if(item.isBuddy() && item.getPresence() != null) {
            holder.presenceStatus.setVisibility(View.VISIBLE);
            holder.presenceNote.setVisibility(View.VISIBLE);
            holder.presenceStatus.setImageResource(item.getPresence().getStatus().getIconResourceId());
            // The presence note is built from the view's context and has a trailing space
            // appended.
            holder.presenceNote.setText(item.getPresence().getPresenceNote(holder.presenceNote.getContext()) + " ");
        } else {
            holder.presenceStatus.setVisibility(View.INVISIBLE);
            holder.presenceNote.setVisibility(View.GONE);
        }

        // Glide shows default_avatar while the avatar URL loads. The request returned by into is
        // not kept, which is why CheckResult is suppressed above.
        GlideApp.with(holder.avatar.getContext())
                .load(item.getAvatarUrl())
                .placeholder(R.drawable.default_avatar)
                .into(holder.avatar);
    }
    
    /**
     * Looks up each row view once at creation, so the per-bind updates reuse these fields instead
     * of searching the layout again.
     */
    public static class GbFriendViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
        public ImageView avatar;
        public ImageView presenceStatus;
        public TextView firstName;
        public TextView lastName;
        TextView presenceNote;
        View iconsHolder;
        
        GbFriendViewHolder(final View view){
            super(view);
            iconsHolder = view.findViewById(R.id.buddy_list_item_buddy_icons_container);
            avatar = (ImageView) view.findViewById(R.id.buddy_list_item_avatar1);
            presenceStatus = (ImageView) view.findViewById(R.id.buddy_list_item_presence1);
            firstName = (TextView) view.findViewById(R.id.buddy_list_item_first_name1);
            lastName = (TextView) view.findViewById(R.id.buddy_list_item_last_name1);
            presenceNote = (TextView) view.findViewById(R.id.buddy_list_item_last_presence_note1);           
        }
    }
}
