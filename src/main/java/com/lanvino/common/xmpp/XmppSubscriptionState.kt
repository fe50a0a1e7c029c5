/*
 * Maps SDK integers onto subscription states by declaration order, so reordering or inserting
 * constants changes what every SDK value means.
 */
package com.lanvino.common.xmpp

/**
 * Roster subscription state of a buddy (RFC 6121): who sees whose presence, and which requests
 * are pending. The SDK reports it as the ordinal of this order.
 */
enum class XmppSubscriptionState {
    None,
    None_OutPending,
    None_InPending,
    None_InOutPending,
    Out,
    Out_InPending,
    In,
    In_OutPending,
    InOut;

    companion object {
        /** An SDK value outside the known states counts as no subscription. */
        @JvmStatic
        fun fromSdkValue(value: Int): XmppSubscriptionState = values().getOrElse(value) { None }
    }
}
