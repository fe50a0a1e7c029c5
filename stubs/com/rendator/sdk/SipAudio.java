// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.pb.Audio.AudioEvents;

/** Audio codecs and devices of one phone. The stack reports both lists when audio starts. */
public class SipAudio extends ApiModule<SipAudioHandler> {
   static final String MODULE = "audio";

   protected SipAudio(SipPhone phone) {
      super(phone, MODULE);
      send("start", 0);
   }

   /** Asks for the codec list again; it comes back as an AudioCodecListUpdatedEvent. */
   public void queryCodecList() {
      send("queryCodecList", 0);
   }

   public void setCodecEnabled(int codecId, boolean enabled) {
      send("setCodec", codecId, "enabled", enabled);
   }

   public void setCodecPriority(int codecId, int priority) {
      send("setCodec", codecId, "priority", priority);
   }

   public void setCodecPayloadType(int codecId, int payloadType) {
      send("setCodec", codecId, "payloadType", payloadType);
   }

   @Override
   protected void deliver(SipAudioHandler handler, int handle, Object event) {
      if (event instanceof AudioEvents.AudioDeviceListUpdatedEvent) {
         handler.onAudioDeviceListUpdatedEvent(this, (AudioEvents.AudioDeviceListUpdatedEvent) event);
      } else if (event instanceof AudioEvents.AudioCodecListUpdatedEvent) {
         handler.onAudioCodecListUpdatedEvent(this, (AudioEvents.AudioCodecListUpdatedEvent) event);
      } else if (event instanceof AudioEvents.PlaySoundCompleteEvent) {
         handler.onPlaySoundCompleteEvent(this, (AudioEvents.PlaySoundCompleteEvent) event);
      } else if (event instanceof AudioEvents.PlaySoundFailureEvent) {
         handler.onPlaySoundFailureEvent(this, (AudioEvents.PlaySoundFailureEvent) event);
      } else if (event instanceof AudioEvents.AudioDeviceLevelChangeEvent) {
         handler.onAudioDeviceLevelChangeEvent(this, (AudioEvents.AudioDeviceLevelChangeEvent) event);
      }
   }
}
