/*
 * Binds contact search results into the contact row holder: a photo loaded by Glide with a default
 * placeholder, or the check mark when multi-selected, and the names in the configured order with
 * the sort key bolded. With a search query the row shows what matched, either the item's query
 * data prefixed by its type with the match tinted, or tinted name prefixes. Without a query it
 * looks up the SIP buddy linked to the contact on the computation scheduler and shows its presence
 * icon and note on the main thread. Each holder keeps the disposable of its lookup so that the
 * next bind cancels it.
 */
package com.lanvino.common.uireusable.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.contacts.ContactNamesArrangement;
import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.SipBuddy;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.glide.GlideApp;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.kotlin.ListUtils;
import com.lanvino.common.util.t9.ContactDataItem;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import kotlin.Pair;

public class ContactSearchListAdapter extends AbstractContactAdapter<ContactDataItem> {

	private static final String TAG = "ContactSearchListAdapter";

	public ContactSearchListAdapter(RecyclerView view, ISimpleDataProvider<ContactDataItem> dataProvider) {
		super(view, dataProvider);
	}


	@Override
	protected void onUpdateNeeded(ContactViewHolder holder, int position) {
		String query = null;
		IFilterableDataProvider<ContactDataItem> provider = getAdvancedDataProvider();
		if(provider != null) {
			query = provider.getSearchQuery();
		}

		// A null query and an empty query both count as no search.
		boolean isQuery = query != null && !query.isEmpty();

		ContactDataItem item = getDataProvider().getItemAt(position);
		String name = item.getFirstName();
		String lastName = item.getLastName();

		boolean isSelected = isSelected(position);
		if(isSelected) {
			if(getSelectionMode() == SelectionMode.Single) {
				holder.getContent().setBackgroundColor(getBrandColor());
				// The photo is reloaded on every bind, so a recycled holder never keeps another
				// contact's image.
				GlideApp.with(holder.itemPhoto.getContext())
						.load(item.getImageUri()).placeholder(R.drawable.default_avatar)
						.into(holder.itemPhoto);
			} else {
				holder.itemPhoto.setImageDrawable(mCheckMark);
			}
		}
		else {
			if(getSelectionMode() == SelectionMode.Single) {
				holder.getContent().setBackgroundColor(Color.WHITE);
			}
			GlideApp.with(holder.itemPhoto.getContext())
					.load(item.getImageUri()).placeholder(R.drawable.default_avatar)
					.into(holder.itemPhoto);
		}

		// The note starts hidden and is shown again only by query info or by a presence note.
		holder.itemAdditionalNote.setVisibility(View.GONE);

		final ContactNamesArrangement order = ContactNamesArrangement.Companion.fromRawIntValue(BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactDisplayOrder));
		if(order == ContactNamesArrangement.LastNameThenFirstName) {
			// Trimming makes a whitespace-only last name count as missing.
			if(lastName.trim().isEmpty()){
				holder.itemName1.setText(name);
				holder.itemName2.setText("");
				holder.itemName1.setTypeface(Typeface.create(holder.itemName1.getTypeface(), Typeface.NORMAL));
			} else {
				int sortOrder = BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactSortOrder);
				holder.itemName1.setText(lastName);
				holder.itemName2.setText(name);
				if (ContactsSortBy.Companion.fromRawIntValue(sortOrder) == ContactsSortBy.FirstName) {
					holder.itemName2.setTypeface(holder.itemName2.getTypeface(), Typeface.BOLD);
				} else {
					holder.itemName1.setTypeface(holder.itemName1.getTypeface(), Typeface.BOLD);
				}
			}


		}
		else {
			// With a blank first name the trimmed last name is shown alone in itemName1; for
			// example, "  " and "Smith" give "Smith" and "".
			if(name.trim().isEmpty()){
				holder.itemName1.setText(lastName.trim());
				holder.itemName2.setText("");
			} else{
				holder.itemName1.setText(name.trim());
				holder.itemName2.setText(lastName.trim());
			}

			int sortOrder = BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactSortOrder);
			if (ContactsSortBy.Companion.fromRawIntValue(sortOrder) == ContactsSortBy.FirstName) {
				holder.itemName1.setTypeface(holder.itemName1.getTypeface(), Typeface.BOLD);
				// The bold just set is undone when the last name is empty, so a single name shows
				// in normal weight.
				if(TextUtils.isEmpty(lastName)) holder.itemName1.setTypeface(Typeface.create(holder.itemName1.getTypeface(), Typeface.NORMAL));
			} else {
				holder.itemName2.setTypeface(holder.itemName2.getTypeface(), Typeface.BOLD);
			}
		}



		if(isQuery) {
			// Cancelling the pending lookup keeps a presence result from an earlier bind of this
			// recycled holder from landing on top of the query info.
			if (holder.presenceIconDisposable != null) {
				holder.presenceIconDisposable.dispose();
			}
			holder.itemName1.setGravity(Gravity.CENTER);
			holder.itemName2.setGravity(Gravity.CENTER);
			holder.itemAdditionalIcon.setVisibility(View.GONE);
			fillAdditionalQueryInfo(query, holder, item);
		} else {
			// Gravity goes back to centre because an earlier presence note may have moved the
			// names to the bottom.
			holder.itemName1.setGravity(Gravity.CENTER);
			holder.itemName2.setGravity(Gravity.CENTER);
			holder.itemAdditionalNote.setVisibility(View.GONE);
			holder.itemAdditionalIcon.setVisibility(View.GONE);

			if (holder.presenceIconDisposable != null) {
				holder.presenceIconDisposable.dispose();
			}
			// presence of the matching SIP buddy is looked up off the main thread
			holder.presenceIconDisposable = Single.<Pair<Drawable, String>>fromCallable(() -> {
				// Takes the first SipBuddy among all buddies whose contact id equals this item's
				// id.
				Buddy buddy = ListUtils.firstOrNull(
						ListUtils.filter(BriaGraph.INSTANCE.getBuddies().getAllBuddies(), tmpBuddy -> tmpBuddy instanceof SipBuddy),
						buddyItem -> TextUtils.equals(((SipBuddy) buddyItem).getContactId(), item.getId()));
				// A pair of nulls means there is nothing to show; the subscriber then hides the
				// icon and leaves the note hidden.
				if (buddy == null) {
					return new Pair<>(null, null);
				}

				BuddyPresence presenceOther = buddy.getPresence();
				if (presenceOther == null) {
					return new Pair<>(null, null);
				}

				EPresenceStatus presenceStatus = presenceOther.getStatus();
				if (presenceStatus == null) {
					return new Pair<>(null, null);
				}

				Context context = holder.itemName1.getContext();
				if (context == null) {
					return new Pair<>(null, null);
				}

				Drawable presIcon = presenceStatus.getIcon(context);

				String presText = presenceOther.getPresenceNote(context);
				return new Pair<>(presIcon, presText);
			})
					.subscribeOn(Schedulers.computation())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
							presenceInfo -> {
								final Drawable presIcon = presenceInfo.component1();
								final String presText = presenceInfo.component2();

								if (presIcon == null) {
									holder.itemAdditionalIcon.setVisibility(View.GONE);
								} else {
									holder.itemAdditionalIcon.setVisibility(View.VISIBLE);
									// The icon fades in from transparent over 200 ms.
									final TransitionDrawable td = new TransitionDrawable(new Drawable[]{
											new ColorDrawable(holder.itemAdditionalIcon.getContext().getResources().getColor(android.R.color.transparent)),
											presIcon
									});
									// The image shown so far becomes the background, so it stays
									// visible beneath the fade.
									holder.itemAdditionalIcon.setBackground(holder.itemAdditionalIcon.getDrawable());
									holder.itemAdditionalIcon.setImageDrawable(td);
									td.startTransition(200);
								}

								if (!TextUtils.isEmpty(presText)) {
									holder.itemAdditionalNote.setText(presText);
									// Bottom gravity moves the names up to leave room for the note
									// below them.
									holder.itemName1.setGravity(Gravity.BOTTOM);
									holder.itemName2.setGravity(Gravity.BOTTOM);
									holder.itemAdditionalNote.setVisibility(View.VISIBLE);
								}
							},

							throwable -> CrashInDebug.with(TAG, throwable)
					);
		}
	}

	private void fillAdditionalQueryInfo(@NonNull String query, ContactViewHolder holder, ContactDataItem item) {

		// With no query data the index stays 0, so an item that still has a data type takes the
		// prefixed-note path.
		int contactOrPhoneIndex = 0;
		if(!item.getQueryData().isEmpty()) {
			String contactOrPhone = item.getQueryData();
			contactOrPhoneIndex = contactOrPhone.toLowerCase().indexOf(query.toLowerCase());
		}

		// An index of -1 means the query is not in the query data, and no extra line is shown.
		if(contactOrPhoneIndex >= 0) {
			String additional = item.getQueryDataType();
			if(!additional.isEmpty()) {
				colorAdditionalInfo(query, holder, item, contactOrPhoneIndex, additional);
			} else {
				colorContactNameForQuery(query, holder.itemName1, holder.itemName2);
			}
		} else {
			holder.itemAdditionalNote.setVisibility(View.GONE);
		}
	}

	private void colorAdditionalInfo(String query, ContactViewHolder holder, ContactDataItem item, int contactOrPhoneIndex, String additional) {
		String additionalPrefix = additional + ": ";

		mSpannableStringBuilderBuffer.clear();
		mSpannableStringBuilderBuffer.append(additionalPrefix);
		mSpannableStringBuilderBuffer.append(item.getQueryData());

		// For query data "12345", query "34" and type "Home", the match is at 2 and the prefix
		// "Home: " has 6 characters, so characters 8 to 10 of "Home: 12345" are tinted.
		int indexOfQueryPhone = contactOrPhoneIndex + additionalPrefix.length();
		// The span is set only if it fits in the buffer; with empty query data the buffer is just
		// the prefix, so the note shows untinted.
		if(!(indexOfQueryPhone < 0 || mSpannableStringBuilderBuffer.length() < indexOfQueryPhone  + query.length())) {
			mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, indexOfQueryPhone, indexOfQueryPhone + query.length(), 0);
		}

		holder.itemAdditionalNote.setText(mSpannableStringBuilderBuffer);
		holder.itemAdditionalNote.setVisibility(View.VISIBLE);
	}


	private void colorContactNameForQuery(String query, TextView namePart1, TextView namePart2) {

		String firstPartOfQuery;
		String secondPartOfQuery;

		// A query such as "an sm" splits into "an" and "sm", while a query with no space uses the
		// whole text for both parts.
		int index = query.indexOf(" ");
		if(index > 0) firstPartOfQuery = query.substring(0, index);
		else firstPartOfQuery = query;

		if(index > 0) secondPartOfQuery = query.substring(firstPartOfQuery.length() + 1);
		else secondPartOfQuery = query;

		// the second name part is matched against the rest of the query only if the first part matched
		if(!firstPartOfQuery.isEmpty()) {
			String firstText = namePart1.getText().toString();
			int indexOfFirstPart = firstText.toLowerCase().indexOf(firstPartOfQuery.toLowerCase());
			if(indexOfFirstPart == 0) {
				mSpannableStringBuilderBuffer.clear();
				mSpannableStringBuilderBuffer.append(firstText);
				mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, indexOfFirstPart, indexOfFirstPart + firstPartOfQuery.length(), 0);
				namePart1.setText(mSpannableStringBuilderBuffer);
				query = secondPartOfQuery;
			}
		} else {
			query = secondPartOfQuery;
		}

		if(!query.isEmpty()) {
			String secondText = namePart2.getText().toString();
			int indexOfSecondPart = secondText.toLowerCase().indexOf(query.toLowerCase());
			// A match counts only at the start of the text or right after a space, so "ann" tints
			// "Mary Ann" from 5 to 8 but not "Joanne".
			if(indexOfSecondPart == 0
					|| (indexOfSecondPart > 0 && secondText.charAt(indexOfSecondPart - 1) == ' ')) {

				mSpannableStringBuilderBuffer.clear();
				mSpannableStringBuilderBuffer.append(secondText);
				mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, indexOfSecondPart  , indexOfSecondPart + query.length() , 0);
				namePart2.setText(mSpannableStringBuilderBuffer);
			}
		}
	}
}
