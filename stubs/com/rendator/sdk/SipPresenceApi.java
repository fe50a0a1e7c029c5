// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipPresencePublicationHandler;
import com.rendator.sdk.handler.SipPresenceSubscriptionHandler;
import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.Presence.PresenceEvents;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** SIP presence of one account: subscriptions to others' presence and the publication of its own. */
public class SipPresenceApi implements HandlerDispatcher.ModuleDispatcher {
   static final String MODULE = "presence";

   private static final Map<SipAccount, SipPresenceApi> apis = new HashMap<>();

   private final SipAccount account;
   private final Map<Integer, SipPresenceSubscription> subscriptions = new HashMap<>();
   private final Map<Integer, SipPresencePublication> publications = new HashMap<>();
   private final List<SipPresenceSubscriptionHandler> subscriptionHandlers = new CopyOnWriteArrayList<>();
   private final List<SipPresencePublicationHandler> publicationHandlers = new CopyOnWriteArrayList<>();

   private SipPresenceApi(SipAccount account) {
      this.account = account;
      HandlerDispatcher.register(this);
   }

   public static SipPresenceApi get(SipAccount account) {
      synchronized (apis) {
         SipPresenceApi api = apis.get(account);
         if (api == null) {
            api = new SipPresenceApi(account);
            apis.put(account, api);
         }
         return api;
      }
   }

   public SipAccount getAccount() {
      return account;
   }

   Message.Result send(String op, int handle, Object... args) {
      Message.Api api = new Message.Api();
      api.phoneHandle = account.getPhone().handle();
      api.module = MODULE;
      api.op = op;
      api.handle = handle;
      api.args = args;
      return SipSdk.send(api);
   }

   public synchronized SipPresenceSubscription createSubscription() {
      return subscription(send("createSubscription", account.handle()).handle);
   }

   /** Creates the publication of the account's own presence, refreshed every refreshSeconds. */
   public synchronized SipPresencePublication createPublication(int refreshSeconds) {
      SipPresencePublication publication = new SipPresencePublication(this, send("createPublication", account.handle(), refreshSeconds).handle);
      publications.put(publication.handle(), publication);
      return publication;
   }

   public void addSubscriptionHandler(SipPresenceSubscriptionHandler handler) {
      if (!subscriptionHandlers.contains(handler)) {
         subscriptionHandlers.add(handler);
      }
   }

   public void removeSubscriptionHandler(SipPresenceSubscriptionHandler handler) {
      subscriptionHandlers.remove(handler);
   }

   public void addPublicationHandler(SipPresencePublicationHandler handler) {
      if (!publicationHandlers.contains(handler)) {
         publicationHandlers.add(handler);
      }
   }

   public void removePublicationHandler(SipPresencePublicationHandler handler) {
      publicationHandlers.remove(handler);
   }

   private synchronized SipPresenceSubscription subscription(int handle) {
      SipPresenceSubscription subscription = subscriptions.get(handle);
      if (subscription == null) {
         subscription = new SipPresenceSubscription(this, handle);
         subscriptions.put(handle, subscription);
      }
      return subscription;
   }

   @Override
   public void dispatch(Message.Events events) {
      if (!MODULE.equals(events.module) || events.phoneHandle != account.getPhone().handle()
            || !(events.event instanceof Routed) || ((Routed) events.event).accountHandle != account.handle()) {
         return;
      }
      Object event = ((Routed) events.event).event;
      if (event instanceof PresenceEvents.PresencePublicationSuccessEvent || event instanceof PresenceEvents.PresencePublicationFailureEvent
            || event instanceof PresenceEvents.PresencePublicationRemoveEvent) {
         SipPresencePublication publication;
         synchronized (this) {
            publication = publications.get(events.handle);
         }
         for (SipPresencePublicationHandler handler : publicationHandlers) {
            if (event instanceof PresenceEvents.PresencePublicationSuccessEvent) {
               handler.onPublicationSuccess(publication, (PresenceEvents.PresencePublicationSuccessEvent) event);
            } else if (event instanceof PresenceEvents.PresencePublicationFailureEvent) {
               handler.onPublicationFailure(publication, (PresenceEvents.PresencePublicationFailureEvent) event);
            } else {
               handler.onPublicationRemove(publication, (PresenceEvents.PresencePublicationRemoveEvent) event);
            }
         }
         return;
      }
      SipPresenceSubscription subscription = subscription(events.handle);
      for (SipPresenceSubscriptionHandler handler : subscriptionHandlers) {
         if (event instanceof PresenceEvents.NewPresenceSubscriptionEvent) {
            handler.onNewPresenceSubscriptionEvent(subscription, (PresenceEvents.NewPresenceSubscriptionEvent) event);
         } else if (event instanceof PresenceEvents.PresenceSubscriptionStateChangedEvent) {
            handler.onPresenceSubscriptionStateChangedEvent(subscription, (PresenceEvents.PresenceSubscriptionStateChangedEvent) event);
         } else if (event instanceof PresenceEvents.IncomingPresenceStatusEvent) {
            handler.onIncomingPresenceStatusEvent(subscription, (PresenceEvents.IncomingPresenceStatusEvent) event);
         } else if (event instanceof PresenceEvents.PresenceSubscriptionEndedEvent) {
            handler.onPresenceSubscriptionEndedEvent(subscription, (PresenceEvents.PresenceSubscriptionEndedEvent) event);
         } else if (event instanceof PresenceEvents.PresenceReadyToSendEvent) {
            handler.onPresenceReadyToSendEvent(subscription, (PresenceEvents.PresenceReadyToSendEvent) event);
         }
      }
   }
}
