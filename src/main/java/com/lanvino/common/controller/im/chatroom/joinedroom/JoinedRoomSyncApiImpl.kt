/*
 * joinedRooms is the in-memory copy of the list. fetchAndUpdate replaces it from the account's
 * private data and emits it, while the add, remove and update methods change it and then store()
 * writes the whole list back as XML. Every access to the list holds its lock, and the server write
 * happens after the lock is released. Room-read events from chatRepo feed last-viewed fields into
 * updateFields, and destroy ends both that subscription and the emitted stream.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.handler.XmppAccountHandler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import org.xml.sax.InputSource
import java.io.StringReader
import java.util.concurrent.ScheduledExecutorService
import javax.xml.parsers.SAXParserFactory

/**
 * Keeps the chat rooms an XMPP account has joined in the account's private storage on the server,
 * one <room> element each, so every device of the user joins the same rooms and knows how far
 * each room was read. Join and last-viewed times are stored in seconds.
 */
class JoinedRoomSyncApiImpl(
    private val xmppAccount: XmppAccount,
    private val imExecutorService: ScheduledExecutorService,
    private val chatRepo: ChatRepo
) : XmppAccountHandler.XmppAccountHandlerAdapter(), JoinedRoomSyncApi {

    /**
     * Serves as its own lock; find reads it without locking, so every caller of find holds this
     * monitor.
     */
    private val joinedRooms = ArrayList<JoinedRoomData>()
    /**
     * toSerialized lets onNext from the IM executor and onComplete from destroy come from
     * different threads; as a PublishSubject it replays nothing, so only subscribers present at
     * emission get a list.
     */
    private val listChanged: Subject<List<JoinedRoomData>> = PublishSubject.create<List<JoinedRoomData>>().toSerialized()
    private val disposables = CompositeDisposable()

    /**
     * For a read room whose newest message was created at 90500 ms, this yields LAST_VIEWED "90"
     * and that message's id as LAST_VIEWED_ID. Rooms not in joinedRooms, or with no last message,
     * give nothing, and an error ends the subscription.
     */
    init {
        // Reading a room moves its last-viewed mark to the newest message of the room.
        disposables.add(chatRepo.onRoomReadObservable
            .observeOn(Schedulers.from(imExecutorService))
            .subscribe({ rooms ->
                val changes = rooms.filter { room -> synchronized(joinedRooms) { find(room.chatKey) != null } }
                    .mapNotNull { room -> chatRepo.getLastMessageForChatRoom(room.id).blockingGet()?.let { room.chatKey to it } }
                    .flatMap { (chatKey, message) ->
                        listOf(chatKey to (JoinRoomStorageField.LAST_VIEWED to (message.creationTime / 1000).toString()),
                            chatKey to (JoinRoomStorageField.LAST_VIEWED_ID to message.externalId))
                    }
                // Without this check, a batch of only unknown rooms would still rewrite the server
                // data through store().
                if (changes.isNotEmpty()) {
                    updateFields(changes)
                }
            }, { e -> Log.e(TAG, "Room read: " + e.message) }))
    }

    /**
     * Reads the list kept on the server, replaces the local one with it and emits it.
     */
    override fun fetchAndUpdate() {
        // Runs on the IM executor, so the caller returns at once and the private data is read on
        // that thread.
        imExecutorService.execute {
            val rooms = parse(xmppAccount.privateData)
            // Cleared and refilled under one lock, so readers see the old list or the new one,
            // never a mix; an unreadable element replaces the list with an empty one.
            synchronized(joinedRooms) {
                joinedRooms.clear()
                joinedRooms.addAll(rooms)
            }
            Log.d(TAG, "fetched joined rooms: ${rooms.size}")
            // A fresh list, so later changes to joinedRooms don't show in it; the room objects
            // themselves are shared, so updateFields changes are seen through it.
            listChanged.onNext(ArrayList(rooms))
        }
    }

    /**
     * Stored seconds turned into ms: 90 gives 90000, and an unknown room gives 0.
     */
    override fun getLastViewedMessageTimeInMs(chatKey: Jid): Long =
        synchronized(joinedRooms) { find(chatKey)?.lastViewed ?: 0L } * 1000

    override fun getMessageIdOfLastViewedMessage(chatKey: Jid): String =
        synchronized(joinedRooms) { find(chatKey)?.lastViewedMsgId ?: "" }

    /**
     * With lastViewed 90, time 90000 counts as read and 90001 does not; for an unknown room only
     * times up to 0 do.
     */
    override fun isAlreadyRead(chatKey: Jid, time: Long): Boolean = time <= getLastViewedMessageTimeInMs(chatKey)

    override fun updateField(newField: Pair<Jid, Pair<JoinRoomStorageField, String>>) {
        updateFields(listOf(newField))
    }

    /**
     * Fields of rooms that are not in the list are dropped.
     */
    override fun updateFields(newFields: List<Pair<Jid, Pair<JoinRoomStorageField, String>>>) {
        // Pairs apply in list order, so a later pair for the same room and field wins; a time that
        // is not a whole number is stored as 0.
        synchronized(joinedRooms) {
            for ((chatKey, field) in newFields) {
                val room = find(chatKey) ?: continue
                val value = field.second
                when (field.first) {
                    JoinRoomStorageField.ROOM_ID -> room.roomJid = Jid.fromString(value)
                    JoinRoomStorageField.ROOM_NAME -> room.roomName = value
                    JoinRoomStorageField.ROOM_CREATOR -> room.roomCreator = value
                    JoinRoomStorageField.JOIN_TIME -> room.joinTime = value.toLongOrNull() ?: 0L
                    JoinRoomStorageField.LAST_VIEWED -> room.lastViewed = value.toLongOrNull() ?: 0L
                    JoinRoomStorageField.LAST_VIEWED_ID -> room.lastViewedMsgId = value
                }
            }
        }
        store()
    }

    override fun destroy() {
        // After onComplete the subject ignores further onNext, so a fetchAndUpdate after destroy
        // emits nothing.
        disposables.clear()
        listChanged.onComplete()
    }

    override fun joinRoomsListChangedObservable(): Subject<List<JoinedRoomData>> = listChanged

    override fun addJoinedRoom(room: JoinedRoomData) {
        addJoinedRooms(listOf(room))
    }

    /**
     * A room already in the list is replaced by the one given.
     */
    override fun addJoinedRooms(rooms: List<JoinedRoomData>) {
        // Each given room drops every entry with its key before being appended, so a replaced room
        // moves to the end, and among duplicates in one call the last wins.
        synchronized(joinedRooms) {
            rooms.forEach { room ->
                joinedRooms.removeAll { it.hasSameChatKey(room.roomJid) }
                joinedRooms.add(room)
            }
        }
        store()
    }

    override fun removeJoinedRoom(room: JoinedRoomData) {
        synchronized(joinedRooms) {
            joinedRooms.removeAll { it.hasSameChatKey(room.roomJid) }
        }
        store()
    }

    private fun find(chatKey: Jid): JoinedRoomData? = joinedRooms.firstOrNull { it.hasSameChatKey(chatKey) }

    private fun store() {
        val xml = synchronized(joinedRooms) { toXml(joinedRooms) }
        xmppAccount.storePrivateData(xml)
    }

    companion object {
        private const val TAG = "JoinedRoomSyncApiImpl"
        private const val ROOMS_KEY = "joinedRooms"
        private const val NAMESPACE = "storage:joinedrooms"

        /** The rooms held in a stored element; nothing stored, or an unreadable element, gives none. */
        private fun parse(xml: String): List<JoinedRoomData> {
            if (xml.isEmpty()) return emptyList()
            return try {
                val handler = XMPPDataStorageXmlHandler()
                val factory = SAXParserFactory.newInstance()
                // The element comes from the server: no external entity or DTD is loaded for it
                try {
                    // setFeature throws for a feature a parser doesn't know; the empty catch lets
                    // parsing go on with whatever could be set.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                } catch (ignored: Exception) {
                }
                factory.newSAXParser().parse(InputSource(StringReader(xml)), handler)
                handler.joinedRooms
            } catch (e: Exception) {
                Log.e(TAG, "Trouble parsing joined rooms: " + e.message)
                emptyList()
            }
        }

        /** The element stored for the rooms; elements the app does not know are written back. */
        private fun toXml(rooms: List<JoinedRoomData>): String {
            // Tags written from the room's own fields; an undefined element with one of these
            // names is left out, so no tag appears twice in a room.
            val known = JoinRoomStorageField.values().map { it.xmlTag } + XMPPDataStorageXmlHandler.ROOM_KEY
            val xml = StringBuilder("<$ROOMS_KEY xmlns=\"$NAMESPACE\">")
            rooms.forEach { room ->
                xml.append("<${XMPPDataStorageXmlHandler.ROOM_KEY}>")
                element(xml, JoinRoomStorageField.ROOM_ID.xmlTag, room.roomJid.userAtDomain)
                element(xml, JoinRoomStorageField.ROOM_NAME.xmlTag, room.roomName)
                element(xml, JoinRoomStorageField.ROOM_CREATOR.xmlTag, room.roomCreator)
                element(xml, JoinRoomStorageField.JOIN_TIME.xmlTag, room.joinTime.toString())
                element(xml, JoinRoomStorageField.LAST_VIEWED.xmlTag, room.lastViewed.toString())
                element(xml, JoinRoomStorageField.LAST_VIEWED_ID.xmlTag, room.lastViewedMsgId)
                room.undefinedElements.filterKeys { it !in known }.forEach { (tag, value) -> element(xml, tag, value) }
                xml.append("</${XMPPDataStorageXmlHandler.ROOM_KEY}>")
            }
            return xml.append("</$ROOMS_KEY>").toString()
        }

        /**
         * Escapes only <, > and &: "a<b & c" becomes "a&lt;b &amp; c", and quotes are kept as they
         * are.
         */
        private fun element(xml: StringBuilder, tag: String, value: String) {
            xml.append('<').append(tag).append('>')
            value.forEach {
                when (it) {
                    '<' -> xml.append("&lt;")
                    '>' -> xml.append("&gt;")
                    '&' -> xml.append("&amp;")
                    else -> xml.append(it)
                }
            }
            xml.append("</").append(tag).append('>')
        }
    }
}
