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
   protected final List<H> handlers = new CopyOnWriteArrayList<>();

   protected ApiModule(SipPhone phone, String module) {
      this.phone = phone;
      this.module = module;
      HandlerDispatcher.register(this);
   }

   protected SipPhone phone() {
      return phone;
   }

   protected Message.Result send(String op, int handle, Object... args) {
      Message.Api api = new Message.Api();
      api.phoneHandle = phone.handle();
      api.module = module;
      api.op = op;
      api.handle = handle;
      api.args = args;
      return SipSdk.send(api);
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
      if (module.equals(events.module) && events.phoneHandle == phone.handle()) {
         for (H handler : handlers) {
            deliver(handler, events.handle, events.event);
         }
      }
   }

   /** Calls the handler method that matches the event. */
   protected abstract void deliver(H handler, int handle, Object event);
}
