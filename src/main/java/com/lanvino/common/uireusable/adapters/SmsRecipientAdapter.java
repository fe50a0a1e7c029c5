/*
 * Binds contact rows for an SMS recipient picker. Each row shows an avatar or check mark, two name
 * lines ordered and emphasized by the contact display and sort settings, and a note with the
 * matched phone type and data. onUpdateNeeded fills the row, then fillAdditionalQueryInfo writes
 * the note and highlights the search query. The highlight goes in the note through
 * colorAdditionalInfo or, when the data does not contain the query, in a name through
 * colorContactNameForQuery. Both highlighters reuse the adapter's shared spannable buffer and
 * color span, clearing the buffer before building new text.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Typeface;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.contacts.ContactNamesArrangement;
import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.glide.GlideApp;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.SmsRecipientsDataProvider;
import com.lanvino.common.util.t9.ContactDataItem;

/**
 * Rows come from an IFilterableDataProvider of ContactDataItem, and that provider's current search
 * query drives the highlighting.
 */
public class SmsRecipientAdapter extends AbstractContactAdapter<ContactDataItem> {

    public SmsRecipientAdapter(RecyclerView recyclerView, IFilterableDataProvider<ContactDataItem> contactsProvider) {
        super(recyclerView, contactsProvider);
    }

