/*
 * A stateless singleton: validate collects every failing field into one list, and the result
 * counts as valid only when that list is empty.
 */
package com.lanvino.common.controller.im.chatroom

import android.content.Context

import com.lanvino.common.R
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom

import kotlin.reflect.KProperty1

/**
 * Checks the user-editable fields of a chat room before it is created or saved. Each failed field
 * gives one error naming the property, so a screen can show the message next to that field.
 */
object ChatRoomFieldValidator {

    class FieldError(val property: KProperty1<ChatRoom, *>, val errorMessage: String)

    class ValidationResult(val errors: List<FieldError>) {
        val isValid: Boolean
            get() = errors.isEmpty()
    }

    fun validate(chatRoom: ChatRoom, context: Context): ValidationResult {
        val errors = mutableListOf<FieldError>()
        // Only the name is checked; isBlank rejects both an empty name and one of whitespace only,
        // such as "   ".
        if (chatRoom.name.isBlank()) {
            errors.add(FieldError(ChatRoom::name, context.getString(R.string.tChatRoomNameEmpty)))
        }
        return ValidationResult(errors)
    }
}
