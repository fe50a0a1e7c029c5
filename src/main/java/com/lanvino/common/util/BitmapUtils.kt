/*
 * Crops an avatar to a circle by painting it through a shader onto a transparent square bitmap.
 */
package com.lanvino.common.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

/**
 * Image helpers for avatars.
 */
object BitmapUtils {

    /**
     * The largest centred circle of the image, on a transparent square whose side is the shorter
     * side of the image; null for no image.
     */
    fun cropToCircle(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) {
            return null
        }
        val size = minOf(bitmap.width, bitmap.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // centre the image on the square
        val matrix = android.graphics.Matrix()
        // Example: a 200x100 image gives size 100 and a shift of (-50, 0), so the middle 100
        // pixels fill the square; a square image is not shifted.
        matrix.setTranslate(-(bitmap.width - size) / 2f, -(bitmap.height - size) / 2f)
        shader.setLocalMatrix(matrix)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = shader
        // Anti-aliasing smooths the edge; pixels outside the circle stay transparent.
        val radius = size / 2f
        Canvas(output).drawCircle(radius, radius, radius, paint)
        return output
    }
}
