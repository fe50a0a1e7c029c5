// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipInstantMessageHandler;
import com.rendator.sdk.pb.Im.ImEvents;
import com.rendator.sdk.pb.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** SIP instant messages of one account; the messages' events reach the handlers added here. */
public class SipInstantMessageApi implements HandlerDispatcher.ModuleDispatcher {
   static final String MODULE = "im";

   private static final Map<SipAccount, SipInstantMessageApi> apis = new HashMap<>();

   private final SipAccount account;
   private final Map<Integer, SipInstantMessage> messages = new HashMap<>();
   private final List<SipInstantMessageHandler> handlers = new CopyOnWriteArrayList<>();

   private SipInstantMessageApi(SipAccount account) {
      this.account = account;
      HandlerDispatcher.register(this);
   }

   public static SipInstantMessageApi get(SipAccount account) {
      synchronized (apis) {
         SipInstantMessageApi api = apis.get(account);
         if (api == null) {
            api = new SipInstantMessageApi(account);
            apis.put(account, api);
         }
         return api;
      }
   }

   public SipAccount getAccount() {
      return account;
   }

   private Message.Result send(String op, Object... args) {
      Message.Api api = new Message.Api();
      api.phoneHandle = account.getPhone().handle();
      api.module = MODULE;
      api.op = op;
      api.handle = account.handle();
      api.args = args;
      return SipSdk.send(api);
   }

   public void addHandler(SipInstantMessageHandler handler) {
      if (!handlers.contains(handler)) {
         handlers.add(handler);
      }
   }

   public void removeHandler(SipInstantMessageHandler handler) {
      handlers.remove(handler);
   }

   /** Accepts incoming messages of a mime type: 1 text/plain, 2 text/html, or the type itself. */
   public void acceptMimeType(int mimeType) {
      send("acceptMimeType", mimeType == 1 ? "text/plain" : "text/html");
   }

   public void acceptMimeType(String mimeType) {
      send("acceptMimeType", mimeType);
   }

   /** Sends a message of a mime type (1 text/plain, 2 text/html) and returns it. */
   public SipInstantMessage sendMessage(String to, String content, int mimeType, String messageType) {
      return message(send("send", to, content, mimeType == 1 ? "text/plain" : "text/html", messageType).handle);
   }

   public void sendComposingMessage(String to, int mimeType, int refreshSeconds, int idleSeconds) {
      send("composing", to, refreshSeconds > 0 ? 2 : 1);
   }

   void acceptIncoming(int messageHandle) {
      send("acceptIncoming", messageHandle);
   }

   private synchronized SipInstantMessage message(int handle) {
      SipInstantMessage message = messages.get(handle);
      if (message == null) {
         message = new SipInstantMessage(this, handle);
         messages.put(handle, message);
      }
      return message;
   }

   @Override
   public void dispatch(Message.Events events) {
      if (!MODULE.equals(events.module) || events.phoneHandle != account.getPhone().handle()
            || !(events.event instanceof Routed) || ((Routed) events.event).accountHandle != account.handle()) {
         return;
      }
      SipInstantMessage message = message(events.handle);
      Object event = ((Routed) events.event).event;
      for (SipInstantMessageHandler handler : handlers) {
         if (event instanceof ImEvents.IncomingInstantMessageEvent) {
            handler.onIncomingInstantMessageEvent(message, (ImEvents.IncomingInstantMessageEvent) event);
         } else if (event instanceof ImEvents.OutgoingInstantMessageSuccessEvent) {
            handler.onOutgoingInstantMessageSuccessEvent(message, (ImEvents.OutgoingInstantMessageSuccessEvent) event);
         } else if (event instanceof ImEvents.OutgoingInstantMessageFailureEvent) {
            handler.onOutgoingInstantMessageFailureEvent(message, (ImEvents.OutgoingInstantMessageFailureEvent) event);
         } else if (event instanceof ImEvents.IsComposingMessageEvent) {
            handler.onIsComposingMessageEvent(message, (ImEvents.IsComposingMessageEvent) event);
         } else if (event instanceof ImEvents.IsComposingMessageSuccessEvent) {
            handler.onIsComposingMessageSuccessEvent(message, (ImEvents.IsComposingMessageSuccessEvent) event);
         } else if (event instanceof ImEvents.IsComposingMessageFailureEvent) {
            handler.onIsComposingMessageFailureEvent(message, (ImEvents.IsComposingMessageFailureEvent) event);
         }
      }
   }
}
