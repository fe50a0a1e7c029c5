/*
 * Builds a list of JoinedRoomData from a SAX parse, starting an object at each <room> open tag and
 * appending it when that tag closes. The element stack tracks the innermost open tag so
 * characters() knows which field the text belongs to, while the object stack holds the room being
 * filled; text outside any room is dropped. Known field tags set the matching property, and text
 * under any other tag is kept in undefinedElements under that tag's name.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import java.util.Stack
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/***
 * Collects JoinedRoomData from <room> elements; unknown child elements go to undefinedElements.
 */
class XMPPDataStorageXmlHandler : DefaultHandler() {
    private val mutableJoinedRooms = ArrayList<JoinedRoomData>()
    private val elementStack = Stack<String>()
    private val objectStack = Stack<Any>()

    /**
     * Hands out the backing list itself, so it grows while parsing runs and is complete only once
     * the parse has ended.
     */
    val joinedRooms: List<JoinedRoomData>
        get() = mutableJoinedRooms

    override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        elementStack.push(qName)
        if (ROOM_KEY == qName) {
            objectStack.push(JoinedRoomData())
        }
    }

    /**
     * Rooms are added in the order their closing tags arrive; the element pop runs for every tag
     * so the element stack stays in step with startElement.
     */
    override fun endElement(uri: String?, localName: String?, qName: String?) {
        elementStack.pop()
        if (ROOM_KEY == qName) {
            mutableJoinedRooms.add(objectStack.pop() as JoinedRoomData)
        }
    }

    /**
     * SAX may deliver one text node in several chunks: creator and name append each chunk, while
     * the other fields keep only the last chunk they receive.
     */
    override fun characters(ch: CharArray, start: Int, length: Int) {
        if (objectStack.empty()) return

        val room: JoinedRoomData = objectStack.peek() as JoinedRoomData
        val value = String(ch, start, length)
        val xmlField = currentElement()

        when (xmlField) {
            JoinRoomStorageField.ROOM_ID.xmlTag -> {
                room.roomJid = Jid.fromString(value)
            }
            JoinRoomStorageField.ROOM_CREATOR.xmlTag -> {
                room.roomCreator += value
            }
            JoinRoomStorageField.JOIN_TIME.xmlTag -> {
                try {
                    room.joinTime = value.toLong()
                } catch (e: Exception) {
                    Log.e(TAG, "Trouble Parsing jointime value: $value")
                    room.joinTime = 0L
                }
            }
            JoinRoomStorageField.LAST_VIEWED.xmlTag -> {
                try {
                    room.lastViewed = value.toLong()
                } catch (e: Exception) {
                    Log.e(TAG, "Trouble Parsing lastViewed value: $value")
                    room.lastViewed = 0L
                }
            }
            JoinRoomStorageField.ROOM_NAME.xmlTag -> {
                room.roomName += value
            }
            JoinRoomStorageField.LAST_VIEWED_ID.xmlTag -> {
                room.lastViewedMsgId = value
            }
            else -> {
                room.undefinedElements[currentElement()] = value
            }
        }
    }

    private fun currentElement(): String {
        return elementStack.peek()
    }

    companion object {
        const val ROOM_KEY = "room"
        const val TAG = "XMPPDataStorageXmlHandler"
    }
}
