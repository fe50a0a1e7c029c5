/*
 * Enumerates the kinds of call a call log entry records.
 */
package com.lanvino.common.controller.calllog.db

enum class CallType {
    INCOMING,
    OUTGOING,
    MISSED,
    FORWARDED,
    COMPLETED_ELSEWHERE,
    BLOCKED,
    VOICE_MAIL,
    CONFERENCE,
    CONFERENCE_HOSTED
}
