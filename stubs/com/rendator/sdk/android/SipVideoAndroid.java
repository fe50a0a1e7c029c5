// Stands in for the native calling SDK (com.rendator.sdk.android.SipVideoAndroid), which can't be had: a plain in-process replacement.
package com.rendator.sdk.android;

public class SipVideoAndroid {
}
