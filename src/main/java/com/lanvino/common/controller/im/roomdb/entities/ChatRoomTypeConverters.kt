/*
 * Converts chat room column values to and from strings for Room. Passwords go through
 * SettingsStringEncoder_v1, participant sets use their serialized keys, enums are stored by
 * constant name and Jids by full Jid. Each pair must invert the other so that a row reads back as
 * it was written.
 */
package com.lanvino.common.controller.im.roomdb.entities

import android.arch.persistence.room.TypeConverter

import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.core.upgrade.v1.types.SettingsStringEncoder_v1
import com.lanvino.common.util.im.ParticipantsSet

class ChatRoomTypeConverters {
    @TypeConverter
    fun toEncryptedPassword(plain: ChatRoomPassword): String {
        // An empty password is stored as an empty string without encryption, and toPlainPassword
        // maps it back to an empty password. A null result from encrypt is also stored as empty.
        if (plain.plainPassword.isEmpty()) return ""
        return SettingsStringEncoder_v1.encrypt(plain.plainPassword ?: "") ?: ""
    }

    @TypeConverter
    fun toPlainPassword(encrypted: String): ChatRoomPassword {
        if (encrypted.isEmpty()) return ChatRoomPassword("")
        // If decrypt returns null, the password becomes empty instead of failing the read.
        return ChatRoomPassword(SettingsStringEncoder_v1.decrypt(encrypted) ?: "")
    }

    @TypeConverter
    fun toParticipantsSet(participants: String): ParticipantsSet = ParticipantsSet(participants)

    @TypeConverter
    fun toParticipantsString(participantsSet: ParticipantsSet): String =
        participantsSet.getSerializedParticipantKeys()

    /**
     * valueOf throws on a name no constant has, so renaming a ChatRoomState constant makes
     * existing rows unreadable. The same holds for the other enum converters below.
     */
    @TypeConverter
    fun toChatRoomState(string: String): ChatRoomState = ChatRoomState.valueOf(string)

    @TypeConverter
    fun toStateString(state: ChatRoomState): String = state.name

    @TypeConverter
    fun toChatRoomNotificationsLevel(string: String): ChatRoomNotificationLevel =
        ChatRoomNotificationLevel.valueOf(string)

    @TypeConverter
    fun toChatRoomNotificationLevelString(level: ChatRoomNotificationLevel): String = level.name

    @TypeConverter
    fun toJid(string: String): Jid = Jid.fromString(string)

    @TypeConverter
    fun toString(jid: Jid): String = jid.fullJid

    @TypeConverter
    fun toChatRoomAnonymousMode(string: String): ChatRoomAnonymousMode =
        ChatRoomAnonymousMode.valueOf(string)

    @TypeConverter
    fun toChatRoomAnonymousModeString(mode: ChatRoomAnonymousMode): String = mode.name
}
