/*
 * Robolectric tests that feed joined-room storage XML to XMPPDataStorageXmlHandler through a
 * standard SAX parser and read back its list of rooms. Tags are built from JoinRoomStorageField so
 * the tests follow the handler's tag names. Each room element becomes one entry, and elements the
 * handler does not know are kept in a map keyed by tag name.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

import android.app.Application
import com.lanvino.common.controller.im.v2.Jid
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import javax.xml.parsers.SAXParserFactory

/** The joined rooms kept in the server storage are read back room by room, unknown fields kept aside. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class XMPPDataStorageXmlHandlerTest {

    private fun parse(xml: String): List<JoinedRoomData> {
        // A fresh handler per parse, so rooms from one document never add to another.
        val handler = XMPPDataStorageXmlHandler()
        SAXParserFactory.newInstance().newSAXParser().parse(xml.byteInputStream(), handler)
        return handler.joinedRooms
    }

    @Test
    fun joinedRoomsAreReadWithTheirFields() {
        // Two rooms: the first has an id, a name, a join time and an unknown element; the second
        // has only an id.
        val rooms = parse("<rooms><room><${JoinRoomStorageField.ROOM_ID.xmlTag}>team@conf.example.org</${JoinRoomStorageField.ROOM_ID.xmlTag}>" +
                "<${JoinRoomStorageField.ROOM_NAME.xmlTag}>Team</${JoinRoomStorageField.ROOM_NAME.xmlTag}>" +
                "<${JoinRoomStorageField.JOIN_TIME.xmlTag}>1700</${JoinRoomStorageField.JOIN_TIME.xmlTag}>" +
                "<extra>x</extra></room><room><${JoinRoomStorageField.ROOM_ID.xmlTag}>b@conf.example.org</${JoinRoomStorageField.ROOM_ID.xmlTag}></room></rooms>")

        assertEquals(2, rooms.size)
        assertEquals(Jid.fromString("team@conf.example.org"), rooms[0].roomJid)
        assertEquals("Team", rooms[0].roomName)
        // The join time text is read as a Long.
        assertEquals(1700L, rooms[0].joinTime)
        assertEquals("x", rooms[0].undefinedElements["extra"])
        // The second room's JID is checked through its fullJid string.
        assertEquals("b@conf.example.org", rooms[1].roomJid.fullJid)
    }

    @Test
    fun badJoinTimeReadsAsZero() {
        // The join time is not a number and there is no room id; the join time falls back to 0
        // rather than failing the parse.
        val rooms = parse("<rooms><room><${JoinRoomStorageField.JOIN_TIME.xmlTag}>soon</${JoinRoomStorageField.JOIN_TIME.xmlTag}></room></rooms>")
        assertEquals(0L, rooms.single().joinTime)
    }
}
