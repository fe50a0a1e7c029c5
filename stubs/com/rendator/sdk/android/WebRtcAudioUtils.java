// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.android;

/** The audio path runs in-process without OpenSL ES, so no device is listed as unfit for it. */
public final class WebRtcAudioUtils {
   private WebRtcAudioUtils() {}

   public static boolean deviceIsBlacklistedForOpenSLESUsage() {
      return false;
   }
}
