// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import android.net.Uri;

import com.rendator.sdk.handler.SipVccsAccountHandler;
import com.rendator.sdk.pb.VccsAccount;

import java.util.List;

/**
 * Collaboration (VCCS) accounts of one phone. Each call returns 0 when done, or Integer.MIN_VALUE + 1
 * when the account is unknown; state changes reach the handlers.
 */
public class SipVccsAccountApi extends ApiModule<SipVccsAccountHandler> {
   static final String MODULE = "vccsAccount";

   /** The parts of a collaboration link: where to connect and which conference it names. */
   public static class CrackVCCSURLResult {
      public String outWebSocketURL = "";
      public String outSubscriptionCode = "";
   }

   private SipVccsAccountApi(SipPhone phone) {
      super(phone, MODULE);
   }

   public static SipVccsAccountApi get(SipPhone phone) {
      return phone.module(SipVccsAccountApi.class, SipVccsAccountApi::new);
   }

   public int Create() {
      return send("create", 0).handle;
   }

   public int ConfigureDefaultAccountSettings(int account, VccsAccount.VccsAccountSettings settings) {
      return send("configure", account, settings).handle;
   }

   public int ApplySettings(int account) {
      return send("applySettings", account).handle;
   }

   public int Enable(int account) {
      return send("enable", account, true).handle;
   }

   public int Disable(int account) {
      return send("enable", account, false).handle;
   }

   public int Destroy(int account) {
      return send("destroy", account).handle;
   }

   /**
    * Splits a link of the form scheme://host[:port]/.../code into the web socket to connect to
    * (wss, or ws when not secure) and the conference's subscription code. Returns null for a link
    * without a host or a code.
    */
   public CrackVCCSURLResult CrackVCCSURL(String url, boolean secure) {
      Uri uri = Uri.parse(url);
      List<String> segments = uri.getPathSegments();
      if (uri.getHost() == null || segments.isEmpty()) {
         return null;
      }
      CrackVCCSURLResult result = new CrackVCCSURLResult();
      String server = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
      result.outWebSocketURL = (secure ? "wss://" : "ws://") + server + "/join";
      result.outSubscriptionCode = segments.get(segments.size() - 1);
      return result;
   }

   @Override
   protected void deliver(SipVccsAccountHandler handler, int handle, Object event) {
      if (event instanceof VccsAccount.VccsAccountStateChangedEvent) {
         handler.onVccsAccountStateChangedEvent(this, (VccsAccount.VccsAccountStateChangedEvent) event);
      }
   }
}
