/*
 * Holds one row of a chat message list. It is built from a room-database Message, from an
 * InstantMessageData record, or by the companion's divider factories. Both record constructors
 * copy ids, timestamps, status and attachment details, then derive msgType from the numeric
 * status; msgType in turn decides how getMessage renders the text. The date, time and message
 * strings are computed lazily on first read and cached in private fields. Equality and hashing use
 * id plus msgType, while sorting uses only time.
 */
package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.graphics.Bitmap
import android.text.format.DateUtils

import com.lanvino.common.R
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.articles.ArticleResult
import com.lanvino.common.controller.im.filetransfer.FileTransferUtils
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.getStatusPrefix
import com.lanvino.common.controller.im.storiodb.entities.isIncomingReceived
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFT
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.mdm.Factories

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class MessageListItemData : Comparable<MessageListItemData> {
    var rawText: String = ""
    var jid: String = ""
    var participantName: String = ""
    var avatar: Bitmap? = null
    /**
     * dateString and timeString are both filled by calculateDateFormat on the first read of
     * either. An empty cache triggers recomputation, so the relative date is fixed at that first
     * read and does not follow the clock afterwards.
     */
    val dateString: String
        get() {
            if (_dateString.isEmpty()) {
                calculateDateFormat()
            }
            return _dateString
        }
    val timeString: String
        get() {
            if (_timeString.isEmpty()) {
                calculateDateFormat()
            }
            return _timeString
        }

    private var _dateString: String = ""
    private var _timeString: String = ""

    var articleTitle: String? = null

    var articleDetails: String? = null

    var articleUrl: String = ""

    var articlePhotoUrl: String? = null

    var isRoomInviteLink: Boolean = false

    var isVccsInviteLink: Boolean = false

    var isRead: Boolean = true

    var externalId: String = ""
    var selected: Boolean = false

    var conversationId: Long = -1

    var filePath: String? = ""

    var fileName: String? = ""

    var fileSize: String? = ""

    var fileExtension: String? = ""

    var status: Int = -1
    var isOutgoingRoomInvite: Boolean = false
    var roomInviteName: String = ""
    var roomInviteJid: String = ""
    var id: Long = 0
    var time: Long = 0
    var msgType = 0
    var modTime: Long = 0
    var error: Boolean = false
    var isRoom: Boolean = false
    private var _text: String? = null

    var checkedForArticle: Boolean = false

    var buddyVisible: Boolean = false

    var displayName: String? = null

    var oldMessage: MessageListItemData? = null

    var deleted: Boolean = false

    var fileTransferProgress: Int = 0


    /**
     * Used by the divider factories; status stays -1 and rawText stays empty, so only msgType and
     * time shape what the row shows.
     */
    constructor(id: Long, time: Long, messageType: Int) {
        this.id = id
        this.time = time
        this.msgType = messageType
        isRead = true
    }

    constructor(imData: Message) {
        this.id = imData.id
        conversationId = imData.chatId
        this.status = imData.status
        this.msgType = getTypeFromStatus(imData.status)
        this.time = imData.creationTime
        this.modTime = imData.modificationTime
        this.rawText = imData.text
        this.participantName = imData.remoteAddress
        this.jid = imData.remoteAddress
        // 3 and 5 are the failed outgoing statuses
        this.error = imData.status == 3
                || imData.status == 5
        // Only incoming messages can be unread; an outgoing or local message counts as read
        // whatever its stored read state.
        this.isRead = (imData.readState == MessageReadState.READ)
                || (this.msgType != MESSAGE_TYPE_INCOMING)
        this.externalId = imData.externalId
        this.filePath = imData.filePath
        // Attachment fields are filled only for a non-empty path. Setting checkedForArticle marks
        // the item as already examined for an article.
        if (!this.filePath.isNullOrEmpty()) {
            val attach: File = Factories.getIOFactory().newFile(imData.filePath)
            this.fileName = attach.name
            this.fileExtension = attach.extension
            this.fileSize = FileTransferUtils.readableFileSize(imData.fileSize)
            this.checkedForArticle = true
        }
        this.deleted = imData.deleted
        this.fileTransferProgress = imData.fileProgress
        // isRoom is set only by this constructor, so rows built from InstantMessageData keep
        // false.
        isRoom = true
    }

    constructor(imData: InstantMessageData) {
        // The !! operators throw NullPointerException when the record has no id or conversation
        // id.
        this.id = imData.id!!
        this.conversationId = imData.conversationId!!
        this.status = imData.status
        this.msgType = getTypeFromStatus(imData.status)
        this.time = imData.time
        this.modTime = imData.modTime
        this.rawText = imData.message
        this.participantName = imData.remoteAddress
        this.jid = imData.remoteAddress
        // 3 and 5 are the failed outgoing statuses
        this.error = (imData.status == 3
                || imData.status == 5)
        this.isRead = imData.isRead
        this.externalId = imData.externalId
        this.filePath = imData.filePath
        if (!this.filePath.isNullOrEmpty()) {
            val attach: File = Factories.getIOFactory().newFile(imData.filePath)
            this.fileName = attach.name
            this.fileExtension = attach.extension
            this.fileSize = FileTransferUtils.readableFileSize(imData.fileSize)
            this.checkedForArticle = true
        }
        deleted = imData.deleted
        fileTransferProgress = imData.fileTransferState
    }

    /**
     * The result is computed once and cached in _text, so the context is used only on the first
     * call. A divider with negative time (see buildNoMoreMessagesDivider) shows the
     * no-more-messages string; any other divider shows its dateString.
     */
    fun getMessage(context: Context): String {
        if (_text == null) {
            _text = when (msgType) {
                MESSAGE_TYPE_LOCAL -> ImHelper.formatLocalMessage(
                    context,
                    rawText
                )

                MESSAGE_TYPE_DIVIDER -> if (time < 0) context.resources.getString(
                    R.string.tNoMoreMessages
                ) else dateString

                else -> rawText
            }
        }
        return _text ?: rawText
    }

    // outgoing status codes
    val isOutgoing: Boolean
        get() = (status == 2
                || status == 3
                || status == 6
                || status == 1
                || status == 4
                || status == 5)

    // incoming status codes
    fun isIncoming(): Boolean =
        status == 11 || status == 10 || status == 12

    val isLocal: Boolean
        get() = status == 20

    /**
     * The date is relative to the current time with day granularity. The time uses
     * SimpleDateFormat with the default locale and time zone, for example 14:05.
     */
    private fun calculateDateFormat() {
        val sdf = SimpleDateFormat("HH:mm")
        _dateString = DateUtils.getRelativeTimeSpanString(
            time,
            System.currentTimeMillis(),
            DateUtils.DAY_IN_MILLIS,
            DateUtils.FORMAT_SHOW_DATE
        ) as String
        _timeString = sdf.format(Date(time))
    }


    /**
     * Consistent with hashCode below: two rows with the same id and msgType are equal even when
     * their text or status differ.
     */
    override fun equals(other: Any?): Boolean =
            if (other is MessageListItemData) id == other.id && msgType == other.msgType else false

    /**
     * Both parts are required: a url with a null or empty title is not treated as an article.
     */
    fun containsArticle(): Boolean = articleUrl.isNotEmpty() && articleTitle.isNullOrEmpty().not()

    /**
     * Examples: status 2 gives OUTGOING, 15 gives INCOMING and 20 gives LOCAL. Any negative
     * status, such as the default -1, falls into the first branch and gives OUTGOING. isIncoming
     * only accepts 10 to 12, so status 15 gives MESSAGE_TYPE_INCOMING while isIncoming() is false.
     */
    private fun getTypeFromStatus(status: Int): Int {
        var msgType = MESSAGE_TYPE_INCOMING
        msgType = if (status < 10) { //outgoing - phone -> remote
            MESSAGE_TYPE_OUTGOING
        } else if (10 <= status && 19 >= status) { //incoming - remote -> phone
            MESSAGE_TYPE_INCOMING
        } else if (status == 20) { //local message
            MESSAGE_TYPE_LOCAL
        } else if (getStatusPrefix() == 256) { //outgoing FT
            MESSAGE_TYPE_OUTGOING_FILE_TRANSFER
        } else if (getStatusPrefix() == 768) { //incoming FT
            MESSAGE_TYPE_INCOMING_FILE_TRANSFER
        } else if (getStatusPrefix() == 512) { //outgoing Image
            MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER
        } else if (getStatusPrefix() == 1024) { //incoming Image
            MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER
        } else {
            MESSAGE_TYPE_INCOMING
        }
        return msgType
    }

    /**
     * isVccsInviteLink is only ever switched on here, never back to false. A later result
     * overwrites all article fields, including with nulls.
     */
    fun addArticleResult(result: ArticleResult) {
        if (result.isVccs) isVccsInviteLink = true
        articleDetails = result.details
        articlePhotoUrl = result.photoUrl
        articleTitle = result.title
        articleUrl = result.url
        checkedForArticle = true
    }

    /**
     * Forwarding is allowed only for transfers that are either outgoing or incoming-received, as
     * judged by the imported extension functions.
     */
    fun isTransferValidForForwarding(): Boolean =
            isTransfer() && (isOutgoingFT() || isIncomingReceived())

    /**
     * Ordering uses time alone, so two rows that are not equal can still compare as 0 when their
     * times match.
     */
    override fun compareTo(other: MessageListItemData): Int =
            if (other.time > time) -1 else if (other.time == time) 0 else 1

    override fun hashCode(): Int = 31 * id.hashCode() + msgType

    /**
     * Returns true only for local messages whose text before the first '|' is exactly LEFT or
     * JOINED. For example, "JOINED|x" gives true, while "|x" and "JOINEDX|x" give false.
     */
    fun isJoinedLeavedLocalMessage(): Boolean {
        if (msgType != MESSAGE_TYPE_LOCAL) return false

        val i = rawText.indexOf("|", startIndex = 0, ignoreCase = false)
        if (i == -1) {
            return false
        }

        val substring = rawText.substring(0, i)

        if (substring.isEmpty()) {
            return false
        }

        // The hash-code switch only narrows the candidates; the exact string comparison in each
        // branch decides the result.
        return when (substring.hashCode()) {
            2332679 -> substring == "LEFT"
            -2101200055 -> substring == "JOINED"
            else -> false
        }
    }

    companion object {
        private const val TAG = "MessageListItemData"
        const val MESSAGE_TYPE_INCOMING: Int = 0
        const val MESSAGE_TYPE_OUTGOING: Int = 1
        const val MESSAGE_TYPE_LOCAL: Int = 3
        const val NO_MORE_MESAGES_ID: Long = -1000
        const val MESSAGE_TYPE_COMPOSING: Int = 4
        const val MESSAGE_TYPE_DIVIDER: Int = 5

        const val MESSAGE_TYPE_INCOMING_FILE_TRANSFER: Int = 6
        const val MESSAGE_TYPE_OUTGOING_FILE_TRANSFER: Int = 7
        const val MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER: Int = 8
        const val MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER: Int = 9

        const val MESSAGE_TYPE_ROOM_INVITATION: Int = 10

        /**
         * id and time are both set to the local midnight of the given time, so two dividers for
         * the same day are equal and hash alike. The divider sorts before later messages of that
         * day, and compares as 0 with a message stamped exactly at midnight.
         */
        fun buildDateDivider(time: Long): MessageListItemData {
            val dayStartTime = ImpsUtils.getLocalMidnightTime(time)
            return MessageListItemData(dayStartTime, dayStartTime, MESSAGE_TYPE_DIVIDER)
        }

        /**
         * A time of -1 makes getMessage return the no-more-messages text and makes compareTo sort
         * this row before any row with a non-negative time.
         */
        fun buildNoMoreMessagesDivider(): MessageListItemData {
            return MessageListItemData(NO_MORE_MESAGES_ID, -1L, MESSAGE_TYPE_DIVIDER)
        }
    }
}
