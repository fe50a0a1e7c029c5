// Stands in for the native calling SDK (com.rendator.sdk.handler.SipLdapHandler), which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

public interface SipLdapHandler {
   public static class SipLdapHandlerAdapter {
   }
}
