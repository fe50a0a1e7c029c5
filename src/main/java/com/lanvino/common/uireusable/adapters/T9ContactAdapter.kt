/*
 * Binds T9 contact search results into RecyclerView rows: photo, display name, and a note line
 * with the matched number, highlighting the matched characters while a search query is typed. The
 * contrast text color starts from the phone-number background setting, and
 * setViewHolderBackgroundColor replaces both the row background and that color for later binds.
 * onUpdateNeeded sets photo and name, then on a non-empty query calls fillAdditionalQueryInfo.
 * That method writes the note text first and passes the label prefix length on, so number
 * highlights can be shifted past the label. Both highlight methods reuse the inherited span
 * buffer, clearing it each time.
 */
package com.lanvino.common.uireusable.adapters

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.provider.ContactsContract
import android.support.v7.widget.RecyclerView
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.ForegroundColorSpan
import android.view.View

import com.lanvino.common.R
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.contacts.local.provider.ContactQueries
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uireusable.dataprovider.T9DataProvider
import com.lanvino.common.util.Log
import com.lanvino.common.util.t9.T9ListItem

import io.reactivex.Observable

class T9ContactAdapter(recyclerView: RecyclerView) : AbstractContactAdapter<T9ListItem>(recyclerView, null) {
    private val TAG = "T9ContactAdapter"
    /**
     * Separator between label and number; its length (2) is counted in the prefix length returned
     * by populateAdditionalNoteField.
     */
    private val ADDITIONAL_NOTE_COLUMN = ": "
    /**
     * 0 means no override, so new holders keep their layout background.
     */
    private var mViewHolderBackgroundColor: Int = 0
    private var mMultiWindowMode = false
    /**
     * Text color for name and note rows, recomputed whenever the background color is changed
     * through setViewHolderBackgroundColor.
     */
    private var mContrastColor: Int

