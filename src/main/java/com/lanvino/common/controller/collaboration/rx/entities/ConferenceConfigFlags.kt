package com.lanvino.common.controller.collaboration.rx.entities

/**
 * Which of the [ConferenceConfigValues] a set-config request changes.
 */
data class ConferenceConfigFlags(
        val participantPin: Boolean,
        val moderatorPin: Boolean,
        val moderated: Boolean,
        val overrunMinutes: Boolean)
