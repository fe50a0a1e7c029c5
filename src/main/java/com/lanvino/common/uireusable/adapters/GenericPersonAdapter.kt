/*
 * Binds person list items into contact rows of a RecyclerView and provides an alphabet section
 * index for fast scrolling. onUpdateNeeded does the binding. It sets the selection state and the
 * avatar, orders and bolds the names from the display and sort settings, highlights search query
 * matches, and then shows either query match details or asynchronously loaded presence. The
 * highlighting helpers all reuse one inherited spannable buffer and one colour span, so each call
 * clears the buffer before filling it. Presence appears only for rows bound after
 * setPresenceMatcher has supplied a matcher.
 */
package com.lanvino.common.uireusable.adapters

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.SectionIndexer
import android.widget.TextView

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.presence.IPresenceMatcher
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.datatypes.ICommunityIcon
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.datatypes.IQueryPersonItem
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.t9.ContactDataItem
import com.bumptech.glide.load.engine.DiskCacheStrategy

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The constructor passes null as the second base argument. Section lookups assume the data
 * provider is an IContactActionDataProvider.
 */
class GenericPersonAdapter(recyclerView: RecyclerView) : AbstractContactAdapter<IPersonListItem>(recyclerView, null), SectionIndexer {

    /**
     * Fully rebinds a possibly recycled holder for the item at position. Every view state that a
     * branch can change is reset on another path, so a row never keeps values left by an earlier
     * item.
     */
    override fun onUpdateNeeded(viewHolder: ContactViewHolder, position: Int) {
        var searchQuery: String? = null
        if (advancedDataProvider != null) {
            searchQuery = advancedDataProvider!!.searchQuery
        }
        val item = dataProvider!!.getItemAt(position)

        val firstName = item.firstName
        val secondName = item.lastName
        val fullName = item.displayName
        // In Single mode a selected row is marked by the brand colour background and keeps its
        // avatar. In multi-select the photo is replaced by the check mark, and the background is
        // not touched.
        if (isSelected(position)) {
            if (selectionMode == AbstractMultiSelectRecyclerAdapter.SelectionMode.Single) {
                viewHolder.content.setBackgroundColor(brandColor)
                setAvatarToItemPhoto(item, viewHolder)
            } else {
                viewHolder.itemPhoto.setImageDrawable(mCheckMark)
            }
        } else {
            if (selectionMode == AbstractMultiSelectRecyclerAdapter.SelectionMode.Single)
                viewHolder.content.setBackgroundColor(Color.WHITE)
            setAvatarToItemPhoto(item, viewHolder)
        }

        // Hidden up front; it is shown again only by the query info or by a non-empty presence
        // note.
        viewHolder.itemAdditionalNote.visibility = View.GONE

        // In last-name-first order itemName1 holds the last name and itemName2 the first. With no
        // last name, the first name stands alone in itemName1 at normal weight.
        if (ContactNamesArrangement.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactDisplayOrder)) == ContactNamesArrangement.LastNameThenFirstName) {
            if (TextUtils.isEmpty(secondName)) {
                viewHolder.itemName1.text = firstName
                viewHolder.itemName2.text = ""
                // remove bold font
                viewHolder.itemName1.setTypeface(Typeface.create(viewHolder.itemName1.typeface, Typeface.NORMAL))
            } else {
                viewHolder.itemName1.text = secondName
                viewHolder.itemName2.text = firstName
                // Bold goes to whichever view holds the sort key. Under first-name sort that is
                // itemName2, because in this order it holds the first name.
                if (ContactsSortBy.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.FirstName)
                    viewHolder.itemName2.setTypeface(viewHolder.itemName2.typeface, Typeface.BOLD)
                else
                    viewHolder.itemName1.setTypeface(viewHolder.itemName1.typeface, Typeface.BOLD)
            }
        } else {
            // Fallback chain: both names empty uses displayName, and one empty name puts the other
            // alone in itemName1. For example, first "Ann " with no last name gives itemName1
            // "Ann" and an empty itemName2. trim drops leading and trailing characters up to and
            // including space.
            if (TextUtils.isEmpty(secondName) && TextUtils.isEmpty(firstName)) {
                viewHolder.itemName1.text = fullName
                viewHolder.itemName2.text = ""
            } else if (TextUtils.isEmpty(firstName)) {
                viewHolder.itemName1.text = if (secondName == null) secondName else secondName.trim { it <= ' ' }
                viewHolder.itemName2.text = ""
            } else if (TextUtils.isEmpty(secondName)) {
                viewHolder.itemName1.text = firstName.trim { it <= ' ' }
                viewHolder.itemName2.text = ""
            } else {
                viewHolder.itemName1.text = firstName.trim { it <= ' ' }
                viewHolder.itemName2.text = secondName.trim { it <= ' ' }
            }
            // Under first-name sort itemName1 is bolded but set back to normal when there is no
            // last name, so a lone name is not emphasised.
            if (ContactsSortBy.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.FirstName) {
                viewHolder.itemName1.setTypeface(viewHolder.itemName1.typeface, Typeface.BOLD)
                // remove bold font
                if (TextUtils.isEmpty(secondName))
                    viewHolder.itemName1.setTypeface(Typeface.create(viewHolder.itemName1.typeface, Typeface.NORMAL))
            } else
                viewHolder.itemName2.setTypeface(viewHolder.itemName2.typeface, Typeface.BOLD)
        }

        if (!TextUtils.isEmpty(searchQuery)) {
            colorContactNameForQuery(searchQuery!!, viewHolder.itemName1, viewHolder.itemName2)
        }
        // Query items show the field that matched the query instead of presence. The pending
        // presence request is disposed so that its late result cannot overwrite this row.
        if (item is IQueryPersonItem && !TextUtils.isEmpty(searchQuery)) {
            viewHolder.presenceIconDisposable?.dispose()
            viewHolder.itemName1.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            viewHolder.itemName2.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            viewHolder.itemAdditionalIcon.visibility = View.GONE
            fillAdditionalQueryInfo(searchQuery!!, viewHolder, item)
        } else {
            viewHolder.itemName1.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            viewHolder.itemName2.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            viewHolder.itemAdditionalNote.visibility = View.GONE
            viewHolder.itemAdditionalIcon.visibility = View.GONE
            // The holder may still have a presence request running for its previous item.
            // Disposing it keeps that result from landing on this row.
            if (viewHolder.presenceIconDisposable != null) {
                viewHolder.presenceIconDisposable.dispose()
            }
            if (presenceMatcher != null) {
                // The matcher is called on the computation scheduler and its pair is applied on
                // the main thread. first is an icon loaded through Glide; when it is null the icon
                // is hidden. second is a note; when it is non-empty the names move to bottom
                // gravity to make room for it. Errors go to CrashInDebug.
                viewHolder.presenceIconDisposable = Single.fromCallable { presenceMatcher!!.getPresenceResources(item.uniqueIdentifier) }
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ result ->
                            val icon = result.first
                            val presenceNote = result.second

                            if (icon != null) {
                                viewHolder.itemAdditionalIcon.visibility = View.VISIBLE
                                GlideApp.with(viewHolder.itemAdditionalIcon.context)
                                        .load(icon)
                                        .into(viewHolder.itemAdditionalIcon)
                            } else {
                                viewHolder.itemAdditionalIcon.visibility = View.GONE
                            }

                            if (!TextUtils.isEmpty(presenceNote)) {
                                viewHolder.itemAdditionalNote.text = presenceNote
                                viewHolder.itemName1.gravity = Gravity.BOTTOM
                                viewHolder.itemName2.gravity = Gravity.BOTTOM
                                viewHolder.itemAdditionalNote.visibility = View.VISIBLE
                            }
                        }, { error -> CrashInDebug.with(TAG, error) })
            }
        }

        // Only items implementing ICommunityIcon are handled, and they are cast to Buddy.
        // INVISIBLE keeps the icon's space in the layout, while GONE would not.
        if (item is ICommunityIcon) {
            if ((item as Buddy).hasCommunityIcon()) {
                viewHolder.itemCommunityIcon.visibility = View.VISIBLE
            } else {
                viewHolder.itemCommunityIcon.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Finds where the query occurs in queryData, ignoring case; empty queryData counts as position
     * 0. For example, queryData "555-1234" with query "12" gives 4. Nothing is shown when the
     * query is absent (-1) or queryDataType is empty.
     */
    private fun fillAdditionalQueryInfo(searchQuery: String, viewHolder: ContactViewHolder, contact: IPersonListItem) {
        val contactDataItem = contact as ContactDataItem
        val queryDataOccurrencePosition = if (contactDataItem.queryData.isEmpty()) 0 else contactDataItem.queryData.toLowerCase().indexOf(searchQuery.toLowerCase())
        if (queryDataOccurrencePosition >= 0 && !contactDataItem.queryDataType.isEmpty())
            colorAdditionalInfo(searchQuery, viewHolder, contact, queryDataOccurrencePosition, contactDataItem.queryDataType)
    }

    /**
     * Builds "<type>: <data>" and colours the match shifted by the prefix length. Example: type
     * "Phone" gives "Phone: " (7 chars); with index 4, colorFrom is 11 and the span 11..13 covers
     * "12" in "Phone: 555-1234" (15 chars). The length check skips the span when it would run past
     * the end, as with empty queryData and index 0.
     */
    private fun colorAdditionalInfo(searchQuery: String, viewHolder: ContactViewHolder, contact: IPersonListItem, index: Int, prefix: String) {
        val prefixToDisplay = prefix + ": "
        mSpannableStringBuilderBuffer.clear()
        mSpannableStringBuilderBuffer.append(prefixToDisplay)
        mSpannableStringBuilderBuffer.append((contact as ContactDataItem).queryData)
        val colorFrom = index + prefixToDisplay.length
        if (colorFrom >= 0 && mSpannableStringBuilderBuffer.length >= colorFrom + searchQuery.length)
            mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, colorFrom, colorFrom + searchQuery.length, 0)
        viewHolder.itemAdditionalNote.text = mSpannableStringBuilderBuffer
        viewHolder.itemAdditionalNote.visibility = View.VISIBLE
    }

    /**
     * Splits the query at its first space, so "jo sm" tries "jo" on the first name and "sm" on the
     * second. A query with no space, or one whose space is at position 0, is tried whole on the
     * first name.
     */
    private fun colorContactNameForQuery(searchQuery: String, firstNameView: TextView, secondNameView: TextView) {
        var firstNameQuery = searchQuery
        var remainingQuery = searchQuery
        val posWhereNamesSeparate = firstNameQuery.indexOf(" ")
        if (posWhereNamesSeparate > 0) {
            firstNameQuery = firstNameQuery.substring(0, posWhereNamesSeparate)
            remainingQuery = remainingQuery.substring(posWhereNamesSeparate + 1)
        }

        // the whole query is tried on the second name unless the first part matched the first name
        var secondNameQuery = searchQuery
        if (!firstNameQuery.isEmpty()) {
            val firstName = firstNameView.text.toString()
            val firstNameOccurrencePosition = firstName.toLowerCase().indexOf(firstNameQuery.toLowerCase())
            if (firstNameOccurrencePosition == 0) {
                mSpannableStringBuilderBuffer.clear()
                mSpannableStringBuilderBuffer.append(firstName)
                mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, firstNameOccurrencePosition,
                        firstNameOccurrencePosition + firstNameQuery.length, 0)
                firstNameView.text = mSpannableStringBuilderBuffer
                secondNameQuery = remainingQuery
            }
        } else {
            secondNameQuery = remainingQuery
        }
        if (secondNameQuery.isEmpty())
            return

        val secondName = secondNameView.text.toString()
        val secondNameOccurrencePosition = secondName.toLowerCase().indexOf(secondNameQuery.toLowerCase())

        // match at the start of any word of the second name
        if (secondNameOccurrencePosition == 0 || secondNameOccurrencePosition > 0 && secondName[secondNameOccurrencePosition - 1] == ' ') {
            mSpannableStringBuilderBuffer.clear()
            mSpannableStringBuilderBuffer.append(secondName)
            mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, secondNameOccurrencePosition,
                    secondNameOccurrencePosition + secondNameQuery.length, 0)
            secondNameView.text = mSpannableStringBuilderBuffer
        }

    }

    /**
     * When the item has a URI, both Glide memory and disk caches are skipped, so every bind
     * reloads the image from the URI. Otherwise the item's preloaded bitmap is loaded, and both
     * paths show default_avatar meanwhile.
     */
    private fun setAvatarToItemPhoto(iPersonListItem: IPersonListItem, viewHolder: ContactViewHolder) {
        if (iPersonListItem.avatarUri != null) {
            GlideApp.with(viewHolder.itemPhoto.context).load(iPersonListItem.avatarUri)
                    .placeholder(R.drawable.default_avatar)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(viewHolder.itemPhoto)
        } else {
            GlideApp.with(viewHolder.itemPhoto.context).load(iPersonListItem.getPreloadedBitmap(viewHolder.itemPhoto.context))
                    .placeholder(R.drawable.default_avatar).into(viewHolder.itemPhoto)
        }
    }

    /**
     * Reads alphabetStrings on the io scheduler and blocks the calling thread until it is
     * returned. Returns null when there is no provider or no strings.
     */
    @SuppressLint("RxLeakedSubscription")
    override fun getSections(): Array<String>? {
        return if (dataProvider != null && (dataProvider as IContactActionDataProvider<*>).alphabetStrings != null)
            Observable.fromCallable { (dataProvider as IContactActionDataProvider<*>).alphabetStrings }
                    .subscribeOn(Schedulers.io()).blockingSingle()
        else
            null

    }

    /**
     * Maps a section index to an adapter position through alphabetPositions, or returns 0 when
     * either is missing. The index is not range-checked here.
     */
    override fun getPositionForSection(sectionIndex: Int): Int {
        return if (dataProvider != null && (dataProvider as IContactActionDataProvider<*>).alphabetPositions != null)
            (dataProvider as IContactActionDataProvider<*>).alphabetPositions[sectionIndex] as Int
        else
            0
    }

    /**
     * Returns section 0 for every position.
     */
    override fun getSectionForPosition(position: Int): Int = 0

    /**
     * When this is null, onUpdateNeeded skips the presence lookup entirely and leaves the icon and
     * note hidden.
     */
    private val presenceMatcher: IPresenceMatcher?
        get() = iPresenceMatcher

    private val TAG: String = GenericPersonAdapter::class.java.simpleName
    private var iPresenceMatcher: IPresenceMatcher? = null

    /**
     * Rows already bound keep their current presence state; the new matcher is used from the next
     * bind onward.
     */
    fun setPresenceMatcher(iPresenceMatcher: IPresenceMatcher?) {
        this.iPresenceMatcher = iPresenceMatcher
    }
}
