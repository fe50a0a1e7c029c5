// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipWatcherInfoSubscriptionHandler;
import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.nano.Watcherinfo.WatcherInfoEvents;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Watcher-information subscriptions of one account: who watches the account's presence. */
public class SipWatcherInfoApi implements HandlerDispatcher.ModuleDispatcher {
   static final String MODULE = "watcherInfo";

   private static final Map<SipAccount, SipWatcherInfoApi> apis = new HashMap<>();

   private final SipAccount account;
   private final Map<Integer, SipWatcherInfo> subscriptions = new HashMap<>();
   private final List<SipWatcherInfoSubscriptionHandler> handlers = new CopyOnWriteArrayList<>();

   private SipWatcherInfoApi(SipAccount account) {
      this.account = account;
      HandlerDispatcher.register(this);
   }

   public static SipWatcherInfoApi get(SipAccount account) {
      synchronized (apis) {
         SipWatcherInfoApi api = apis.get(account);
         if (api == null) {
            api = new SipWatcherInfoApi(account);
            apis.put(account, api);
         }
         return api;
      }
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

   public void addHandler(SipWatcherInfoSubscriptionHandler handler) {
      if (!handlers.contains(handler)) {
         handlers.add(handler);
      }
   }

   public void removeHandler(SipWatcherInfoSubscriptionHandler handler) {
      handlers.remove(handler);
   }

   public int createSubscription() {
      return send("create", account.handle()).handle;
   }

   public synchronized SipWatcherInfo getWatcherInfo(int handle) {
      SipWatcherInfo watcherInfo = subscriptions.get(handle);
      if (watcherInfo == null) {
         watcherInfo = new SipWatcherInfo(this, handle);
         subscriptions.put(handle, watcherInfo);
      }
      return watcherInfo;
   }

   @Override
   public void dispatch(Message.Events events) {
      if (!MODULE.equals(events.module) || events.phoneHandle != account.getPhone().handle()
            || !(events.event instanceof Routed) || ((Routed) events.event).accountHandle != account.handle()) {
         return;
      }
      SipWatcherInfo watcherInfo = getWatcherInfo(events.handle);
      Object event = ((Routed) events.event).event;
      for (SipWatcherInfoSubscriptionHandler handler : handlers) {
         if (event instanceof WatcherInfoEvents.NewSubscriptionEvent) {
            handler.onNewSubscription(watcherInfo, (WatcherInfoEvents.NewSubscriptionEvent) event);
         } else if (event instanceof WatcherInfoEvents.SubscriptionStateChangedEvent) {
            handler.onSubscriptionStateChanged(watcherInfo, (WatcherInfoEvents.SubscriptionStateChangedEvent) event);
         } else if (event instanceof WatcherInfoEvents.SubscriptionEndedEvent) {
            handler.onSubscriptionEnded(watcherInfo, (WatcherInfoEvents.SubscriptionEndedEvent) event);
         } else if (event instanceof WatcherInfoEvents.IncomingWatcherInfoEvent) {
            handler.onIncomingWatcherInfo(watcherInfo, (WatcherInfoEvents.IncomingWatcherInfoEvent) event);
         } else if (event instanceof WatcherInfoEvents.NotifyWatcherInfoSuccessEvent) {
            handler.onNotifyWatcherInfoSuccess(watcherInfo, (WatcherInfoEvents.NotifyWatcherInfoSuccessEvent) event);
         } else if (event instanceof WatcherInfoEvents.NotifyWatcherInfoFailureEvent) {
            handler.onNotifyWatcherInfoFailure(watcherInfo, (WatcherInfoEvents.NotifyWatcherInfoFailureEvent) event);
         } else if (event instanceof WatcherInfoEvents.ErrorEvent) {
            handler.onError(watcherInfo, (WatcherInfoEvents.ErrorEvent) event);
         }
      }
   }
}
