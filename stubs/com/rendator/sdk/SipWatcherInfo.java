// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.pb.nano.Watcherinfo;

/** One watcher-information subscription to the presence watchers of a resource. */
public class SipWatcherInfo {
   private final SipWatcherInfoApi api;
   private final int handle;

   SipWatcherInfo(SipWatcherInfoApi api, int handle) {
      this.api = api;
      this.handle = handle;
   }

   public void applySubscriptionSettings(Watcherinfo.WatcherInfoEventSubscriptionSettings settings) {
      api.send("settings", handle, settings);
   }

   public void addParticipant(String resource) {
      api.send("addParticipant", handle, resource);
   }

   public void start() {
      api.send("start", handle);
   }

   public void end() {
      api.send("end", handle);
   }

   /** Sends the watcher states decided here (for example a watcher now approved). */
   public void accept(Watcherinfo.WatcherInfoEventState state) {
      api.send("accept", handle, state);
   }
}
