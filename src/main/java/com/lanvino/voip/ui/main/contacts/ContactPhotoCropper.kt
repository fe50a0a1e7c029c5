/*
 * RxJava mapping function that turns a loaded contact photo into a circle-cropped bitmap through
 * BitmapUtils.
 */
package com.lanvino.voip.ui.main.contacts

import android.graphics.Bitmap

import com.lanvino.common.util.BitmapUtils

import io.reactivex.functions.Function

internal object ContactPhotoCropper : Function<Bitmap, Bitmap?> {
    override fun apply(it: Bitmap) = BitmapUtils.cropToCircle(it)
}
