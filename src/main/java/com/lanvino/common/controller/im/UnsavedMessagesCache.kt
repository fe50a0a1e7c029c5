/*
 * Buffers messages per conversation key in one map, with every method synchronized on the cache,
 * so adding, flushing and lookups from different threads don't interleave.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.roomdb.entities.ExternalIdIdentifiable

/**
 * Keeps messages whose conversation is not stored yet, under a key that names the conversation
 * (remote address, participants or a temporary id), until the conversation is created.
 */
class UnsavedMessagesCache<T : ExternalIdIdentifiable> {

    /**
     * Insertion-ordered, so the external-id search visits keys in the order they were first used;
     * keys match by equals and hashCode.
     */
    private val messages = LinkedHashMap<Any, MutableList<T>>()

    @Synchronized
    fun addMessage(key: Any, message: T) {
        messages.getOrPut(key) { ArrayList() }.add(message)
    }

    /** Takes out and returns the messages kept under the key, oldest first. */
    @Synchronized
    fun flushMessages(key: Any): List<T> = messages.remove(key) ?: emptyList()

    @Synchronized
    fun getMessageByExternalId(externalId: String): T? =
            messages.values.asSequence().flatten().firstOrNull { it.externalID == externalId }

    @Synchronized
    fun clear() {
        messages.clear()
    }
}
