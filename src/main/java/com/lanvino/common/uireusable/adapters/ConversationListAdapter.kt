/*
 * Binds ChatUIData items into conversation list rows, selecting one of two presentations per item.
 * Chat rooms show initials, a lock icon for private rooms, unread and mention markers, and are
 * dimmed when offline. All other chats show an avatar, presence icon, unread count and
 * last-message date. Selection highlighting comes from the multi-select base adapter. Because view
 * holders are recycled, each bind sets the visibility, text and alpha of every view either branch
 * can change.
 */
package com.lanvino.common.uireusable.adapters

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lanvino.common.R
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.util.getInitials
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.util.SearchQueryColorizer
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.uireusable.datatypes.ChatUIData
import com.lanvino.common.util.EmoticonUtils

class ConversationListAdapter(
        layoutId: Int,
        private val settings: ISettingsReader<ESetting>
) : AbstractMultiSelectRecyclerAdapter<ChatUIData, ConversationListAdapter.ConversationViewHolder>(layoutId) {
    /**
     * Looks up each row's child views once per inflated layout, so binding does no view searches.
     */
    class ConversationViewHolder(itemView: View) : AbstractRecyclerAdapter.AbstractViewHolder(itemView) {
        var unreadChatRoom: ImageView = itemView.findViewById(R.id.conversation_list_item_unread_chat_room)
        var mentioned: TextView = itemView.findViewById(R.id.conversation_list_item_mentioned)
        var name: TextView = itemView.findViewById(R.id.conversation_list_item_name)
        var noOfUnreadMsgs: TextView = itemView.findViewById(R.id.conversation_list_item_unread_messages)
        var lastMessage: TextView = itemView.findViewById(R.id.conversation_list_item_last_message)
        var lastMessageDate: TextView = itemView.findViewById(R.id.conversation_list_item_last_message_date)
        var initials: TextView = itemView.findViewById(R.id.conversation_list_item_initials)
        var avatar: ImageView = itemView.findViewById(R.id.conversation_list_item_avatar)
        var presence: ImageView = itemView.findViewById(R.id.conversation_list_item_presence)
    }

    /**
     * The tint comes from BriaGraph.settings, not from the injected settings, and is read once
     * when the adapter is created.
     */
    private val mSearchQueryColorizer: SearchQueryColorizer = SearchQueryColorizer(Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorBrandTint)))
    override fun provideNewViewHolder(inflatedView: View, viewType: Int): ConversationViewHolder {
        return ConversationViewHolder(inflatedView)
    }

    override fun onNewViewHolderReady(viewHolder: ConversationViewHolder, viewType: Int) {}
    override fun onUpdateNeeded(viewHolder: ConversationViewHolder, position: Int) {
        val chat = mDataProvider.getItemAt(position)
        // Both branches set a background so a recycled row never keeps a stale highlight.
        if (isSelected(position)) {
            viewHolder.content.setBackgroundColor(brandColor)
        } else {
            viewHolder.content.setBackgroundColor(Color.WHITE)
        }

        // Hidden by default, and only the chat-room branch can show these again.
        viewHolder.unreadChatRoom.visibility = View.GONE
        viewHolder.mentioned.visibility = View.GONE

        // Multi-user chats use mucName. Other chats join first and last names in the order given
        // by the display-order setting and drop null or blank parts. For example, first "A" and
        // last null gives "A", and last-then-first with "A" and "B" gives "B A".
        val name: String = if (chat.isMultiUserChat) {
            chat.mucName
        } else {
            val contactDisplayOrder = ContactNamesArrangement.fromRawIntValue(settings.getInt(ESetting.ContactDisplayOrder))
            if (contactDisplayOrder == ContactNamesArrangement.LastNameThenFirstName) {
                listOf(chat.lastName, chat.firstName)
                        .filter {
                            !it.isNullOrBlank()
                        }.joinToString(" ")
            } else {
                listOf(chat.firstName, chat.lastName)
                        .filter {
                            !it.isNullOrBlank()
                        }.joinToString(" ")
            }
        }
        viewHolder.name.text = name

        // For chat rooms, the name set above is overwritten with mucName, possibly prefixed.
        if (chat.isChatRoom) {
            viewHolder.avatar.visibility = View.GONE

            // Add indication of current user state (left chat room)
            var mucName = chat.mucName
            if (chat.state == ChatRoomState.LEFT) {
                // The left-room string is prepended directly to the room name, with no separator
                // added here.
                mucName = viewHolder.name.getResources().getString(R.string.tLeftChatRoom) + chat.mucName
            }
            viewHolder.name.text = mucName
            viewHolder.noOfUnreadMsgs.text = ""
            viewHolder.initials.visibility = View.VISIBLE
            // A backgroundColor of -1 leaves the initials background as it was.
            if (chat.backgroundColor != -1) {
                viewHolder.initials.setBackgroundColor(chat.backgroundColor)
            }
            // Initials always come from mucName, never from the prefixed display text.
            viewHolder.initials.text = chat.mucName.getInitials()
            if (chat.isPrivate) {
                viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_black_24dp, 0, 0, 0)
            } else {
                viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
            viewHolder.unreadChatRoom.visibility = if (chat.noOfUnreadMsgs > 0) View.VISIBLE else View.GONE
            viewHolder.presence.visibility = View.GONE
            // The last-message line uses the message text if there is any, otherwise the creation
            // date for owners, otherwise the join date.
            if (chat.getLastMessageText(viewHolder.lastMessage.context).isNotEmpty()) {
                viewHolder.lastMessage.setText(EmoticonUtils.injectEmoticons(chat.getLastMessageText(viewHolder.lastMessage.context)))
            } else if (chat.isUserOwner) {
                viewHolder.lastMessage.text = chat.creationDate
            } else {
                viewHolder.lastMessage.text = chat.joinDate
            }
            // The !! makes this throw if advancedDataProvider is null, so chat-room rows require
            // it to be set.
            mSearchQueryColorizer.colorize(viewHolder.name, advancedDataProvider!!.searchQuery)
            viewHolder.mentioned.setVisibility(if (chat.isMentioned) View.VISIBLE else View.GONE)
            viewHolder.lastMessageDate.visibility = View.GONE
            // Offline rooms are drawn at half opacity on every visible element. Every other state
            // resets them to full opacity.
            val alphaVal = if (chat.state == ChatRoomState.OFFLINE) 0.5f else 1.0f
            viewHolder.name.alpha = alphaVal
            viewHolder.initials.alpha = alphaVal
            viewHolder.mentioned.alpha = alphaVal
            viewHolder.unreadChatRoom.alpha = alphaVal
            viewHolder.lastMessage.alpha = alphaVal
        } else {
            // Non-room rows reset alpha only on name and lastMessage, because initials, the
            // mention marker and the unread icon are hidden in this branch.
            viewHolder.avatar.visibility = View.VISIBLE
            viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            viewHolder.noOfUnreadMsgs.text = chat.noOfUnreadMsgs.toString()
            viewHolder.lastMessage.setText(EmoticonUtils.injectEmoticons(chat.getLastMessageText(viewHolder.lastMessage.context)))
            viewHolder.initials.visibility = View.GONE
            // This branch also covers multi-user chats that are not rooms, and those get the group
            // avatar.
            if (!chat.isMultiUserChat) {
                val avatar = chat.avatar
                if (avatar != null) {
                    viewHolder.avatar.setImageBitmap(avatar)
                } else {
                    viewHolder.avatar.setImageDrawable(viewHolder.avatar.getResources().getDrawable(R.drawable.default_avatar))
                }
            } else {
                viewHolder.avatar.setImageDrawable(viewHolder.avatar.getResources().getDrawable(R.drawable.groupchat_avatar))
            }
            viewHolder.presence.visibility = View.VISIBLE
            viewHolder.presence.setImageResource(chat.statusResId)
            viewHolder.lastMessageDate.visibility = View.VISIBLE
            viewHolder.lastMessageDate.text = chat.lastMessageDate
            viewHolder.name.alpha = 1.0f
            viewHolder.lastMessage.alpha = 1.0f
        }
        // The numeric unread count appears only for non-room chats with a positive count, because
        // rooms use the unreadChatRoom icon instead.
        viewHolder.noOfUnreadMsgs.visibility = if (!chat.isChatRoom && chat.noOfUnreadMsgs > 0) View.VISIBLE else View.GONE
    }
}
