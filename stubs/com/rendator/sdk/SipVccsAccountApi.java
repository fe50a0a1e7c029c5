// Stands in for the native calling SDK (com.rendator.sdk.SipVccsAccountApi), which can't be had: a plain in-process replacement.
package com.rendator.sdk;

public class SipVccsAccountApi {
   public static class CrackVCCSURLResult {
   }
}
