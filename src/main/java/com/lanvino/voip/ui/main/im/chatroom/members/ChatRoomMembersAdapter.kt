/*
 * Binds a chat room's member list to rows that show an avatar or initials, presence, both names
 * with search hits highlighted, and an expandable area with call, message, remove and
 * resend-invitation buttons. The data provider supplies the members and the current search query.
 * The adapter subscribes to the provider, to its observable and to three settings; on any watched
 * setting change it rebuilds the highlight colorizer if the brand tint changed, then redraws. Each
 * ViewHolder reads a caller-owned State to learn which members are expanded and writes back to it
 * when a row opens or closes, so expansion follows the member rather than the recycled row. Clicks
 * go to ActionsHandler with the bound member, while QueriesHandler and State decide which buttons
 * are visible.
 */
package com.lanvino.voip.ui.main.im.chatroom.members

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.util.getInitials
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.ui.tintWithColorRes
import com.lanvino.common.ui.util.ContactsSearchQueryColorizer
import com.lanvino.common.ui.util.ExpandableAreaController
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactUiHelper
import com.lanvino.voip.ui.shared.helpers.setVisible

/**
 * Room role is not worked out here: button visibility comes from queriesHandler, which is called
 * on every bind, and from state, whose flags and expanded set the caller must keep current.
 */
