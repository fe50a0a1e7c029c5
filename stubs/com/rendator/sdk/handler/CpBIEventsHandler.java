// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.CpBIEventsApi;
import com.rendator.sdk.pb.Bievents;

public interface CpBIEventsHandler {
   void onServerInfo(CpBIEventsApi api, Bievents.onServerInfoEvent event);

   void onError(CpBIEventsApi api, Bievents.onErrorEvent event);

   void onEventSuccess(CpBIEventsApi api, Bievents.onPostSuccessEvent event);

   void onEventFailure(CpBIEventsApi api, Bievents.onPostFailureEvent event);
}
