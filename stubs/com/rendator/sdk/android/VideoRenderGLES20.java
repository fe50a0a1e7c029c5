// Stands in for the native calling SDK (com.rendator.sdk.android.VideoRenderGLES20), which can't be had: a plain in-process replacement.
package com.rendator.sdk.android;

public class VideoRenderGLES20 {
}
