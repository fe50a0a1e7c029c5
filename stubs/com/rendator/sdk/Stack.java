// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

/**
 * The in-process stack of one phone. Every request is answered from what earlier requests set up:
 * accounts, calls, messages, sessions and stored items all live here, and what follows from a
 * request is reported as events in the order it happens.
 */
final class Stack {
   private final SipPhone phone;
   private int nextHandle = 1;
   final StackCalls calls = new StackCalls(this);
   final StackServices services = new StackServices(this);
   final StackXmpp xmpp = new StackXmpp(this);

   Stack(SipPhone phone) {
      this.phone = phone;
   }

   SipPhone phone() {
      return phone;
   }

   synchronized int newHandle() {
      return nextHandle++;
   }

   synchronized void handle(Message.Api api, Message.Result result) {
      if (api.conversation != null) {
         calls.conversation(api.conversation, result);
      } else if (api.module != null) {
         if (!calls.handle(api, result) && !xmpp.handle(api, result)) {
            services.handle(api, result);
         }
      }
   }

   /** Reports an event of a module's object. */
   void post(String module, int handle, Object event) {
      Message.Events events = new Message.Events();
      events.phoneHandle = phone.handle();
      events.module = module;
      events.handle = handle;
      events.event = event;
      HandlerDispatcher.post(events);
   }

   /** Reports an event of an object that belongs to an account. */
   void post(String module, int account, int handle, Object event) {
      post(module, handle, new Routed(account, event));
   }

   /** Reports a batch of remote-sync events; SipRemoteSyncDispatcher routes them. */
   void post(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents remoteSync) {
      Message.Events events = new Message.Events();
      events.phoneHandle = phone.handle();
      events.remoteSync = remoteSync;
      HandlerDispatcher.post(events);
   }

   synchronized void clear() {
      calls.clear();
      services.clear();
      xmpp.clear();
   }
}
