// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.android;

import android.content.Context;
import android.view.SurfaceView;

/** A render target: a plain surface view that remembers how frames are to be drawn on it. */
public class VideoRenderGLES20 extends SurfaceView {
   private int renderingMode;
   private int renderingFlipping;
   private int renderingRotation;

   public VideoRenderGLES20(Context context) {
      super(context);
   }

   public void setRenderingMode(int mode) {
      renderingMode = mode;
   }

   public void setRenderingFlipping(int flipping) {
      renderingFlipping = flipping;
   }

   public void setRenderingRotation(int rotation) {
      renderingRotation = rotation;
   }
}
