// Stands in for the native calling SDK (com.rendator.sdk.handler.SipVccsConferenceHandler), which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

public interface SipVccsConferenceHandler {
   public static class SipVccsConferenceAdapter {
   }
}
