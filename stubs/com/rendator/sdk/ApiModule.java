// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the API modules of a phone share: sending their requests to the stack, and receiving the
 * events the stack reports for their module, which each one hands to its handlers.
 */
public abstract class ApiModule<H> implements HandlerDispatcher.ModuleDispatcher {
   private final SipPhone phone;
   private final String module;
   private final int accountHandle;
   protected final List<H> handlers = new CopyOnWriteArrayList<>();

   protected ApiModule(SipPhone phone, String module) {
      this(phone, module, -1);
   }

   /** A module of one account: it receives only the events routed to that account. */
   ApiModule(SipPhone phone, String module, int accountHandle) {
      this.phone = phone;
      this.module = module;
      this.accountHandle = accountHandle;
      HandlerDispatcher.register(this);
   }

   protected SipPhone phone() {
      return phone;
   }

   protected Message.Result send(String op, int handle, Object... args) {
      return SipSdk.request(phone, module, op, handle, args);
   }

   public void addHandler(H handler) {
      if (!handlers.contains(handler)) {
         handlers.add(handler);
      }
   }

   public void removeHandler(H handler) {
      handlers.remove(handler);
   }

   @Override
   public void dispatch(Message.Events events) {
      if (!module.equals(events.module) || events.phoneHandle != phone.handle()) {
         return;
      }
      Object event = events.event;
      if (accountHandle != -1) {
         if (!(event instanceof Routed) || ((Routed) event).accountHandle != accountHandle) {
            return;
         }
         event = ((Routed) event).event;
      }
      for (H handler : handlers) {
         deliver(handler, events.handle, event);
      }
   }

   /** Calls the handler method that matches the event. */
   protected abstract void deliver(H handler, int handle, Object event);
}
