// Stands in for the native calling SDK (com.rendator.sdk.SipVccsConferenceApi), which can't be had: a plain in-process replacement.
package com.rendator.sdk;

public class SipVccsConferenceApi {
}
