// Stands in for the native calling SDK (com.rendator.sdk.pb.Video), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class Video {
   public static class VideoCodecInfo {
   }
   public static class VideoDeviceInfo {
   }
   public static class VideoEvents {
      public static class VideoCodecListUpdatedEvent {
      }
      public static class VideoDeviceListUpdatedEvent {
      }
   }
}