class ChatRoomMembersAdapter constructor(
        private val settings: Settings,
        recyclerView: RecyclerView,
        private val queriesHandler: QueriesHandler,
        val actionsHandler: ActionsHandler,
        private val chatRoomMembersDataProvider: ChatRoomMembersDataProvider,
        private val state: State
) : AbstractMultiSelectRecyclerAdapter<XmppBuddy, ChatRoomMembersAdapter.ViewHolder>(chatRoomMembersDataProvider, R.layout.chat_room_members_list_item) {

    /**
     * Tinted once in init, and the same three Drawable instances are set on the buttons of every
     * holder.
     */
    private val callDrawable: Drawable
    private val messageDrawable: Drawable
    private val removeDrawable: Drawable
    /**
     * This is a var because the settings observer replaces it when the brand tint changes; rows
     * bound after that use the new colour.
     */
    private var searchQueryColorizer: ContactsSearchQueryColorizer
    /**
     * Kept in a field so the adapter holds its own reference to the observer object it registers
     * in init; the two listeners below are kept the same way.
     */
    private val mSettingsObserver: ISettingsObserver
    private val mDataChangeListener = DataChangeListener(this)
    private val dataProviderListener = DataProviderListener(this)

    init {
        val context = recyclerView.context
        callDrawable = getTintedDrawable(context, R.drawable.btn_call_small)
        messageDrawable = getTintedDrawable(context, R.drawable.vccs_message)
        removeDrawable = getTintedDrawable(context, R.drawable.vccs_delite)

        searchQueryColorizer = ContactsSearchQueryColorizer(Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint)))

        mSettingsObserver = object : ISettingsObserver {
            override fun onSettingsChanged(changedSettings: Set<ESetting>) {
                // Only a tint change needs a new colorizer; sort and display order changes just
                // need the redraw below.
                if (changedSettings.contains(ESetting.ColorBrandTint)) {
                    searchQueryColorizer = ContactsSearchQueryColorizer(Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint)))
                }
                notifyDataChanged()
            }
        }

        // Observes the three settings that bindToModel and the colorizer depend on: sort order for
        // the name typeface, display order for name placement, and tint for the highlight.
        settings.attachWeakObserver(mSettingsObserver,
                setOf(ESetting.ContactSortOrder, ESetting.ContactDisplayOrder, ESetting.ColorBrandTint))

        // Two separate subscriptions: one to the provider itself and one to the observable it uses
        // to relay buddy presence and list updates.
        chatRoomMembersDataProvider.attachWeakListener(dataProviderListener)
        chatRoomMembersDataProvider.observable.attachWeakObserver(mDataChangeListener)
    }

    /**
     * Throws at the !! if the resource cannot be loaded; all three button icons are tinted with
     * primary_accent.
     */
    private fun getTintedDrawable(context: Context, @DrawableRes id: Int): Drawable =
            context.getDrawable(id)!!.tintWithColorRes(context, R.color.primary_accent)

    override fun provideNewViewHolder(inflatedView: View, viewType: Int): ViewHolder =
            ViewHolder(inflatedView)

    override fun onUpdateNeeded(viewHolder: ViewHolder, position: Int) {
        // A position with no item leaves the holder showing its previous binding, and its clicks
        // still target the old buddy.
        val item = mDataProvider.getItemAt(position) ?: return
        viewHolder.bindToModel(item)
    }

    /**
     * Nothing to prepare for a new holder; the ViewHolder's own init does all the wiring.
     */
    override fun onNewViewHolderReady(viewHolder: ViewHolder, viewType: Int) {
    }

    inner class ViewHolder(itemView: View) : AbstractRecyclerAdapter.AbstractViewHolder(itemView) {

        private val buddyContainer: View = itemView.findViewById(R.id.chat_room_members_item_buddy_container)
        private val avatar: ImageView = itemView.findViewById(R.id.chat_room_members_item_avatar)
        private val initials: TextView = itemView.findViewById(R.id.chat_room_members_item_initials)
        private val presence: ImageView = itemView.findViewById(R.id.chat_room_members_item_presence_image)
        private val name1: TextView = itemView.findViewById(R.id.chat_room_members_item_name1)
        private val nameSpacer: TextView = itemView.findViewById(R.id.chat_room_members_item_name_spacer)
        private val name2: TextView = itemView.findViewById(R.id.chat_room_members_item_name2)
        private val moreArrow: View = itemView.findViewById(R.id.chat_room_members_item_more)
        private val moreContainer: View = itemView.findViewById(R.id.chat_room_members_item_more_container)
        /**
         * Created before any buddy is bound; onExpandChanged ignores callbacks until bindToModel
         * sets one.
         */
        private val expandableAreaController = ExpandableAreaController(moreArrow, moreContainer, this::onExpandChanged)
        private val btnCall: Button = itemView.findViewById(R.id.chat_room_members_item_action_call)
        private val btnMessage: Button = itemView.findViewById(R.id.chat_room_members_item_action_message)
        private val btnRemove: Button = itemView.findViewById(R.id.chat_room_members_item_action_remove)
        private val btnResendInvitation: Button = itemView.findViewById(R.id.chat_room_members_item_action_resend_invitation)

        private val firstName: TextView
        private val lastName: TextView

        init {
            // name1 is the leading text view; which name goes there depends on the display order setting
            val firstNameThenLastName = ContactNamesArrangement.fromRawIntValue(settings.getInt(ESetting.ContactDisplayOrder)) == ContactNamesArrangement.FirstNameThenLastName
            // The choice is made once per holder, when it is created, from the setting at that
            // moment. For example, with last-name-first order, lastName writes into name1 and
            // firstName into name2.
            firstName = if (firstNameThenLastName) name1 else name2
            lastName = if (firstNameThenLastName) name2 else name1

            // The icons are placed at the start edge, so they follow the layout direction.
            btnCall.setCompoundDrawablesRelativeWithIntrinsicBounds(callDrawable, null, null, null)
            btnMessage.setCompoundDrawablesRelativeWithIntrinsicBounds(messageDrawable, null, null, null)
            btnRemove.setCompoundDrawablesRelativeWithIntrinsicBounds(removeDrawable, null, null, null)

            buddyContainer.setOnClickListener(BuddyClickListener(this))
            btnCall.setOnClickListener(CallClickListener(this))
            btnMessage.setOnClickListener(MessageClickListener(this))
            btnRemove.setOnClickListener(RemoveClickListener(this))
            btnResendInvitation.setOnClickListener(ResendInvitationClickListener(this))
        }

        private var buddy: XmppBuddy? = null

        fun bindToModel(buddy: XmppBuddy) {
            this.buddy = buddy

            // Without a bitmap, the plain circle drawable is shown and the initials text is made
            // visible instead.
            if (buddy.avatarIcon != null) {
                avatar.setImageBitmap(buddy.avatarIcon)
                initials.visibility = View.GONE
            } else {
                initials.visibility = View.VISIBLE
                avatar.setImageDrawable(avatar.context.getDrawable(R.drawable.circle))
            }

            presence.setImageDrawable(buddy.getPresenceIcon(presence.context))

            firstName.text = buddy.firstName
            lastName.text = buddy.lastName

            // Checked after both texts are set. An empty leading name hides that view and the
            // spacer, so only the other name stays visible. For example, with last-name-first
            // order and no last name, only name2 with the first name remains.
            if (name1.text.isNullOrEmpty()) {
                name1.visibility = View.GONE
                nameSpacer.visibility = View.GONE
            } else {
                name1.visibility = View.VISIBLE
                nameSpacer.visibility = View.VISIBLE
            }

            // The input is always the first name followed by the last name, whatever the display
            // order.
            initials.text = (firstName.text.toString() + lastName.text).getInitials()

            ContactUiHelper.signifySortOrderWithTypeface(firstName, lastName, ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder)))

            // Highlights both name views using tokens from the provider's current query, with
            // whichever colorizer the settings observer last set.
            val searchQuery = chatRoomMembersDataProvider.searchQuery
            val matcher = FilterQueryMatcher(searchQuery)
            searchQueryColorizer.colorizeContactQuerySearch(name1, matcher.queryTokens)
            searchQueryColorizer.colorizeContactQuerySearch(name2, matcher.queryTokens)

            // Restores expansion from the shared state, since this holder may last have shown a
            // different member.
            expandableAreaController.setExpanded(state.expandedItems.contains(buddy))
            // Shown only when the vCard and its phone list both exist and the list has entries; a
            // null at either step compares null with false and hides the button.
            btnCall.visibility = if (buddy.vCard?.phoneList?.isEmpty() == false) View.VISIBLE else View.GONE
            // Remove asks queriesHandler live on each bind, while resend below reads the flags
            // stored in State, so the caller must update State for a role change to show on
            // rebind.
            btnRemove.visibility = if (queriesHandler.amIOwner() && queriesHandler.isPrivateRoom()) View.VISIBLE else View.GONE
            btnResendInvitation.setVisible(!state.isPublicRoom && state.isOwner)
        }

        /** Hands the bound member to the actions handler; does nothing before the holder is bound. */
        private inner class BuddyClickListener(private val holder: ViewHolder) : View.OnClickListener {
            override fun onClick(v: View) { holder.buddy?.let { actionsHandler.onBuddyClicked(it) } }
        }

        private inner class CallClickListener(private val holder: ViewHolder) : View.OnClickListener {
            override fun onClick(v: View) { holder.buddy?.let { actionsHandler.onCallClicked(it) } }
        }

        private inner class MessageClickListener(private val holder: ViewHolder) : View.OnClickListener {
            override fun onClick(v: View) { holder.buddy?.let { actionsHandler.onMessageClicked(it) } }
        }

        private inner class RemoveClickListener(private val holder: ViewHolder) : View.OnClickListener {
            override fun onClick(v: View) { holder.buddy?.let { actionsHandler.onRemoveClicked(it) } }
        }

        private inner class ResendInvitationClickListener(private val holder: ViewHolder) : View.OnClickListener {
            override fun onClick(v: View) { holder.buddy?.let { actionsHandler.onResendInvitationClicked(it) } }
        }

        /**
         * Keeps state.expandedItems in step with the row, so a later bind of the same member on
         * any holder reopens it; set membership relies on XmppBuddy equality.
         */
        fun onExpandChanged(isExpanded: Boolean) {
            val buddy = this.buddy ?: return
            val expandedItems = state.expandedItems

            if (isExpanded) {
                expandedItems.add(buddy)
            } else {
                expandedItems.remove(buddy)
            }
        }
    }

    /**
     * Queried on every bind to decide whether the remove button is shown.
     */
    interface QueriesHandler {
        fun amIOwner(): Boolean
        fun isPrivateRoom(): Boolean
    }

    /**
     * Each callback receives the member bound to the holder at the moment of the click.
     */
    interface ActionsHandler {
        fun onBuddyClicked(buddy: XmppBuddy)
        fun onCallClicked(buddy: XmppBuddy)
        fun onMessageClicked(buddy: XmppBuddy)
        fun onRemoveClicked(buddy: XmppBuddy)
        fun onResendInvitationClicked(buddy: XmppBuddy)
    }

    /**
     * Created by the caller and shared by all holders; expandedItems outlives recycled rows for as
     * long as the caller keeps this instance.
     */
    class State {
        var isOwner: Boolean = false
        var isPublicRoom: Boolean = false
        val expandedItems: MutableSet<XmppBuddy> = mutableSetOf()
    }
}
