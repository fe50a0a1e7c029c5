/*
 * Signals that a chat's data or its readiness has changed.
 */
package com.lanvino.common.controller.im.v2

sealed class ChatEvent() {
    class ChatUpdated() : ChatEvent()
    class ChatReadinessUpdated() : ChatEvent()
}
