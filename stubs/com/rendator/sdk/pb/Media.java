// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class Media {
   public static class MediaStackSettings {
      private int streamType;

      public void setStreamType(int streamType) {
         this.streamType = streamType;
      }
   }
}
