// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipVideo;
import com.rendator.sdk.pb.Video.VideoEvents;

public interface SipVideoHandler {
   void onVideoDeviceListUpdatedEvent(SipVideo video, VideoEvents.VideoDeviceListUpdatedEvent event);

   void onVideoCodecListUpdatedEvent(SipVideo video, VideoEvents.VideoCodecListUpdatedEvent event);
}
