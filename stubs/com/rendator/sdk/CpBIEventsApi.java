// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.CpBIEventsHandler;
import com.rendator.sdk.pb.Bievents;

/** Business-intelligence event posting of one phone; the collector's answers reach the handlers. */
public class CpBIEventsApi extends ApiModule<CpBIEventsHandler> {
   static final String MODULE = "biEvents";

   private CpBIEventsApi(SipPhone phone) {
      super(phone, MODULE);
   }

   public static CpBIEventsApi get(SipPhone phone) {
      return phone.module(CpBIEventsApi.class, CpBIEventsApi::new);
   }

   public int Create() {
      return send("create", 0).handle;
   }

   public void ConfigureSettings(int handle, Bievents.BIEventsSettings settings) {
      send("configure", handle, settings);
   }

   public void Enable(int handle) {
      send("enable", handle, true);
   }

   public void Disable(int handle) {
      send("enable", handle, false);
   }

   public void PurgeCache(int handle) {
      send("purgeCache", handle);
   }

   public int PostEvent(int handle, Bievents.BIEventHeader header, Bievents.BIEventBody body) {
      return send("post", handle, header, body).handle;
   }

   public void Destroy(int handle) {
      send("destroy", handle);
   }

   @Override
   protected void deliver(CpBIEventsHandler handler, int handle, Object event) {
      if (event instanceof Bievents.onServerInfoEvent) {
         handler.onServerInfo(this, (Bievents.onServerInfoEvent) event);
      } else if (event instanceof Bievents.onErrorEvent) {
         handler.onError(this, (Bievents.onErrorEvent) event);
      } else if (event instanceof Bievents.onPostSuccessEvent) {
         handler.onEventSuccess(this, (Bievents.onPostSuccessEvent) event);
      } else if (event instanceof Bievents.onPostFailureEvent) {
         handler.onEventFailure(this, (Bievents.onPostFailureEvent) event);
      }
   }
}
