package com.lanvino.common.controller.im.util

import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.util.TextBoundaries
import kotlin.math.min

fun InstantMessageData.getObfuscatedText() =
        message.substring(0 until min(3, message.length)) + " length:${message.length}"


fun Message.getObfuscatedText() =
        text.substring(0 until min(3, text.length)) + " length:${text.length}"


fun String.getInitials(): String {
    val name = this.toUpperCase()
    // Blank pieces from repeated spaces are dropped and only the first two words count, so "ada
    // lovelace king" gives AL. Each initial is the first element
    // TextBoundaries.findGraphemesAndFlags yields for its word.
    return name.trim().split(" ").filter { it.isNotBlank() }.let { nameElements ->
        when (nameElements.size) {
            0 -> ""
            1 -> TextBoundaries.findGraphemesAndFlags(nameElements.first()).first() ?: ""
            else -> {
                val firstWord = nameElements.first()
                val secondWord = nameElements.drop(1).first()

                TextBoundaries.findGraphemesAndFlags(firstWord).firstOrNull() + TextBoundaries.findGraphemesAndFlags(secondWord).firstOrNull()

            }
        }
    }
}
