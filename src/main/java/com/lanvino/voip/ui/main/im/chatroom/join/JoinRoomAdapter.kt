/*
 * Shows the rooms that can be joined as a multi-select list, one row per LocalRoomInfo taken from
 * the data provider by position. onUpdateNeeded asks the provider for the item and hands it to the
 * row's bindToModel, which fills in the name, highlighting the search query, plus the creation
 * time, the avatar or check mark, and an expandable description and topic area. Which rows are
 * expanded lives in the State object passed in from outside, not in the recycled view holders.
 * Rows whose room info has not been fetched yet ask the callback to fetch it each time they are
 * bound.
 */
package com.lanvino.voip.ui.main.im.chatroom.join

import android.content.Context
import android.graphics.Bitmap
import android.support.v7.content.res.AppCompatResources
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lanvino.common.controller.im.chatroom.ChatRoomColorBuilder
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.util.getInitials
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.util.ExpandableAreaController
import com.lanvino.common.ui.util.SearchQueryColorizer
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.helpers.isVisible
import com.lanvino.voip.ui.shared.helpers.setVisible
import java.text.SimpleDateFormat

open class JoinRoomAdapter(
        private val settings: Settings,
        private val callback: JoinRoomAdapterCallback,
        private val joinRoomsDataProvider: JoinRoomsDataProvider,
        private val state: State)
    : AbstractMultiSelectRecyclerAdapter<LocalRoomInfo, JoinRoomAdapter.ViewHolder>(joinRoomsDataProvider, R.layout.join_room_item) {

    /**
     * Holds the rooms whose detail area is open. It outlives any single view holder, so a row
     * keeps its expansion when it scrolls away and is rebound.
     */
    class State {
        /**
         * Lookups go through LocalRoomInfo's equals and hashCode, so a rebound row matches only if
         * its new item compares equal to the stored one.
         */
        val expandedItems: MutableSet<LocalRoomInfo> = mutableSetOf()
    }

    interface JoinRoomAdapterCallback {
        fun getRoomInfoFor(accID: String, chatKey: Jid)
    }

    /**
     * Built once in init and shared by every selected row, instead of drawing a bitmap per bind.
     */
    private val mCheckMark : Bitmap
    private var searchQueryColorizer: SearchQueryColorizer

    init {
        // Falls back to 0 when the application has no resources, so the bitmap is then requested
        // at size 0.
        val size = BriaGraph.application.resources?.getDimensionPixelSize(R.dimen.list_item_size_half) ?: 0
        mCheckMark = createSquaredCheckMark(size)
        // Query matches in room names are tinted with the brand tint setting.
        this.searchQueryColorizer = SearchQueryColorizer(Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint)))
    }

    override fun provideNewViewHolder(inflatedView: View, viewType: Int): ViewHolder {
        return ViewHolder(inflatedView)
    }

    override fun onUpdateNeeded(viewHolder: ViewHolder, position: Int) {
        val item = joinRoomsDataProvider.getItemAt(position)
        viewHolder.bindToModel(item)
    }

    inner class ViewHolder(itemView: View) : AbstractRecyclerAdapter.AbstractViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.join_room_item_name)
        private val created: TextView = itemView.findViewById(R.id.join_room_item_created)
        private val initials: TextView = itemView.findViewById(R.id.join_room_item_initials)
        private val selected: ImageView = itemView.findViewById(R.id.join_room_item_squared_avatar)
        private val moreArrow: View = itemView.findViewById(R.id.join_room_item_more)
        private val moreContainer: View = itemView.findViewById(R.id.join_room_item_more_container)
        private val expandableAreaController = ExpandableAreaController(moreArrow, moreContainer) { onExpandChanged(it) }
        private val descriptionLabel: TextView = itemView.findViewById(R.id.join_room_item_description_label)
        private val descriptionValue: TextView = itemView.findViewById(R.id.join_room_item_description_value)
        private val topicLabel: TextView = itemView.findViewById(R.id.join_room_item_topic_label)
        private val topicValue: TextView = itemView.findViewById(R.id.join_room_item_topic_value)

        private var localRoomInfo: LocalRoomInfo? = null

        /**
         * Builds a relative date at day resolution, with the date shown, from the creation time
         * and the current clock, then places it into the localized "created on" string.
         */
        private fun getTimeString(time: Long, context: Context): String {
            val format = SimpleDateFormat("HH:mm")
            val timeString = DateUtils.getRelativeTimeSpanString(
                    time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE) as String
            return context.getString(R.string.tChatRoomCreatedOnTime, timeString)
        }

        fun bindToModel(roomInfo: LocalRoomInfo) {
            localRoomInfo = roomInfo
            name.text = roomInfo.name
            searchQueryColorizer.colorize(name, joinRoomsDataProvider.searchQuery)

            // Only a positive creation time is shown; zero or less gives an empty label.
            if (roomInfo.creationTime > 0) {
                created.text = getTimeString(roomInfo.creationTime, created.context)
            }
            else {
                // Clearing is needed because the holder is recycled, and otherwise the previous
                // room's time would stay visible.
                created.text = ""
            }

            // The selection check uses the adapter position, so a selected row shows the tinted
            // check mark in place of the initials and an unselected row shows the initials again.
            if (isSelected(position)) {
                selected.setImageBitmap(mCheckMark)
                selected.visibility = View.VISIBLE
                initials.visibility = View.GONE
            }
            else {
                selected.visibility = View.GONE
                initials.visibility = View.VISIBLE
            }

            initials.text = roomInfo.name.getInitials()
            // The avatar colour is computed from the room name.
            initials.setBackgroundColor(ChatRoomColorBuilder.getColorFromString(roomInfo.name))

            if (!roomInfo.hasInfo){
                // Runs on every bind until hasInfo turns true, so scrolling may ask the callback
                // again for the same room.
                callback.getRoomInfoFor(roomInfo.accId, roomInfo.jid)
            }

            val expanded = state.expandedItems.contains(roomInfo)
            // Restores the saved state before the text below is set, because the controller is
            // shared across rebinds.
            expandableAreaController.setExpanded(expanded)

            descriptionValue.text = roomInfo.description
            // Each label is shown only while its value has non-blank text, so an empty description
            // or topic hides both parts.
            descriptionValue.setVisible(!descriptionValue.text.isNullOrBlank())
            descriptionLabel.setVisible(descriptionValue.isVisible())

            topicValue.text = roomInfo.topic
            topicValue.setVisible(!topicValue.text.isNullOrBlank())
            topicLabel.setVisible(topicValue.isVisible())

            // The expand arrow is shown only when at least one of the two detail fields has text.
            moreArrow.setVisible(descriptionValue.isVisible() || topicValue.isVisible())
        }

        /**
         * Called by the expandable area controller. It mirrors the new state into the shared set
         * for the room last bound to this holder.
         */
        private fun onExpandChanged(isExpanded : Boolean) {
            // Before the first bind there is no room to record, so the change is ignored.
            if (localRoomInfo == null) {
                return
            }
            if (isExpanded) {
                state.expandedItems.add(localRoomInfo!!)
            } else {
                state.expandedItems.remove(localRoomInfo!!)
            }
        }
    }

    override fun onNewViewHolderReady(viewHolder: ViewHolder?, viewType: Int) {}

    /**
     * Tints the select icon with the brand colour and renders it into a square bitmap of the given
     * side length.
     */
    private fun createSquaredCheckMark (squaredSize: Int): Bitmap {
        val tintColor = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint))

        val drawable = AppCompatResources.getDrawable(BriaGraph.application, R.drawable.ic_chatroom_select)
        return AndroidUtils.drawableToBitmap(BriaGraph.coloring.colorDrawable(drawable, tintColor), squaredSize, squaredSize)
    }
}
