/*
 * Binds buddy rows in a recycler list. Each row shows an avatar or a check mark depending on
 * selection, the buddy's names in the configured display order with the sort key in bold, a team
 * icon, and a presence icon and note. When the filterable data provider holds a search query, the
 * matching name prefixes are tinted with the brand tint colour. onUpdateNeeded fills every view
 * first and colorContactNameForQuery then rewrites the name texts, so highlighting works on what
 * the row already displays. One span builder and one colour span are reused for every bind.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.contacts.ContactNamesArrangement;
import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

public class BuddyListAdapter extends AbstractMultiSelectRecyclerAdapter<Buddy, BuddyListAdapter.BuddyViewHolder> {

	/**
	 * Scratch builder shared by every highlighting call; it is cleared before each use so text
	 * from an earlier row never carries into the next.
	 */
	private SpannableStringBuilder mSpannableStringBuilderBuffer = new SpannableStringBuilder();
	private ForegroundColorSpan mForegroundColorSpan;

	private final int mListItemSize;
	private final int mToolbarButtonSize;
	private final Drawable mCheckMark;

	public BuddyListAdapter(RecyclerView view, int flags){
		this(view,null,flags);

	}

	public BuddyListAdapter(RecyclerView view, ISimpleDataProvider<Buddy> dataProvider, int... flags){
		super(dataProvider,flags);
		// Used as the left margin of each row's icon container in onNewViewHolderReady.
		mToolbarButtonSize = view.getContext().getResources().getDimensionPixelSize(R.dimen.toolbarButtonSize);
		mListItemSize = view.getContext().getResources().getDimensionPixelSize(R.dimen.list_item_size_half);
		mCheckMark = createCheckMark();

		//TODO move spannable somewhere else, from adapter
		int color = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(ESetting.ColorBrandTint));
		mForegroundColorSpan = new ForegroundColorSpan(color);
	}

	@Override
	protected BuddyViewHolder provideNewViewHolder(View view, int viewType) {
		return new BuddyViewHolder(view);
	}

	@Override
	protected void onNewViewHolderReady(BuddyViewHolder holder, int viewType) {
		RelativeLayout.LayoutParams marginLayoutParams = ((RelativeLayout.LayoutParams) holder.iconsHolder.getLayoutParams());
		// Only the left margin is replaced; the top, right and bottom margins stay as the layout
		// defined them.
		marginLayoutParams.setMargins(mToolbarButtonSize, marginLayoutParams.topMargin, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
	}

	@Override
	protected void onUpdateNeeded(BuddyViewHolder holder, int position) {
		final Buddy buddy = mDataProvider.getItemAt(position);
		// A null item returns early, leaving the recycled holder showing whatever it was last
		// bound to.
		if(buddy == null)
		{
			return;
		}
		if(isSelected(position)) {
			// Single selection marks the row with the brand background and keeps the avatar; multi
			// selection keeps the background and swaps the avatar instead.
			if(getSelectionMode() == SelectionMode.Single) {
				holder.getContent().setBackgroundColor(getBrandColor());
				holder.setAvatar(buddy.getAvatarIcon());
			} else {
				// multi selection shows check mark instead of the avatar.
				holder.avatar.setImageDrawable(mCheckMark);
			}
		}
		else {
			if(getSelectionMode() == SelectionMode.Single) {
				// Unselected rows are reset to white because a recycled holder may still carry the
				// brand colour of a selected row.
				holder.getContent().setBackgroundColor(Color.WHITE);
			}
			holder.setAvatar(buddy.getAvatarIcon());
		}


		final ContactNamesArrangement order = ContactNamesArrangement.Companion.fromRawIntValue(BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactDisplayOrder));
		if(order == ContactNamesArrangement.LastNameThenFirstName) {
			// With no last name, the first name goes alone into the first view and its weight is
			// forced to normal; otherwise the last name leads and whichever name is the sort key
			// is bolded.
			if(TextUtils.isEmpty(buddy.getLastName())){
				holder.firstName.setText(buddy.getFirstName());
				holder.secondName.setText(null);
				holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL));
			} else {
				int sortOrder = BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactSortOrder);
				holder.firstName.setText(buddy.getLastName());
				holder.secondName.setText(buddy.getFirstName());
				if (ContactsSortBy.Companion.fromRawIntValue(sortOrder) == ContactsSortBy.FirstName) {
					holder.secondName.setTypeface(holder.secondName.getTypeface(), Typeface.BOLD);
				} else {
					holder.firstName.setTypeface(holder.firstName.getTypeface(), Typeface.BOLD);
				}
			}
		} else {
			holder.firstName.setText(buddy.getFirstName());
			holder.secondName.setText(buddy.getLastName());
			int sortOrder = BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactSortOrder);
			if (ContactsSortBy.Companion.fromRawIntValue(sortOrder) == ContactsSortBy.FirstName) {
				holder.firstName.setTypeface(holder.firstName.getTypeface(), Typeface.BOLD);
				// Sorting by first name with no last name undoes the bold just applied, so a lone
				// first name shows in normal weight.
				if(TextUtils.isEmpty(buddy.getLastName())) holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL));
			} else {
				holder.secondName.setTypeface(holder.secondName.getTypeface(), Typeface.BOLD);
			}
		}

		if(BriaGraph.INSTANCE.getTeams().isBuddyFromTeam(buddy)) {
			holder.communityIcon.setVisibility(View.VISIBLE);
		}
		else {
			// INVISIBLE rather than GONE keeps the icon's space, so rows with and without it stay
			// aligned.
			holder.communityIcon.setVisibility(View.INVISIBLE);
		}

		// A lone name always ends up in the second view; for example, last-name-first with an
		// empty last name leaves "Ann" in firstName and null in secondName, and this moves "Ann"
		// to secondName and empties firstName.
		if(TextUtils.isEmpty(holder.secondName.getText())) {
			holder.secondName.setText(holder.firstName.getText());
			holder.firstName.setText("");
		}

		holder.presence.setImageDrawable(buddy.getPresenceIcon(holder.presence.getContext()));
		holder.note.setText(buddy.getNote(holder.note.getContext()));

		String query = null;
		IFilterableDataProvider<Buddy> provider = getAdvancedDataProvider();
		if(provider != null) {
			query = provider.getSearchQuery();
		}

		// No provider or an empty query leaves the names untinted.
		if(!TextUtils.isEmpty(query)) {
			colorContactNameForQuery(query, holder.firstName, holder.secondName);
		}
	}


	private void colorContactNameForQuery(String query, TextView firstName, TextView secondName) {

		String firstPartOfQuery;
		String secondPartOfQuery;

		// The query splits at its first space: "jo sm" gives "jo" and "sm", while "sm" with no
		// space uses "sm" for both parts.
		int index = query.indexOf(" ");
		if(index > 0) firstPartOfQuery = query.substring(0, index);
		else firstPartOfQuery = query;

		if(index > 0) secondPartOfQuery = query.substring(firstPartOfQuery.length() + 1);
		else secondPartOfQuery = query;

		// the second name is matched against the rest of the query only if the first part matched the first name
		if(!firstPartOfQuery.isEmpty()) {
			String firstText = firstName.getText().toString();
			int indexOfFirstPart = firstText.toLowerCase().indexOf(firstPartOfQuery.toLowerCase());
			// Only a prefix match counts; "John" with "jo" tints characters 0 to 2, and the second
			// name is then matched against "sm".
			if(indexOfFirstPart == 0) {
				mSpannableStringBuilderBuffer.clear();
				mSpannableStringBuilderBuffer.append(firstText);
				mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, indexOfFirstPart, indexOfFirstPart + firstPartOfQuery.length(), 0);
				firstName.setText(mSpannableStringBuilderBuffer);
				query = secondPartOfQuery;
			}
		} else {
			query = secondPartOfQuery;
		}

		if(!query.isEmpty()) {
			String secondText = secondName.getText().toString();
			int indexOfSecondPart = secondText.toLowerCase().indexOf(query.toLowerCase());
			// The rest of the query must start the second text or follow a space: in "Mary Ann",
			// "ann" is found at 5, character 4 is a space, so 5 to 8 is tinted.
			if(indexOfSecondPart == 0
					|| (indexOfSecondPart > 0 && secondText.charAt(indexOfSecondPart - 1) == ' ')) {

				mSpannableStringBuilderBuffer.clear();
				mSpannableStringBuilderBuffer.append(secondText);
				mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, indexOfSecondPart  , indexOfSecondPart + query.length() , 0);
				secondName.setText(mSpannableStringBuilderBuffer);
			}
		}
	}


	public class BuddyViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder{

		View iconsHolder;
		ImageView presence;
		ImageView avatar;
		ImageView communityIcon;
		TextView firstName;
		TextView secondName;
		TextView note;

		BuddyViewHolder(View item) {
			super(item);

			iconsHolder = item.findViewById(R.id.buddy_list_item_buddy_icons_container);
			presence = item.findViewById(R.id.buddy_list_item_presence1);
			avatar = item.findViewById(R.id.buddy_list_item_avatar1);
			communityIcon = item.findViewById(R.id.buddy_list_item_community_icon);
			firstName = item.findViewById(R.id.buddy_list_item_first_name1);
			secondName = item.findViewById(R.id.buddy_list_item_last_name1);
			note = item.findViewById(R.id.buddy_list_item_last_presence_note1);
		}

		/**
		 * A missing bitmap falls back to the default avatar resource.
		 */
		public void setAvatar(Bitmap avatarBmp) {
			if (avatarBmp == null) {
				avatar.setImageResource(R.drawable.default_avatar);
			}
			else {
				avatar.setImageBitmap(avatarBmp);
			}
		}

		@Override
		public boolean hasDivider() {
			return false;
		}
	}
}
