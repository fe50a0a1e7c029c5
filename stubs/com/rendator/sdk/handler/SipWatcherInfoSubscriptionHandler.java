// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipWatcherInfo;
import com.rendator.sdk.pb.nano.Watcherinfo.WatcherInfoEvents;

public interface SipWatcherInfoSubscriptionHandler {
   void onNewSubscription(SipWatcherInfo watcherInfo, WatcherInfoEvents.NewSubscriptionEvent event);

   void onSubscriptionStateChanged(SipWatcherInfo watcherInfo, WatcherInfoEvents.SubscriptionStateChangedEvent event);

   void onSubscriptionEnded(SipWatcherInfo watcherInfo, WatcherInfoEvents.SubscriptionEndedEvent event);

   void onIncomingWatcherInfo(SipWatcherInfo watcherInfo, WatcherInfoEvents.IncomingWatcherInfoEvent event);

   void onNotifyWatcherInfoSuccess(SipWatcherInfo watcherInfo, WatcherInfoEvents.NotifyWatcherInfoSuccessEvent event);

   void onNotifyWatcherInfoFailure(SipWatcherInfo watcherInfo, WatcherInfoEvents.NotifyWatcherInfoFailureEvent event);

   void onError(SipWatcherInfo watcherInfo, WatcherInfoEvents.ErrorEvent event);
}
