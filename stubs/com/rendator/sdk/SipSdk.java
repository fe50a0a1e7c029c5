// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

/**
 * Entry point of every API request: the request goes to the in-process stack of the phone it names,
 * which answers at once in the Result and reports what follows as Events through HandlerDispatcher.
 */
public final class SipSdk {
   private SipSdk() {}

   public static Message.Result send(Message.Api api) {
      SipPhone phone = SipPhone.find(api.phoneHandle);
      Message.Result result = new Message.Result();
      if (phone != null) {
         phone.stack().handle(api, result);
      }
      return result;
   }
}
