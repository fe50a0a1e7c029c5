// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.pb.Media;

/** The media stack of one phone: its settings and the options that apply to every call. */
public class MediaManager {
   static final String MODULE = "media";

   private final SipPhone phone;
   private Media.MediaStackSettings settings;

   private MediaManager(SipPhone phone) {
      this.phone = phone;
   }

   public static MediaManager get(SipPhone phone) {
      return phone.module(MediaManager.class, MediaManager::new);
   }

   /** The settings the media stack was initialized with, or null before it is. */
   public Media.MediaStackSettings getSettings() {
      return settings;
   }

   public void initializeMediaStack(Media.MediaStackSettings settings) {
      this.settings = settings;
   }

   public void updateMediaSettings(Media.MediaStackSettings settings) {
      this.settings = settings;
   }

   public void setMoHEnabled(boolean enabled) {
      send("setMoHEnabled", enabled);
   }

   public void setRtpKeepAliveIntervalSeconds(int seconds) {
      send("setRtpKeepAliveIntervalSeconds", seconds);
   }

   private void send(String op, Object value) {
      com.rendator.sdk.pb.Message.Api api = new com.rendator.sdk.pb.Message.Api();
      api.phoneHandle = phone.handle();
      api.module = MODULE;
      api.op = op;
      api.args = new Object[] {value};
      SipSdk.send(api);
   }
}
