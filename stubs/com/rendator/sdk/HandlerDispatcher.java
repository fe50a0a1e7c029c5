// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import android.os.Handler;
import android.os.Looper;

import com.rendator.sdk.pb.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers the events the stack reports, on the main thread, to every module dispatcher; each one
 * picks the part of the batch that is its own and calls the handlers registered for it.
 */
public final class HandlerDispatcher {
   public interface ModuleDispatcher {
      void dispatch(Message.Events events);
   }

   private static final List<ModuleDispatcher> dispatchers = new CopyOnWriteArrayList<>();

   private HandlerDispatcher() {}

   static void register(ModuleDispatcher dispatcher) {
      if (!dispatchers.contains(dispatcher)) {
         dispatchers.add(dispatcher);
      }
   }

   static void unregister(ModuleDispatcher dispatcher) {
      dispatchers.remove(dispatcher);
   }

   static void post(final Message.Events events) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
         @Override
         public void run() {
            for (ModuleDispatcher dispatcher : dispatchers) {
               dispatcher.dispatch(events);
            }
         }
      });
   }
}
