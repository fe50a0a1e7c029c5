// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Video.VideoEvents;

/** Video codecs and capture devices of one phone. */
public class SipVideo extends ApiModule<SipVideoHandler> {
   static final String MODULE = "video";

   protected SipVideo(SipPhone phone) {
      super(phone, MODULE);
   }

   public void queryCodecList() {
      send("queryCodecList", 0);
   }

   public void queryDeviceList() {
      send("queryDeviceList", 0);
   }

   public void setCodecEnabled(int codecId, boolean enabled) {
      send("setCodec", codecId, "enabled", enabled);
   }

   /**
    * Of the setCodec settings, the in-process stack keeps only the enabled flag of codec 1.
    * Priority, payload type, resolution, hardware acceleration and DSCP requests change nothing.
    */
   public void setCodecPriority(int codecId, int priority) {
      send("setCodec", codecId, "priority", priority);
   }

   public void setCodecPayloadType(int codecId, int payloadType) {
      send("setCodec", codecId, "payloadType", payloadType);
   }

   public void setPreferredResolution(int codecId, int resolution) {
      send("setCodec", codecId, "resolution", resolution);
   }

   public void SetCodecEncodingHardwareAccelerationEnabled(int codecId, boolean enabled) {
      send("setCodec", codecId, "encodingHardwareAcceleration", enabled);
   }

   public void SetCodecDecodingHardwareAccelerationEnabled(int codecId, boolean enabled) {
      send("setCodec", codecId, "decodingHardwareAcceleration", enabled);
   }

   public void SetVideoDscp(int dscp) {
      send("setDscp", 0, dscp);
   }

   @Override
   protected void deliver(SipVideoHandler handler, int handle, Object event) {
      if (event instanceof VideoEvents.VideoDeviceListUpdatedEvent) {
         handler.onVideoDeviceListUpdatedEvent(this, (VideoEvents.VideoDeviceListUpdatedEvent) event);
      } else if (event instanceof VideoEvents.VideoCodecListUpdatedEvent) {
         handler.onVideoCodecListUpdatedEvent(this, (VideoEvents.VideoCodecListUpdatedEvent) event);
      }
   }
}
