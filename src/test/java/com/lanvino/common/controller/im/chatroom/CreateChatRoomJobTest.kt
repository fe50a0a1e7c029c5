/*
 * Job test of creating a chat room on a registered XMPP account. It waits first for registration
 * and then for the account's chat-room service, because these are two separate asynchronous steps.
 * ChatRoomFieldValidator is checked on a nameless room and a valid one, then the valid room is
 * created through the chat room API. The test polls the chat repository until the room is stored
 * and active, then reads the room's configuration back from the server through the SDK. A second
 * account is added afterwards, and the test waits out work queued on the IM executor, to check
 * that the first room stays listed.
 */
package com.lanvino.common.controller.im.chatroom

import android.app.Application
import com.lanvino.common.AppStartForJobTests
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccTemplateType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.rendator.sdk.XmppApiMultiUserChat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A registered XMPP account finds its chat-room service; a room created there with a name and a
 * description is joined and listed with both; a nameless one is refused. Another XMPP account's
 * joined-room sync leaves the room in place.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["jobs.createchatroom"])
class CreateChatRoomJobTest {

    @After
    fun tearDown() {
        StoreLicensingStandIn.setLicensed(false)
    }

    @Test
    fun roomCreatedWithANameIsJoinedAndListed_oneWithoutANameIsRefused() {
        StoreLicensingStandIn.setLicensed(true)
        val app = AppStartForJobTests.start()
        val template = AccountTemplate(2, "XMPP", EAccountType.Xmpp, EAccTemplateType.Generic, "", false)
        template.set(EAccountSetting.UserName, "alice")
        template.set(EAccountSetting.Domain, "example.com")
        template.set(EAccountSetting.Password, "secret")
        val created = BriaGraph.accounts.createAccount(template)
        assertNull(created.error)
        // Registration alone is not enough; the chat-room service is awaited separately before any
        // room is created.
        AppStartForJobTests.waitFor("alice's XMPP account to register") {
            created.account.state == ERegistrationState.Registered
        }
        AppStartForJobTests.waitFor("alice's chat-room service") {
            BriaGraph.chatApi.isServiceAvailable("alice@example.com")
        }

        // A name made only of spaces counts as empty.
        val nameless = ChatRoom().apply { name = "  " }
        val refused = ChatRoomFieldValidator.validate(nameless, app)
        assertFalse(refused.isValid)
        // Exactly one error is reported, tied to the name property and carrying the localized
        // empty-name text.
        assertEquals(ChatRoom::name, refused.errors.single().property)
        assertEquals(app.getString(R.string.tChatRoomNameEmpty), refused.errors.single().errorMessage)

        // The account is identified by its bare JID string, the same string used to ask whether
        // the service is available.
        val room = ChatRoom().apply {
            name = "Team"
            description = "Release planning"
            accountId = "alice@example.com"
        }
        assertTrue(ChatRoomFieldValidator.validate(room, app).isValid)
        BriaGraph.chatApi.chatRoomApi.createRoom(room)

        // Polls until a room named Team is stored in the ACTIVE state and the chat room API also
        // reports its chat key as active.
        AppStartForJobTests.waitFor("the room to be stored and active") {
            BriaGraph.CHAT_REPO.getAllChatRooms().blockingGet().any {
                it.name == "Team" && it.state == ChatRoomState.ACTIVE && BriaGraph.chatApi.chatRoomApi.isChatRoomActive(it.chatKey)
            }
        }
        // single() also checks that the room was stored only once.
        val listed = BriaGraph.CHAT_REPO.getAllChatRooms().blockingGet().single { it.name == "Team" }
        assertEquals("alice@example.com", listed.accountId)
        assertEquals("Release planning", listed.description)
        // The server's room has the configuration the app sent.
        val onServer = XmppApiMultiUserChat.get(created.account.sdkXmppAccount!!).createChat(listed.chatKey.userAtDomain)
        // Returns the values of one configuration field. single() fails if the field is missing or
        // repeated.
        fun configured(field: String) = onServer.configurations.fields.single { it.name == field }.values.toList()
        // The server configuration may lag behind, so the room name is polled first and the
        // description is then checked directly.
        AppStartForJobTests.waitFor("the room's configuration on the server") { configured("muc#roomconfig_roomname") == listOf("Team") }
        assertEquals(listOf("Release planning"), configured("muc#roomconfig_roomdesc"))

        // A second XMPP account syncs its own joined rooms (none); alice's room stays.
        val bobTemplate = AccountTemplate(2, "XMPP", EAccountType.Xmpp, EAccTemplateType.Generic, "", false)
        bobTemplate.set(EAccountSetting.UserName, "bob")
        bobTemplate.set(EAccountSetting.Domain, "example.com")
        bobTemplate.set(EAccountSetting.Password, "secret")
        assertNull(BriaGraph.accounts.createAccount(bobTemplate).error)
        AppStartForJobTests.waitFor("bob's chat-room service") { BriaGraph.chatApi.isServiceAvailable("bob@example.com") }
        // Blocks until an empty task on the IM executor has run, giving work queued there earlier
        // its turn before the room list is checked.
        BriaGraph.imExecutorService.submit { }.get()
        assertTrue(BriaGraph.CHAT_REPO.getAllChatRooms().blockingGet().any { it.name == "Team" })
    }
}
