// Stands in for the native calling SDK (com.rendator.sdk.SipConference), which can't be had: a plain in-process replacement.
package com.rendator.sdk;

public class SipConference {
}
