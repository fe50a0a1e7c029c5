// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.android;

/** Capture on Android: the camera may only run while the app is in the foreground and the device in use. */
public final class VideoCaptureAndroid {
   private static volatile boolean appForeground;
   private static volatile boolean deviceInteractive = true;

   private VideoCaptureAndroid() {}

   public static void setAppFg(boolean foreground) {
      appForeground = foreground;
   }

   public static void setDeviceInteractive(boolean interactive) {
      deviceInteractive = interactive;
   }
}
