// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipPhoneHandler;
import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.Phone;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One phone instance of the stack: it owns the in-process stack that answers the requests sent
 * with its handle, and one object of each API module.
 */
public class SipPhone implements HandlerDispatcher.ModuleDispatcher {
   static final String MODULE = "phone";

   private static final Map<Integer, SipPhone> phones = new HashMap<>();
   private static int nextHandle = 1;

   private final int handle;
   private final Stack stack;
   private final Map<Class<?>, Object> modules = new HashMap<>();
   final List<SipPhoneHandler> handlers = new CopyOnWriteArrayList<>();

   protected SipPhone() {
      synchronized (phones) {
         handle = nextHandle++;
         phones.put(handle, this);
      }
      stack = new Stack(this);
      HandlerDispatcher.register(this);
   }

   public static SipPhone find(int handle) {
      synchronized (phones) {
         return phones.get(handle);
      }
   }

   public int handle() {
      return handle;
   }

   Stack stack() {
      return stack;
   }

   public interface ModuleFactory<T> {
      T create(SipPhone phone);
   }

   @SuppressWarnings("unchecked")
   public synchronized <T> T module(Class<T> type, ModuleFactory<T> factory) {
      Object module = modules.get(type);
      if (module == null) {
         module = factory.create(this);
         modules.put(type, module);
      }
      return (T) module;
   }

   public void addHandler(SipPhoneHandler handler) {
      if (!handlers.contains(handler)) {
         handlers.add(handler);
      }
   }

   public void removeHandler(SipPhoneHandler handler) {
      handlers.remove(handler);
   }

   @Override
   public void dispatch(Message.Events events) {
      if (!MODULE.equals(events.module) || events.phoneHandle != handle) {
         return;
      }
      for (SipPhoneHandler handler : handlers) {
         if (events.event instanceof Phone.PhoneEvents.PhoneErrorEvent) {
            handler.onErrorEvent(this, (Phone.PhoneEvents.PhoneErrorEvent) events.event);
         } else if (events.event instanceof Phone.PhoneEvents.PhoneLogEvent) {
            handler.onLogEvent(this, (Phone.PhoneEvents.PhoneLogEvent) events.event);
         } else if (events.event instanceof Phone.PhoneEvents.PhoneLicensingErrorEvent) {
            handler.onLicensingErrorEvent(this, (Phone.PhoneEvents.PhoneLicensingErrorEvent) events.event);
         }
      }
   }

   /** Stops the stack: every account, call and session of this phone is dropped. */
   public void end() {
      synchronized (phones) {
         phones.remove(handle);
      }
      stack.clear();
   }
}
