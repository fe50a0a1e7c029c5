/*
 * A single left-to-right scan; after a mention it resumes at the delimiter that ended it, so
 * mentions never overlap.
 */
package com.lanvino.common.controller.im.chatroom

/**
 * Finds mentions ("@name") in a message text. A mention starts with "@" at the start of the text or
 * after a delimiter, and runs up to the next delimiter or the end of the text.
 */
object MentionsFinder {

    fun isMentionDelimiter(c: Char): Boolean = Character.isWhitespace(c)

    /**
     * Every mention in the text, each with its leading "@".
     */
    fun findMentions(text: CharSequence): List<String> {
        val mentions = mutableListOf<String>()
        var i = 0
        while (i < text.length) {
            if (text[i] == '@' && (i == 0 || isMentionDelimiter(text[i - 1]))) {
                // Trace for "@ @ann x@b": the lone "@" ends at once and is dropped, "@ann" is
                // kept, and "@b" is skipped because it follows "x".
                var end = i + 1
                while (end < text.length && !isMentionDelimiter(text[end])) end++
                if (end > i + 1) mentions.add(text.substring(i, end))
                i = end
            } else {
                i++
            }
        }
        return mentions
    }
}
