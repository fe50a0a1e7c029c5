/*
 * A mutable holder that callWithDialData reads and may change. A null contact fails the call, and
 * an empty one is replaced by the last accepted contact. offerVideo counts only when the account
 * enables video, and isPrefixCall only when custom prefix calling is on.
 */
package com.lanvino.common.controller.phone;

/**
 * What the user asked to dial, before the dial plan and the account turn it into the SIP URI of
 * CallManager.DialData: the number or address as entered, the account nickname and the name to
 * show; isVccs marks the call to a collaboration conference's bridge. callingMode is the Genband
 * calling mode of the call, -1 for the account's own.
 */
public class DialData {
    public String contact;
    public String nickname;
    public String contactDisplayName;
    public boolean offerVideo;
    public boolean forGrab;
    public boolean isPrefixCall;
    public boolean isVccs;
    public int callingMode = -1;
}