    init {
        val contactsBackgroundColor = Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorPhoneNumberBackground))
        mContrastColor = Coloring.getContrastColor(contactsBackgroundColor)
    }

    protected override fun onNewViewHolderReady(aViewHolder: ContactViewHolder, aViewType: Int) {
        super.onNewViewHolderReady(aViewHolder, aViewType)
        if (mViewHolderBackgroundColor != 0) {
            aViewHolder.getContent().setBackgroundColor(mViewHolderBackgroundColor)
        }
        // The second name line is emptied once per holder and never filled by this adapter.
        aViewHolder.itemName2.setText("")
        // Keeps the label plus number on one line.
        aViewHolder.itemAdditionalNote.setSingleLine()
    }

    protected override fun onUpdateNeeded(aViewHolder: ContactViewHolder, aPosition: Int) {
        val backgroundColor: Int
        // Without a data provider the row is left with whatever it showed before.
        if (getAdvancedDataProvider() == null) {
            return
        }
        try {
            // The cast throws when the background is not a ColorDrawable; that is only logged, and
            // the rest of the binding still runs.
            val backgroundColorDrawable = aViewHolder.getContent().getBackground() as ColorDrawable
            backgroundColor = backgroundColorDrawable.color
            // Recycled holders get the adapter's current background color again if theirs differs.
            if (backgroundColor != mViewHolderBackgroundColor) {
                aViewHolder.getContent().setBackgroundColor(mViewHolderBackgroundColor)
            }
        } catch (e: Exception) {
            Log.e(TAG, "onUpdateNeeded(): Background color of ViewHolder missing, somehow.", e)
        }

        val advancedDataProvider = getAdvancedDataProvider()
        val item = advancedDataProvider!!.getItemAt(aPosition)
        var imageToShow: Bitmap? = null // default state, see below

        // Try to use bitmap from DataProvider as ContactItem photo:
        val imageBytes = item.getImageBytes()
        if (imageBytes != null) {
            // decodeByteArray returns null for bytes it cannot decode, which falls through to the
            // URI load below.
            imageToShow = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        }
        if (imageToShow != null) {
            aViewHolder.itemPhoto.setImageBitmap(imageToShow)
        } else {
            // No bitmap available, try to use photo URI with caching library:
            GlideApp.with(aViewHolder.itemPhoto.getContext())
                    .load(item.getImageUri())
                    .placeholder(R.drawable.default_avatar)
                    .into(aViewHolder.itemPhoto)
        }
        aViewHolder.itemName1.setText(item.getDisplayName())

        // Set on every bind because mContrastColor may have changed after the holder was created.
        aViewHolder.itemName1.setTextColor(mContrastColor)
        aViewHolder.itemAdditionalNote.setTextColor(mContrastColor)
        // Highlighting and the extra note only apply while a search query is typed; otherwise the
        // note is cleared and hidden.
        if (getAdvancedDataProvider()!!.getSearchQuery().length != 0)
            fillAdditionalQueryInfo(aViewHolder, item)
        else {
            aViewHolder.itemAdditionalNote.text = ""
            aViewHolder.itemAdditionalNote.visibility = View.GONE
        }
    }


    fun setViewHolderBackgroundColor(aBackgroundColor: Int) {
        mViewHolderBackgroundColor = aBackgroundColor
        mContrastColor = Coloring.getContrastColor(mViewHolderBackgroundColor)
    }

    /**
     * Allows to change the layout of the item for multi-window mode.
     */
    fun setMultiWindowMode(aEnabled: Boolean) {
        // Only a real change triggers notifyDataChanged, avoiding a needless full rebind.
        if (mMultiWindowMode != aEnabled) {
            mMultiWindowMode = aEnabled
            notifyDataChanged()
        }
    }

    override fun getItemViewType(aPosition: Int): Int {
        // Every position returns the same type; it only flips between 0 and 1 with multi-window
        // mode.
        return if (mMultiWindowMode) 1 else 0
    }

    private fun fillAdditionalQueryInfo(aViewHolder: ContactViewHolder, aItem: T9ListItem) {
        // Must run before the coloring calls: colorNumberMatch restyles the note text written here
        // and offsets by the returned prefix length.
        val labelPrefixLength = populateAdditionalNoteField(aViewHolder, aItem)
        val queryType = aItem.getMatchType()
        // Name matches highlight the name, number and softphone matches highlight the note; any
        // other match type leaves the note plain.
        if (queryType == ContactQueries.T9Query.MATCH_TYPE_BY_NAME)
            colorT9Match(aViewHolder, aItem)
        else if (queryType == ContactQueries.T9Query.MATCH_TYPE_BY_NUMBER || queryType == ContactQueries.T9Query.MATCH_TYPE_BY_SOFTPHONE)
            colorNumberMatch(aViewHolder, aItem, labelPrefixLength)
    }

    /**
     * This method shows List item additional note based on T9ListItem's match type. To see match colored, use colorT9Match() and
     * @colorNumberMatch() methods.
     * Returns the length of the label prefix shown before the number, or 0 if there is none.
     */
    private fun populateAdditionalNoteField(aViewHolder: ContactViewHolder, aItem: T9ListItem): Int {
        // Needed because onUpdateNeeded hides the note whenever the query is empty.
        if (aViewHolder.itemAdditionalNote.visibility != View.VISIBLE)
            aViewHolder.itemAdditionalNote.visibility = View.VISIBLE

        var noteColumnInfo = ""

        // In multi-window mode no label is built, so the note is the bare number and the prefix
        // length is 0.
        if (!mMultiWindowMode) {
            val matchType = aItem.getMatchType()
            if (matchType == ContactQueries.T9Query.MATCH_TYPE_BY_NAME || matchType == ContactQueries.T9Query.MATCH_TYPE_BY_NUMBER) {
                //type of number matched
                when {
                    aItem.getNumberType() == T9DataProvider.SOFTPHONE_TYPE -> noteColumnInfo = aViewHolder.itemAdditionalNote.getContext().getString(R.string.tPhoneTypeSoftphone)
                    aItem.getNumberType() == T9DataProvider.SIP_ADDRESS_TYPE -> noteColumnInfo = aViewHolder.itemAdditionalNote.getContext().getString(R.string.tSipAddressLabel)
                    else -> {

                        if (aItem.getNumberType() == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                            // Synchronously loads the contact's phones and takes the subtype label
                            // of the first phone whose number equals the item's; no match or any
                            // error yields "".
                            noteColumnInfo = try {
                                //try to find user created number type label, you have to query the contacts label for this
                                BriaGraph.contactsApi.getContact()
                                        .byId(aItem.getContactId())
                                        .withPhones()
                                        .asMaybe()
                                        .flatMapObservable { Observable.fromIterable(it.getPhones()) }
                                        .filter { aItem.getNumber() == it.getNumber() }
                                        .map { it.getSubtypeLabel() }
                                        .blockingFirst("")
                            } catch (error: Exception) {
                                ""
                            }
                        }

                        //if user created label not found use the standard number type label
                        if (aItem.getNumberType() < 0) {
                            // Negative number types are decoded as vCard types with colons
                            // stripped, replacing any custom label found above.
                            noteColumnInfo = T9DataProvider.decodeVCardNumberType(aItem.getNumberType()).getName(aViewHolder.itemAdditionalNote.getContext()).replace(":", "")
                        }

                        if (noteColumnInfo.isEmpty()) {
                            // Falls back to Android's standard label for the type, passing "" as
                            // the custom label text.
                            noteColumnInfo = ContactsContract.CommonDataKinds.Phone.getTypeLabel(aViewHolder.itemAdditionalNote.getContext().getResources(), aItem.getNumberType(), "") as String
                        }
                    }
                }

            } else if (matchType == ContactQueries.T9Query.MATCH_TYPE_BY_SOFTPHONE)
                noteColumnInfo = aViewHolder.itemAdditionalNote.getContext().getString(R.string.tPhoneTypeSoftphone)
            else //this should never happen
                if (ClientConfig.get().isDebugMode)
                    // Outside debug mode an unknown match type just leaves the note as the bare
                    // number.
                    throw RuntimeException("Invalid T9 number match state.")
        }

        // Example: label "Mobile" and number "5551234" give "Mobile: 5551234", and the method
        // returns 6 + 2 = 8.
        val additionalNoteText: String = if (noteColumnInfo.isEmpty())
            aItem.getNumber()
        else "$noteColumnInfo$ADDITIONAL_NOTE_COLUMN${aItem.getNumber()}"
        aViewHolder.itemAdditionalNote.text = additionalNoteText
        return when {
            noteColumnInfo.isNotEmpty() -> noteColumnInfo.length + ADDITIONAL_NOTE_COLUMN.length
            else -> 0
        }
    }

    /**
     * This method highlights the T9 name match in the first label.
     */
    private fun colorT9Match(aViewHolder: ContactViewHolder, aItem: T9ListItem) {
        val itemName1 = aViewHolder.itemName1.getText().toString()
        val t9Provider = getAdvancedDataProvider() as T9DataProvider?
        if (t9Provider != null && t9Provider.getSmartDialNameMatcher() != null) {
            // Name match ranges are keyed by contact id alone.
            val positions = t9Provider.getSmartDialNameMatcher()!!.getSmartDialMatchPositions()[aItem.getContactId()]
            mSpannableStringBuilderBuffer.clear()
            mSpannableStringBuilderBuffer.append(itemName1)
            // With no ranges the loop runs zero times and the name is reset to the plain buffer
            // text.
            for (i in 0 until (positions?.size ?: 0)) {
                val curPos = positions!![i]

                // A span object can be attached to a Spannable only once, so every range after the
                // first needs its own span; the first reuses the shared mForegroundColorSpan.
                if(i > 0) {
                    val foreground = ForegroundColorSpan(mHighlightColor)
                    mSpannableStringBuilderBuffer.setSpan(foreground, curPos.start, curPos.end, SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, curPos.start, curPos.end, SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            // Setting the buffer replaces the plain name set in onUpdateNeeded with the styled
            // copy.
            aViewHolder.itemName1.setText(mSpannableStringBuilderBuffer)
        }
    }

    /**
     * This method highlights the T9 number match in the additional note label.
     */
    private fun colorNumberMatch(aViewHolder: ContactViewHolder, aItem: T9ListItem, aLabelPrefixLength: Int) {
        val t9Provider = getAdvancedDataProvider() as T9DataProvider?
        if (t9Provider != null && t9Provider.getSmartDialNameMatcher() != null) {
            // Number match ranges are keyed by contact id plus "_" plus number, and only the first
            // range is highlighted.
            val positions = t9Provider.getSmartDialNameMatcher()!!.getSmartDialMatchPositions()[aItem.getContactId() + "_" + aItem.getNumber()]
            if (positions != null && positions[0] != null) {
                val matchedPosition = positions[0]
                // Example: a match at 0..3 with prefix 8 becomes 8..11 in "Mobile: 5551234",
                // covering "555".
                val shiftedStart = matchedPosition.start + aLabelPrefixLength
                val shiftedEnd = matchedPosition.end + aLabelPrefixLength
                // Rebuilding from the note's plain string drops any spans left from an earlier
                // bind.
                mSpannableStringBuilderBuffer.clear()
                mSpannableStringBuilderBuffer.append(aViewHolder.itemAdditionalNote.text.toString())
                mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, shiftedStart, shiftedEnd, SPAN_EXCLUSIVE_EXCLUSIVE)
                aViewHolder.itemAdditionalNote.text = mSpannableStringBuilderBuffer
            }
        }
    }
}
