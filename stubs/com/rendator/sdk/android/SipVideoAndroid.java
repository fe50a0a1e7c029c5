// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.android;

import android.view.SurfaceView;

import com.rendator.sdk.SipPhone;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.android.ui.RenderSurface;
import com.rendator.sdk.pb.Video;

import java.util.HashMap;
import java.util.Map;

/**
 * Video on Android: render surfaces are plain views registered under a handle; capture and the
 * render targets are told to the stack.
 */
public class SipVideoAndroid extends SipVideo {
   private final Map<Integer, RenderSurface> surfaces = new HashMap<>();
   private int nextSurface = 1;

   private SipVideoAndroid(SipPhone phone) {
      super(phone);
   }

   public static SipVideoAndroid get(SipPhone phone) {
      return phone.module(SipVideoAndroid.class, SipVideoAndroid::new);
   }

   public synchronized RenderSurface createRenderSurface() {
      RenderSurface surface = new RenderSurface(nextSurface++, new VideoRenderGLES20(((SipPhoneAndroid) phone()).context()));
      surfaces.put(surface.getHandle(), surface);
      return surface;
   }

   public synchronized SurfaceView getRenderTarget(int handle) {
      RenderSurface surface = surfaces.get(handle);
      return surface == null ? null : surface.getSurface();
   }

   public synchronized void unregisterRenderTarget(int handle) {
      surfaces.remove(handle);
      send("unregisterRenderTarget", handle);
   }

   public void setLocalVideoRenderTarget(int handle) {
      send("setRenderTarget", handle, "local");
   }

   public void setIncomingVideoRenderTarget(int handle) {
      send("setRenderTarget", handle, "incoming");
   }

   public void setCaptureDevice(Video.VideoDeviceInfo device) {
      send("setCaptureDevice", device.getId());
   }

   public void setCaptureDeviceOrientation(int degrees) {
      send("setCaptureOrientation", 0, degrees);
   }

   public void startCapture() {
      send("capture", 0, true);
   }

   public void stopCapture() {
      send("capture", 0, false);
   }

   public void SetVideoMute(boolean mute) {
      send("mute", 0, mute);
   }
}
