/*
 * Builds the conversation-list rows for one of three tabs (chat rooms, IM conversations or SMS
 * conversations), chosen by filterType. provideFullDataSet reads IImData synchronously and wraps
 * each room or conversation in a ConversationListItemData. For SMS conversations it also starts an
 * asynchronous contact lookup. That lookup later rewrites the row's name and photo in place and
 * calls fireOnDataLoaded so listeners redraw. Changing filterType calls refilter on the base
 * class, and a text query keeps rows whose room name or description contains it.
 */
package com.lanvino.voip.ui.main.im

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils

import com.lanvino.common.controller.collaboration.utils.matcher.MatcherKey
import com.lanvino.common.controller.collaboration.utils.matcher.OnParticipantMatchedListener
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatch
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.IImData
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.v2.AbstractChat
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.datatypes.ChatUIData
import com.lanvino.common.uireusable.datatypes.ConversationListItemData
import com.lanvino.common.util.Log

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.HashMap

class ConversationListDataProvider(val imData: IImData, val context: Context, val settings: Settings, val buddies: Buddies) : AbstractFilterableListDataProvider<ChatUIData>(),
        OnParticipantMatchedListener {

    companion object {
        const val TAG = "ConversationListDataProvider"
    }

    enum class FilterType {
        IM,
        SMS,
        CHAT_ROOM
    }

    /**
     * Starts on the IM tab. The setter ignores an assignment of the current value, so only a real
     * tab change refilters.
     */
    var filterType: FilterType = FilterType.IM
        set(value) {
            if (field != value) {
                field = value
                refilter()
            }
        }

    private val disposables = CompositeDisposable()
    /**
     * Rows waiting for a participant match, keyed by matcher key; onParticipantMatched looks rows
     * up here.
     */
    private val mPendingMatch = HashMap<MatcherKey, ChatUIData>()

    /**
     * Runs on the calling thread and can block it: the chat-room branch waits on the repository
     * with blockingGet.
     */
    override fun provideFullDataSet(): List<ChatUIData> {
        val dataSet = ArrayList<ChatUIData>()

        if (filterType == FilterType.CHAT_ROOM) {
            val allChatRooms = imData.chatRepo.getAllChatRooms().blockingGet(); //from repository, blocks the calling thread
            for (chatRoom in allChatRooms) {
                dataSet.add(ConversationListItemData(context, chatRoom))
            }
        }else {
            val conversations: Collection<ImConversationData>
            conversations = if (filterType == FilterType.IM) {
                // Group chats are left out of the IM list only when both chat-room settings are
                // true; otherwise every IM conversation is kept.
                if (isChatRoomEnabled) {
                    this.imData.allImConversationsByModTime.filter {
                        !it.isGroupChat
                    }
                } else {
                    this.imData.allImConversationsByModTime
                }
            } else if (filterType == FilterType.SMS) {
                this.imData.allSmsConversationsByModTime
            } else {
                // Reached only if FilterType gains a value with no branch here, since CHAT_ROOM is
                // handled by the outer if.
                throw IllegalArgumentException("Unexpected filter: $filterType")
            }
            for (imConData in conversations) {
                val chatUIData = ConversationListItemData(context, imConData)

                // The contact lookup starts before the empty-date check below, so it runs even for
                // a row that is then dropped.
                if (imConData.isSMSType) {
                    val participant = imConData.participants
                    val number = BuddyKeyUtils.getImAdressFromNewBuddyKey(participant)
                    findContactByNumberAsync(chatUIData, number)
                }

                // The id is asserted non-null, so a conversation without an id throws
                // NullPointerException and aborts the whole list build.
                chatUIData.noOfUnreadMsgs = this.imData.getNumberOfUnreadMessagesForConversation(imConData.id!!)

                // TextUtils.isEmpty treats both null and an empty string as empty, and such rows
                // are left out of the result.
                if (!TextUtils.isEmpty(chatUIData.lastMessageDate)) {
                    dataSet.add(chatUIData)
                }
            }
        }
        return dataSet
    }

    /**
     * Only XMPP and SIP chats are considered. Each participant whose buddy key resolves in buddies
     * gets the buddy's names, avatar and the buddy itself. Unresolved participants keep their
     * current fields.
     */
    private fun matchBuddies(chats: ArrayList<out AbstractChat>) {
        val participants = chats.filter {
            listOf(ChatType.XMPP, ChatType.SIP).contains(it.type)
        }.flatMap {
            it.participants
        }

        participants.forEach { p ->
            val buddy = buddies.getBuddyByNewKey(p.buddyKey)
            buddy?.let {
                p.firstName = it.firstName
                p.lastName = it.lastName
                p.avatar = it.avatarIcon
                p.cachedBuddy = it
            }
        }
    }

    /**
     * Matches the room name or the description, case-insensitively.
     */
    override fun provideFilteredDataSet(fullDataSet: List<ChatUIData>, query: String): List<ChatUIData> {
        // Both sides are lowercased with the default locale on every comparison. An empty query
        // keeps every row, because any string contains the empty string.
        return fullDataSet.filter { data ->
            (data.mucName.toLowerCase().contains(query.toLowerCase())) ||
            (data.roomDescription.toLowerCase().contains(query.toLowerCase()))
        }
    }

    /**
     * Only a row already stored in mPendingMatch under the match key is updated; other keys are
     * ignored.
     */
    override fun onParticipantMatched(matched: ParticipantMatch) {
        Log.d(TAG, "onParticipantMatched: ")
        val chatUIData = mPendingMatch[matched.key]
        if (chatUIData != null) {
            chatUIData.updateDisplayData(matched.displayName, matched.photo)
            chatUIData.isContactMatched = true
            fireOnDataLoaded(isEmpty)
        }
    }

    /**
     * True only when both settings are true; it is read afresh on each call, so a settings change
     * applies at the next full data build.
     */
    private val isChatRoomEnabled: Boolean
        get() = (settings.getBool(ESetting.FeaturePersistentChatRooms) &&
                settings.getBool(ESetting.PersistentChatRoomsEnabled))

    //region Matchers
    private fun findContactByNumberAsync(conversationListItemData: ChatUIData?, number: String) {
        // Runs the lookup and the photo fetch on the io scheduler and returns to the main thread,
        // where the row is updated.
        BriaGraph.contactsApi.getContact()
                .byNumber(number)
                .asMaybe()
                .map { contact -> Pair<Contact, Bitmap?>(contact, contact.getPhotoAsMaybe(context).blockingGet()) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Pair<Contact, Bitmap?>> { (contact, photo) ->
                    if (conversationListItemData != null) {
                        // This mutates a row object already returned from provideFullDataSet, and
                        // fireOnDataLoaded then tells listeners to show it. A contact without a
                        // photo arrives with a null Bitmap, because blockingGet on an empty Maybe
                        // returns null.
                        conversationListItemData.updateDisplayData(contact.displayName, photo)
                        conversationListItemData.isContactMatched = true
                        fireOnDataLoaded(isEmpty)
                    }
                }, Consumer<Throwable> { e ->
                    Log.d(TAG, "findContactByNumberAsync: " + e.message)
                })
    }
    //endregion
}
