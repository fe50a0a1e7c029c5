// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class WebSocketSettings {
   public String webSocketURL = "";
   public boolean logJSONPayload;
}
