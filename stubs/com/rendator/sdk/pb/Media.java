// Stands in for the native calling SDK (com.rendator.sdk.pb.Media), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class Media {
   public static class MediaStackSettings {
   }
}
