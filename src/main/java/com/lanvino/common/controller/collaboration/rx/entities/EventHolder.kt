package com.lanvino.common.controller.collaboration.rx.entities

/**
 * An SDK answer together with the collaboration account and conference it concerns.
 */
data class EventHolder<T>(val accountId: Int, val conferenceId: Int, val data: T)
