/*
 * Binds call log items from a data provider into three kinds of rows: a group card, a plain call
 * detail row, and a call detail row with recording controls. getItemViewType picks the kind from
 * the item model. provideNewViewHolder builds the matching holder, and onUpdateNeeded fills it by
 * dispatching on the holder's recorded view type, so those three methods must agree on the type
 * constants. The owner sets the click and context-menu callbacks as nullable properties. Binding
 * wraps each set callback in a small listener that looks up the row's adapter position when the
 * event fires and forwards it.
 */
package com.lanvino.voip.ui.main.calllog

import android.graphics.Color
import android.support.v7.widget.CardView
import android.view.ContextMenu
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter.AbstractViewHolder
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.kotlin.setGone
import com.lanvino.common.util.kotlin.setInvisible
import com.lanvino.common.util.kotlin.setVisible
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.helpers.setVisible
import de.hdodenhof.circleimageview.CircleImageView

/**
 * The three layouts handed to the base class are listed in the same order as the type constants 0,
 * 1 and 2 below: group, content, then content with recording.
 */
class CallLogListAdapter(
        dataProvider: ISimpleDataProvider<CallLogItemModel>
) : AbstractRecyclerAdapter<CallLogItemModel, AbstractViewHolder>(dataProvider,
        R.layout.calllog_list_item_group, R.layout.calllog_list_item_content,
        R.layout.calllog_list_item_content_record) {

    companion object {
        private const val TAG = "CallLogListAdapter"
        /**
         * Values returned by getItemViewType and later read back through viewHolder.itemViewType
         * in onUpdateNeeded; a new row kind needs a constant here, a layout above, a branch in
         * provideNewViewHolder and a branch in onUpdateNeeded.
         */
        private const val TYPE_ITEM_GROUP = 0
        private const val TYPE_ITEM_CONTENT = 1
        private const val TYPE_ITEM_CONTENT_RECORD = 2
    }

    /**
     * Read and decoded once when the adapter is built, so a later change to the brand color
     * setting only shows in a newly created adapter.
     */
    private val mBrandColor = Coloring.decodeColor(
            BriaGraph.settings.getStr(ESetting.ColorBrandDefault))

    /**
     * Callbacks are read at bind time in the update methods, so assigning one after rows are bound
     * reaches only rows bound afterwards; their return values are ignored by the wrapper
     * listeners.
     */
    var onCreateContextMenuListener: ((menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?, position: Int) -> Any)? = null

    var onItemClickListener: ((view: View, position: Int) -> Any)? = null
    var onItemContactButtonClickListener: ((view: View, position: Int) -> Any)? = null
    var onItemCallButtonClickListener: ((view: View, position: Int) -> Any)? = null

    var onItemSaveRecordButtonClickListener: ((view: View, position: Int) -> Any)? = null
    var onItemDeleteRecordButtonClickListener: ((view: View, position: Int) -> Any)? = null
    var onItemShareRecordButtonClickListener: ((view: View, position: Int) -> Any)? = null
    var onItemPlayRecordButtonClickListener: ((view: View, position: Int) -> Any)? = null

    /**
     * The item must exist here, because the non-null assertion throws on a null item. This differs
     * from onUpdateNeeded, which tolerates null.
     */
    override fun getItemViewType(position: Int): Int {
        val model = getItemAt(position)!!
        // Order matters: a group item maps to type 0 before the record check is reached. A
        // CallLogContentItem with isRecordInfoVisible true gives 2, and every other item gives 1.
        return when {
            model.isGroup() -> TYPE_ITEM_GROUP
            model is CallLogContentItem && model.isRecordInfoVisible -> TYPE_ITEM_CONTENT_RECORD
            else -> TYPE_ITEM_CONTENT
        }
    }

    /**
     * Builds the holder class that onUpdateNeeded later casts to, so each branch must match the
     * cast for the same type; any value outside 0..2 throws.
     */
    override fun provideNewViewHolder(inflatedView: View, viewType: Int): AbstractViewHolder = when (viewType) {
        TYPE_ITEM_GROUP -> GroupViewHolder(inflatedView)
        TYPE_ITEM_CONTENT -> ContentViewHolder(inflatedView)
        TYPE_ITEM_CONTENT_RECORD -> ContentRecordViewHolder(inflatedView)
        else -> throw RuntimeException("Unexpected viewType [$viewType]")
    }

    /**
     * Views are looked up in the holder constructors and listeners are attached on every bind, so
     * nothing is left to do once a holder is created.
     */
    override fun onNewViewHolderReady(viewHolder: AbstractViewHolder, viewType: Int) {
        /* no implementation needed */
    }

    /**
     * A null item is reported through CrashInDebug and the row is left unbound with whatever it
     * last showed.
     */
    override fun onUpdateNeeded(viewHolder: AbstractViewHolder, position: Int) {
        val dataItem = getItemAt(position) ?: run {
            CrashInDebug.with(TAG, "Item at position $position is null, something went wrong")
            return
        }

        // The casts rely on getItemViewType having produced this holder's type from the same item,
        // for example a CallLogGroupItem always reaching type 0 and a GroupViewHolder.
        when (viewHolder.itemViewType) {
            TYPE_ITEM_GROUP -> updateGroupViewHolder(viewHolder as GroupViewHolder, dataItem as CallLogGroupItem)
            TYPE_ITEM_CONTENT -> updateContentViewHolder(viewHolder as ContentViewHolder, dataItem as CallLogContentItem)
            TYPE_ITEM_CONTENT_RECORD -> updateContentRecordViewHolder(viewHolder as ContentRecordViewHolder, dataItem as CallLogContentItem)
        }
    }

    /**
     * Sets every view on each call, including the hide paths, because a recycled holder still
     * carries the previous row's images, visibility and listeners.
     */
    private fun updateGroupViewHolder(viewHolder: GroupViewHolder, dataItem: CallLogGroupItem) {
        // Selection is shown only through the card background: brand color when selected, white
        // otherwise.
        viewHolder.cardView.setCardBackgroundColor(if (dataItem.isSelected) mBrandColor else Color.WHITE)
        viewHolder.displayName.text = dataItem.displayName
        // The icon strip is cleared before the current call types are added, so a recycled row
        // does not keep the prior row's icons. A layout is requested because the child count
        // changed.
        viewHolder.callTypeIcons.run {
            if (dataItem.isCallTypeIconsVisible) {
                setVisible()
                clear()
                dataItem.callTypes.forEach {
                    add(it)
                }
                requestLayout()
            } else {
                setGone()
            }
        }
        viewHolder.callInfo.run {
            this.text = dataItem.callInfo
            this.setVisible(dataItem.isCallInfoVisible)
        }
        // For conferences the round photo is hidden and emptied. Otherwise the precedence is
        // contact bitmap, then voicemail icon, then default avatar. For example, a voicemail entry
        // that has a contact photo shows the photo.
        viewHolder.contactPhotoCircle.run {
            this.setVisible(!dataItem.isConference)
            if (dataItem.isConference) {
                this.setImageDrawable(null)
            } else {
                when {
                    dataItem.contactPhoto != null -> this.setImageBitmap(dataItem.contactPhoto)
                    dataItem.isVoiceMail -> this.setImageResource(R.drawable.ic_voice_mail)
                    else -> this.setImageResource(R.drawable.default_avatar)
                }
            }
        }
        // Shown only for conferences, as the mirror of the round photo. The hostedCollab flag
        // chooses between the two conference icons, and a non-conference row has its image
        // cleared.
        viewHolder.contactPhotoSquare.run {
            this.setVisible(dataItem.isConference)
            when {
                dataItem.isConference && !dataItem.hostedCollab -> this.setImageResource(R.drawable.ic_calllog_conference)
                dataItem.isConference && dataItem.hostedCollab -> this.setImageResource(R.drawable.ic_calllog_hosted_conference)
                else -> this.setImageDrawable(null)
            }
        }
        // A resource id of 0 means no presence. The icon becomes invisible rather than gone, so
        // the row keeps its layout space either way.
        viewHolder.contactPresence.run {
            val resId = dataItem.presenceResId
            this.setImageResource(resId)
            when (resId) {
                0 -> this.setInvisible()
                else -> this.setVisible()
            }
        }
        // Uses invisible rather than gone, so the space for the indicator stays reserved when
        // there is no recording.
        viewHolder.recordIndicator.run {
            if (dataItem.isRecordIndicatorVisible) {
                this.setVisible()
            } else {
                this.setInvisible()
            }
        }
        // Anonymous entries always hide the call button, whatever isCallButtonVisible says; only
        // named entries follow that flag.
        viewHolder.callButton.run {
            if (dataItem.isAnonymous()) {
                this.setInvisible()
            } else {
                this.setVisible(dataItem.isCallButtonVisible)
            }
        }
        // The check uses the text as set on the view, so both an empty and a whitespace-only
        // account name remove the line.
        viewHolder.callAccount.run {
            this.text = dataItem.accountName
            if (this.text.isBlank()) setGone() else setVisible()
        }
        // A new wrapper is created on every bind and holds the holder, not the position, so the
        // position is looked up only when the menu opens.
        onCreateContextMenuListener?.let {
            viewHolder.cardView.setOnCreateContextMenuListener(
                    GroupCardContextMenuListener(it, viewHolder))
        }
        onItemClickListener?.let {
            viewHolder.cardView.setOnClickListener(
                    GroupCardClickListener(it, viewHolder))
        }
        onItemContactButtonClickListener?.let {
            viewHolder.contactPhotoCircle.setOnClickListener(
                    GroupContactPhotoClickListener(it, viewHolder))
        }
        onItemCallButtonClickListener?.let {
            viewHolder.callButton.setOnClickListener(
                    GroupCallButtonClickListener(it, viewHolder))
        }

    }

    /**
     * Has no listeners; interaction for these rows comes only from the recording variant or from
     * the group card.
     */
    private fun updateContentViewHolder(viewHolder: ContentViewHolder, dataItem: CallLogContentItem) {
        viewHolder.callTypeIcon.setImageResource(dataItem.callTypeIconResId)
        viewHolder.callInfo.text = dataItem.getCallInfoText(viewHolder.callInfo.context)
        viewHolder.callDate.run {
            this.text = dataItem.getCallDate(context)
            // Colored dates, as decided by the model, are drawn in pure red; all others use the
            // gray600 resource color.
            this.setTextColor(if (dataItem.isCallDateColored) Color.RED else resources.getColor(R.color.gray600))
        }
        viewHolder.callDuration.run {
            this.text = dataItem.getCallDuration(context)
            this.setVisible(dataItem.isCallDurationVisible)
        }
        viewHolder.callForwardedInfo.run {
            this.text = dataItem.getCallForwardedInfo(context)
            this.setVisible(dataItem.isCallForwardedInfoVisible)
        }
    }

    /**
     * Unlike the plain content row, this leaves the date color and forwarded info untouched and
     * adds the recording info line and four action buttons.
     */
    private fun updateContentRecordViewHolder(viewHolder: ContentRecordViewHolder, dataItem: CallLogContentItem) {
        viewHolder.callTypeIcon.setImageResource(dataItem.callTypeIconResId)
        viewHolder.callInfo.text = dataItem.getCallInfoText(viewHolder.callInfo.context)
        viewHolder.callDate.text = dataItem.getCallDate(viewHolder.callDate.context)
        viewHolder.callDuration.run {
            this.text = dataItem.getCallDuration(context)
            this.setVisible(dataItem.isCallDurationVisible)
        }
        viewHolder.recordInfo.text = dataItem.getRecordInfo(viewHolder.recordInfo.context)
        // Only the save button's visibility depends on the item; the delete, share and play
        // buttons keep their layout visibility.
        viewHolder.saveButton.run {
            this.setVisible(dataItem.isSaveButtonVisible)
        }

        // Each button gets its own wrapper, so the owner tells the actions apart by which callback
        // fires, with the row position as the argument.
        onItemDeleteRecordButtonClickListener?.let {
            viewHolder.deleteButton.setOnClickListener(
                    ContentRecordDeleteClickListener(it, viewHolder))
        }
        onItemSaveRecordButtonClickListener?.let {
            viewHolder.saveButton.setOnClickListener(
                    ContentRecordSaveClickListener(it, viewHolder))
        }
        onItemShareRecordButtonClickListener?.let {
            viewHolder.shareButton.setOnClickListener(
                    ContentRecordShareClickListener(it, viewHolder))
        }
        onItemPlayRecordButtonClickListener?.let {
            viewHolder.playButton.setOnClickListener(
                    ContentRecordPlayClickListener(it, viewHolder))
        }
    }

    /**
     * All three overrides return false. Clicks and the context menu reach the owner only through
     * the listeners the adapter attaches to the card and its inner views.
     */
    class GroupViewHolder(itemView: View) : AbstractViewHolder(itemView) {
        override fun hasDivider() = false
        override fun isClickable() = false
        override fun isLongClickable() = false
        val cardView: CardView = itemView.findViewById(R.id.calllog_list_item_group_card)
        val displayName: TextView = itemView.findViewById(R.id.calllog_list_item_group_display_name)
        val callAccount: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_account)

        val callTypeIcons: CallTypeView = itemView.findViewById(R.id.calllog_list_item_group_call_type_icons)
        val callInfo: TextView = itemView.findViewById(R.id.calllog_list_item_group_call_info)
        val contactPhotoCircle: CircleImageView = itemView.findViewById(R.id.calllog_list_item_group_contact_photo_circle)
        val contactPhotoSquare: ImageView = itemView.findViewById(R.id.calllog_list_item_group_contact_photo_square)
        val contactPresence: ImageView = itemView.findViewById(R.id.calllog_list_item_group_contact_presence)
        val recordIndicator: ImageView = itemView.findViewById(R.id.calllog_list_item_group_record_indicator)
        val callButton: ImageView = itemView.findViewById(R.id.calllog_list_item_group_call_button)
    }

    class ContentViewHolder(itemView: View) : AbstractViewHolder(itemView) {
        override fun hasDivider() = false
        override fun isClickable() = false
        override fun isLongClickable() = false
        val callTypeIcon: ImageView = itemView.findViewById(R.id.calllog_list_item_content_call_type_icon)
        val callInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_info)
        val callDuration: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_duration)
        val callDate: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_date)
        val callForwardedInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_forwarded_info)
    }

    class ContentRecordViewHolder(itemView: View) : AbstractViewHolder(itemView) {
        override fun hasDivider() = false
        override fun isClickable() = false
        override fun isLongClickable() = false
        val callTypeIcon: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_call_type_icon)
        val callInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_call_info)
        val callDuration: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_call_duration)
        val callDate: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_call_date)
        val recordInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_file_info)
        val deleteButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_delete_button)
        val saveButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_save_button)
        val shareButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_share_button)
        val playButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_play_button)
    }

    /**
     * Reads adapterPosition when the menu is created, not at bind time, so the position stays
     * right after items above are inserted or removed without a rebind. It can be
     * RecyclerView.NO_POSITION (-1), which is passed on unchanged.
     */
    private class GroupCardContextMenuListener(private val listener: ((menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?, position: Int) -> Any),
                                               private val viewHolder: GroupViewHolder) : View.OnCreateContextMenuListener {
        override fun onCreateContextMenu(menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?) {
            val position = viewHolder.adapterPosition
            listener.invoke(menu, view, menuInfo, position)
        }
    }

    /**
     * Same late position lookup as the context menu listener; the owner receives -1 when the
     * holder no longer has an adapter position.
     */
    private class GroupCardClickListener(
            private val listener: ((view: View, position: Int) -> Any),
            private val viewHolder: GroupViewHolder)
        : View.OnClickListener {
        override fun onClick(view: View) {
            val position = viewHolder.adapterPosition
            listener.invoke(view, position)
        }
    }

    /**
     * Fires only from the round contact photo, which updateGroupViewHolder hides for conferences,
     * so conference rows cannot trigger it.
     */
    private class GroupContactPhotoClickListener(
            private val listener: (view: View, position: Int) -> Any,
            private val viewHolder: GroupViewHolder)
        : View.OnClickListener {
        override fun onClick(view: View) {
            val position = viewHolder.adapterPosition
            listener.invoke(view, position)
        }
    }

    /**
     * Fires only while the call button is visible. Anonymous rows and rows with
     * isCallButtonVisible false leave it hidden.
     */
    private class GroupCallButtonClickListener(
            private val listener: (view: View, position: Int) -> Any,
            private val viewHolder: GroupViewHolder)
        : View.OnClickListener {
        override fun onClick(view: View) {
            val position = viewHolder.adapterPosition
            listener.invoke(view, position)
        }
    }

    /**
     * Forwards the delete tap with the position looked up at click time. Acting on that item is
     * left to the owner's callback.
     */
    private class ContentRecordDeleteClickListener(
            private val listener: (view: View, position: Int) -> Any,
            private val viewHolder: ContentRecordViewHolder)
        : View.OnClickListener {
        override fun onClick(view: View) {
            val position = viewHolder.adapterPosition
            listener.invoke(view, position)
        }
    }

    /**
     * Reachable only when isSaveButtonVisible left the save button shown for this row.
     */
    private class ContentRecordSaveClickListener(
            private val listener: (view: View, position: Int) -> Any,
            private val viewHolder: ContentRecordViewHolder)
        : View.OnClickListener {
        override fun onClick(view: View) {
            val position = viewHolder.adapterPosition
            listener.invoke(view, position)
        }
    }

    /**
     * Like the other record listeners, it ignores the callback's return value and adds no handling
     * of its own.
     */
    private class ContentRecordShareClickListener(
            private val listener: (view: View, position: Int) -> Any,
            private val viewHolder: ContentRecordViewHolder)
        : View.OnClickListener {
        override fun onClick(view: View) {
            val position = viewHolder.adapterPosition
            listener.invoke(view, position)
        }
    }

    /**
     * Forwards the play tap with the current adapter position; playback itself happens in the
     * owner's callback.
     */
    private class ContentRecordPlayClickListener(
            private val listener: (view: View, position: Int) -> Any,
            private val viewHolder: ContentRecordViewHolder)
        : View.OnClickListener {
        override fun onClick(view: View) {
            val position = viewHolder.adapterPosition
            listener.invoke(view, position)
        }
    }
}
