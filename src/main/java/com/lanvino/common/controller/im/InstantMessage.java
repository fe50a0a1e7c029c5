/*
 * Only the enum remains. Its constant order fixes the stored ordinals: Incoming 0, Outgoing 1,
 * Local 2.
 */
package com.lanvino.common.controller.im;

/**
 * A message of the legacy IM database. Only its type survives: the old rows store it as the
 * ordinal, read when they are converted to the new store.
 */
public class InstantMessage {
    public enum EInstantMessageType {
        Incoming,
        Outgoing,
        Local
    }
}
