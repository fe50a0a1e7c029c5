package com.lanvino.common.controller.phone

/**
 * A blocked number, as kept in the CallBlockingList setting; provisionable entries come from
 * provisioning and the user cannot remove them.
 */
data class CallBlockingItem(val number: String, val provisionable: Boolean)
