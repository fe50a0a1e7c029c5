// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.android;

import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipPhone;

/** Audio on Android: the playout and payload options go to the stack's audio settings. */
public class SipAudioAndroid extends SipAudio {
   private SipAudioAndroid(SipPhone phone) {
      super(phone);
   }

   public static SipAudioAndroid get(SipPhone phone) {
      return phone.module(SipAudioAndroid.class, SipAudioAndroid::new);
   }

   public void setLowLatencyPlayoutEnabled(boolean enabled) {
      send("setOption", 0, "lowLatencyPlayout", enabled);
   }

   public void setLowLatencyAudioTrackEnabled(boolean enabled) {
      send("setOption", 0, "lowLatencyAudioTrack", enabled);
   }

   public void setG729AnnexBMode(boolean enabled) {
      send("setOption", 0, "g729AnnexB", enabled);
   }

   public void setTelephoneEventPayloadType(int payloadType) {
      send("setOption", 0, "telephoneEventPayloadType", payloadType);
   }
}
