package com.lanvino.common.controller.collaboration.rx.entities

/**
 * Values of a conference's configuration sent with a set-config request; only those named by the
 * accompanying [ConferenceConfigFlags] are applied.
 */
data class ConferenceConfigValues(
        val participantPin: String,
        val moderatorPin: String,
        val moderated: Boolean,
        val overrunMinutes: Int)
