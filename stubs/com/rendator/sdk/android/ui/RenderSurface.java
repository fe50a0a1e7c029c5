// Stands in for the native calling SDK (com.rendator.sdk.android.ui.RenderSurface), which can't be had: a plain in-process replacement.
package com.rendator.sdk.android.ui;

public class RenderSurface {
}
