// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

import java.util.List;

/** Video codecs, capture devices and the video events. */
public class Video {
   public static class VideoCodecInfo {
      private final int id;
      private final String codecName;
      private final int payloadType;
      private final boolean enabled;

      public VideoCodecInfo(int id, String codecName, int payloadType, boolean enabled) {
         this.id = id;
         this.codecName = codecName;
         this.payloadType = payloadType;
         this.enabled = enabled;
      }

      public int getId() { return id; }
      public String getCodecName() { return codecName; }
      public int getPayloadType() { return payloadType; }
      public boolean getEnabled() { return enabled; }
   }

   public static class VideoDeviceInfo {
      private final int id;
      private final String friendlyName;
      private final int orientation;

      public VideoDeviceInfo(int id, String friendlyName, int orientation) {
         this.id = id;
         this.friendlyName = friendlyName;
         this.orientation = orientation;
      }

      public int getId() { return id; }
      public String getFriendlyName() { return friendlyName; }
      public int getOrientation() { return orientation; }
   }

   public static class VideoEvents {
      public static class VideoDeviceListUpdatedEvent {
         private final List<VideoDeviceInfo> deviceInfoList;

         public VideoDeviceListUpdatedEvent(List<VideoDeviceInfo> deviceInfoList) {
            this.deviceInfoList = deviceInfoList;
         }

         public List<VideoDeviceInfo> getDeviceInfoList() { return deviceInfoList; }
      }

      public static class VideoCodecListUpdatedEvent {
         private final List<VideoCodecInfo> codecInfoList;

         public VideoCodecListUpdatedEvent(List<VideoCodecInfo> codecInfoList) {
            this.codecInfoList = codecInfoList;
         }

         public List<VideoCodecInfo> getCodecInfoList() { return codecInfoList; }
      }
   }
}
