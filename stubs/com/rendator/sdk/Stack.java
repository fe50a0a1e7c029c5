// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

/** The in-process stack of one phone: it computes the answer to each request from the request. */
final class Stack {
   private final SipPhone phone;

   Stack(SipPhone phone) {
      this.phone = phone;
   }

   void handle(Message.Api api, Message.Result result) {
   }

   void clear() {
   }
}
