// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipAudio;
import com.rendator.sdk.pb.Audio.AudioEvents;

public interface SipAudioHandler {
   void onAudioDeviceListUpdatedEvent(SipAudio audio, AudioEvents.AudioDeviceListUpdatedEvent event);

   void onAudioCodecListUpdatedEvent(SipAudio audio, AudioEvents.AudioCodecListUpdatedEvent event);

   void onPlaySoundCompleteEvent(SipAudio audio, AudioEvents.PlaySoundCompleteEvent event);

   void onPlaySoundFailureEvent(SipAudio audio, AudioEvents.PlaySoundFailureEvent event);

   void onAudioDeviceVolumeEvent(SipAudio audio, AudioEvents.AudioDeviceVolumeEvent event);

   void onAudioDeviceLevelChangeEvent(SipAudio audio, AudioEvents.AudioDeviceLevelChangeEvent event);

   void onSystemAudioServiceErrorEvent(SipAudio audio, AudioEvents.SystemAudioServiceErrorEvent event);

   void onBTHeadsetStatusChangedEvent(SipAudio audio, AudioEvents.BTHeadsetStatusEvent event);
}
