// Stands in for the native calling SDK (com.rendator.sdk.SipPresenceSubscription), which can't be had: a plain in-process replacement.
package com.rendator.sdk;

public class SipPresenceSubscription {
}
