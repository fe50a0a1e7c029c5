// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

/** One file transfer of an XMPP account. */
public class XmppFileTransfer {
}
