// Stands in for the native video codec library, which can't be had: a plain in-process replacement.
package com.rendator;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/** Tells whether the device has a hardware video decoder for a format, from the platform's codec list. */
public final class MediaCodecVideoDecoder {
   private MediaCodecVideoDecoder() {}

   public static boolean isH264HwSupported() {
      return hasHardwareCodec("video/avc");
   }

   public static boolean isVp8HwSupported() {
      return hasHardwareCodec("video/x-vnd.on2.vp8");
   }

   private static boolean hasHardwareCodec(String mimeType) {
      for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
         if (info.isEncoder() == false && info.isHardwareAccelerated()) {
            for (String type : info.getSupportedTypes()) {
               if (type.equalsIgnoreCase(mimeType)) {
                  return true;
               }
            }
         }
      }
      return false;
   }
}
