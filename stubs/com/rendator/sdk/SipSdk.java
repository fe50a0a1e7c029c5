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

   /** Sends a request of the stand-in's modules: the module, the operation, its object and arguments. */
   static Message.Result request(SipPhone phone, String module, String op, int handle, Object... args) {
      Message.Api api = new Message.Api();
      api.phoneHandle = phone.handle();
      api.module = module;
      api.op = op;
      api.handle = handle;
      api.args = args;
      return send(api);
   }
}
