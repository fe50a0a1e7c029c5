// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.android.ui;

import android.view.SurfaceView;

/** A render surface and the handle the video API knows it by. */
public class RenderSurface {
   private final int handle;
   private final SurfaceView surface;

   public RenderSurface(int handle, SurfaceView surface) {
      this.handle = handle;
      this.surface = surface;
   }

   public int getHandle() {
      return handle;
   }

   public SurfaceView getSurface() {
      return surface;
   }
}
