// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

import java.util.List;

/** Audio codecs, devices and the audio events. */
public class Audio {
   public static class AudioCodecInfo {
      private final int id;
      private final String codecName;
      private final int payloadType;
      private final boolean enabled;

      public AudioCodecInfo(int id, String codecName, int payloadType, boolean enabled) {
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

   public static class AudioDeviceInfo {
      private final int id;
      private final String friendlyName;

      public AudioDeviceInfo(int id, String friendlyName) {
         this.id = id;
         this.friendlyName = friendlyName;
      }

      @Override
      public String toString() {
         return id + ": " + friendlyName;
      }
   }

   public static class AudioEvents {
      public static class AudioDeviceListUpdatedEvent {
         private final List<AudioDeviceInfo> deviceInfoList;

         public AudioDeviceListUpdatedEvent(List<AudioDeviceInfo> deviceInfoList) {
            this.deviceInfoList = deviceInfoList;
         }

         public List<AudioDeviceInfo> getDeviceInfoList() { return deviceInfoList; }
      }

      public static class AudioCodecListUpdatedEvent {
         private final List<AudioCodecInfo> codecInfoList;

         public AudioCodecListUpdatedEvent(List<AudioCodecInfo> codecInfoList) {
            this.codecInfoList = codecInfoList;
         }

         public List<AudioCodecInfo> getCodecInfoList() { return codecInfoList; }
      }

      public static class PlaySoundCompleteEvent {
      }

      public static class PlaySoundFailureEvent {
      }

      public static class AudioDeviceVolumeEvent {
      }

      public static class AudioDeviceLevelChangeEvent {
      }

      public static class SystemAudioServiceErrorEvent {
      }

      public static class BTHeadsetStatusEvent {
         private BTEventType btEventType;
         private BTButtonPressed pressedBTButton;
         private BTBatteryLevel batteryLevel;
         private BTWearingState wearingState;
         private String userAgent;
         private int microphoneVolume;

         public BTEventType getBTEventType() { return btEventType; }
         public BTButtonPressed getPressedBTButton() { return pressedBTButton; }
         public BTBatteryLevel getBatteryLevel() { return batteryLevel; }
         public BTWearingState getWearingState() { return wearingState; }
         public String getUserAgent() { return userAgent; }
         public int getMicrophoneVolume() { return microphoneVolume; }

         public enum BTEventType {
            BTButtonEvent, BTBatteryEvent, BTUserAgentEvent, BTWearingEvent, BTAudioEvent
         }

         public enum BTLogicalButton {
            Talk, Hook
         }

         public enum BTButtonPressType {
            Medium, Double
         }

         public enum BTWearingState {
            BTWearingOn, BTWearingOff
         }

         public static class BTButtonPressed {
            public BTLogicalButton mLogicalButton;
            public BTButtonPressType mPressType;
         }

         public static class BTBatteryLevel {
            public int mLevel;
            public int mNumberOfLevel;
         }
      }
   }
}
