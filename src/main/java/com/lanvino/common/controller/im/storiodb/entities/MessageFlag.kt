/*
 * Pairs each file transfer state with a small id and whether it is incoming; ids run from 0 to 18,
 * so they fit below MessagePrefix's multiples of 0x100.
 */
package com.lanvino.common.controller.im.storiodb.entities

/**
 * Low byte of a file transfer message status (see MessagePrefix) and the plain incoming state.
 * Incoming transfer flags are even, the lowest bit of their status marking them read.
 */
enum class MessageFlag(val flagId: Int, private val incoming: Boolean) {
    OUT_FT_PENDING(0, false),
    OUT_FT_SENDING(1, false),
    OUT_FT_FAIL_TO_SEND_ONCE(2, false),
    OUT_FT_FAIL_TO_SEND_TWICE(3, false),
    OUT_FT_FAIL_TO_SEND(6, false),
    OUT_FT_SENT(7, false),
    OUT_FT_LOCAL_CANCEL(8, false),
    OUT_FT_REMOTE_CANCEL(9, false),
    OUT_FT_NOT_EXISTS(10, false),
    OUT_FT_UNKNOWN_ERROR(11, false),

    /**
     * Incoming ids reuse outgoing ones, so 0 is both OUT_FT_PENDING and
     * INCOMING_FT_WAITING_FOR_USER_PROMPT.
     */
    INCOMING_FT_WAITING_FOR_USER_PROMPT(0, true),
    INCOMING_FT_RECEIVING(2, true),
    INCOMING_FT_FAILED_TO_RECEIVE(4, true),
    INCOMING_FT_RECEIVED(6, true),
    INCOMING_FT_REJECTED(8, true),
    INCOMING_FT_LOCAL_CANCEL(10, true),
    INCOMING_FT_REMOTE_CANCEL(12, true),
    INCOMING_FT_UNKNOWN_ERROR(14, true),
    INCOMING_FT_RECEIVED_CHECKED(16, true),
    INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO(18, true),

    /** A plain incoming message; its read state is the status (10 unread, 11 read). */
    INCOMING(10, true);

    /**
     * flagId alone cannot pick a constant: 10 belongs to OUT_FT_NOT_EXISTS,
     * INCOMING_FT_LOCAL_CANCEL and INCOMING.
     */
    fun isIncoming(): Boolean = incoming
}
