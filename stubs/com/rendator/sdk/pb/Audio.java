// Stands in for the native calling SDK (com.rendator.sdk.pb.Audio), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class Audio {
   public static class AudioCodecInfo {
   }
   public static class AudioDeviceInfo {
   }
   public static class AudioEvents {
      public static class AudioCodecListUpdatedEvent {
      }
      public static class AudioDeviceLevelChangeEvent {
      }
      public static class AudioDeviceListUpdatedEvent {
      }
      public static class AudioDeviceVolumeEvent {
      }
      public static class BTHeadsetStatusEvent {
         public static class BTBatteryLevel {
         }
         public enum BTButtonPressType {
            Double, Medium;
         }
         public enum BTEventType {
            BTAudioEvent, BTBatteryEvent, BTButtonEvent, BTUserAgentEvent, BTWearingEvent;
         }
         public enum BTLogicalButton {
            Hook, Talk;
         }
         public enum BTWearingState {
            BTWearingOff, BTWearingOn;
         }
      }
      public static class PlaySoundCompleteEvent {
      }
      public static class PlaySoundFailureEvent {
      }
      public static class SystemAudioServiceErrorEvent {
      }
   }
}
