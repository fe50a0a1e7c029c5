// Stands in for the native video codec library (com.rendator.MediaCodecVideoDecoder), which can't be had: a plain in-process replacement.
package com.rendator;

public class MediaCodecVideoDecoder {
}