    @Override
    protected void onUpdateNeeded(final ContactViewHolder holder, final int position) {
        final IFilterableDataProvider<ContactDataItem> advancedDataProvider = getAdvancedDataProvider();
        // With no filterable provider the query is empty, so fillAdditionalQueryInfo still shows
        // the note but highlights nothing.
        final String query = advancedDataProvider != null ? advancedDataProvider.getSearchQuery() : "";
        ContactDataItem currentContact = getDataProvider().getItemAt(position);
        final String contactFirstName = currentContact.getFirstName();
        final String contactSecondName = currentContact.getLastName();
        // A selected row swaps the avatar for the shared check mark drawable; otherwise Glide
        // loads the contact image and shows the default avatar until it arrives.
        if (isSelected(position)) {
            holder.itemPhoto.setImageDrawable(mCheckMark);
        } else {
            GlideApp.with(holder.itemPhoto.getContext())
                    .load(currentContact.getImageUri())
                    .placeholder(R.drawable.default_avatar)
                    .into(holder.itemPhoto);
        }
        // Last-name-first order: a blank last name leaves the first name alone on the top line in
        // normal weight; otherwise the last name goes on top and the line matching the sort
        // setting is bolded, e.g. sorting by first name bolds the lower line.
        if (ContactNamesArrangement.Companion.fromRawIntValue(BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactDisplayOrder))
                == ContactNamesArrangement.LastNameThenFirstName) {
            if (contactSecondName.trim().isEmpty()) {
                holder.itemName1.setText(contactFirstName);
                holder.itemName2.setText("");
                holder.itemName1.setTypeface(Typeface.create(holder.itemName1.getTypeface(), Typeface.NORMAL));
            } else {
                holder.itemName1.setText(contactSecondName);
                holder.itemName2.setText(contactFirstName);
                if (ContactsSortBy.Companion.fromRawIntValue(BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactSortOrder))
                        == ContactsSortBy.FirstName) {
                    holder.itemName2.setTypeface(holder.itemName2.getTypeface(), Typeface.BOLD);
                } else {
                    holder.itemName1.setTypeface(holder.itemName1.getTypeface(), Typeface.BOLD);
                }
            }
        } else {
            // First-name-first order: the last name moves up alone only when the first name is
            // blank and the last name is not, so a contact with both names blank shows two empty
            // lines.
            if (contactFirstName.trim().isEmpty() && !contactSecondName.trim().isEmpty()) {
                holder.itemName1.setText(contactSecondName.trim());
                holder.itemName2.setText("");
            } else {
                holder.itemName1.setText(contactFirstName.trim());
                holder.itemName2.setText(contactSecondName.trim());
            }
            // Sorting by first name bolds the top line, and a contact with an empty last name is
            // reset to normal weight; the check uses the untrimmed last name, so a whitespace-only
            // last name keeps the bold.
            if (ContactsSortBy.Companion.fromRawIntValue(BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactSortOrder))
                    == ContactsSortBy.FirstName) {
                holder.itemName1.setTypeface(holder.itemName1.getTypeface(), Typeface.BOLD);
                if (TextUtils.isEmpty(contactSecondName))
                    holder.itemName1.setTypeface(Typeface.create(holder.itemName1.getTypeface(), Typeface.NORMAL));
            } else {
                holder.itemName2.setTypeface(holder.itemName2.getTypeface(), Typeface.BOLD);
            }
        }
        // Runs after the names are set because the fallback highlight reads the text already
        // placed in itemName1 and itemName2.
        fillAdditionalQueryInfo(query, holder, currentContact);
    }

    /**
     * The query data type holds a numeric phone type; an empty value is treated as 0, and a
     * non-numeric value makes Integer.valueOf throw NumberFormatException.
     */
    private void fillAdditionalQueryInfo(@NonNull String query, ContactViewHolder holder, ContactDataItem data) {
        String queryDataType = data.getQueryDataType();
        int dataTypeInt;
        if (TextUtils.isEmpty(queryDataType)){
            dataTypeInt = 0;
        } else {
            dataTypeInt = Integer.valueOf(queryDataType);
        }
        String typeName = "";
        // Softphone entries use the app's own label; non-contact entries hide the note and skip
        // all highlighting; any other type gets the platform's label for that phone type.
        if (dataTypeInt == SmsRecipientsDataProvider.SOFTPHONE_TYPE) {
            // softphone entry
            typeName = holder.itemAdditionalNote.getContext().getString(R.string.tPhoneTypeSoftphone);
        } else if (dataTypeInt == SmsRecipientsDataProvider.NON_CONTACT_TYPE) {
            // no additional note for this type
            holder.itemAdditionalNote.setVisibility(View.GONE);
            return;
        } else {
            typeName = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(holder.itemAdditionalNote.getContext().getResources(), dataTypeInt, "");
        }
        // The note reads as the type label, a colon and the matched data, e.g. "Mobile: 5551234";
        // colorAdditionalInfo rebuilds the same layout so its offsets line up.
        String phoneInfo = typeName + ": " + data.getQueryData();
        holder.itemAdditionalNote.setText(phoneInfo);
        holder.itemAdditionalNote.setVisibility(View.VISIBLE);
        // Matching is case-insensitive, and when the data does not contain the query the names are
        // searched instead, so a row matched by name can still show a highlight.
        if (!query.isEmpty()) {
            int start;
            // Empty data gives start -1, so the names are highlighted instead.
            if (data.getQueryData().isEmpty())
                start = -1;
            else
                start = data.getQueryData().toLowerCase().indexOf(query.toLowerCase());
            if (start >= 0) {
                colorAdditionalInfo(query, holder, data, start, typeName);
            } else {
                colorContactNameForQuery(query, holder.itemName1, holder.itemName2);
            }
        }
    }

    /**
     * The match index found in the raw data is shifted by the prefix length: with label "Mobile"
     * the prefix "Mobile: " has 8 characters, so query "123" found at 4 in "5551234" is colored
     * from 12 to 15.
     */
    private void colorAdditionalInfo(String query, ContactViewHolder holder, ContactDataItem data, int start, String typeName) {
        String prefix = typeName + ": ";
        mSpannableStringBuilderBuffer.clear();
        mSpannableStringBuilderBuffer.append(prefix);
        mSpannableStringBuilderBuffer.append(data.getQueryData());
        start += prefix.length();
        mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, start, start + query.length(), 0);
        holder.itemAdditionalNote.setText(mSpannableStringBuilderBuffer);
        holder.itemAdditionalNote.setVisibility(View.VISIBLE);
    }

    /**
     * Only a name that starts with the query is highlighted, and the loop stops at the first such
     * view, so itemName1 wins over itemName2. For example, query "jo" with names "Smith" and
     * "John" colors "Jo" on the second line, while a query found mid-name leaves both lines plain.
     */
    private void colorContactNameForQuery(String query, TextView... contactNames) {
        int textIndex;
        for (TextView tv : contactNames) {
            String originalTest = tv.getText().toString();
            textIndex = originalTest.toLowerCase().indexOf(query.toLowerCase());
            if (textIndex == 0) {// If the beginning of the name matches the search query
                mSpannableStringBuilderBuffer.clear();
                mSpannableStringBuilderBuffer.append(originalTest);
                mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, textIndex, textIndex + query.length(), 0);
                tv.setText(mSpannableStringBuilderBuffer);
                break;
            }
        }
    }
}
