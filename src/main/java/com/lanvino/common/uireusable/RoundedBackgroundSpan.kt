/*
 * Replaces a run of text with the same text drawn over a filled rounded rectangle that spans the
 * text's measured width and the line's height.
 */
package com.lanvino.common.uireusable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.text.style.ReplacementSpan

/**
 * Draws its text on a rounded rectangle (a participant name in a chat header).
 */
class RoundedBackgroundSpan(
    context: Context,
    @ColorRes backgroundColorRes: Int,
    @ColorRes textColorRes: Int
) : ReplacementSpan() {

    /**
     * Colours are resolved once, when the span is built.
     */
    private val backgroundColor = ContextCompat.getColor(context, backgroundColorRes)
    private val textColor = ContextCompat.getColor(context, textColorRes)
    /**
     * Converts dp to pixels; for example, 4 dp at density 2.0 gives an 8 px radius.
     */
    private val cornerRadius = CORNER_RADIUS_DP * context.resources.displayMetrics.density

    /**
     * The width is the text alone, with no padding; fm is left untouched, so the line height
     * doesn't change.
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        Math.round(paint.measureText(text, start, end))

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val rect = RectF(x, top.toFloat(), x + paint.measureText(text, start, end), bottom.toFloat())
        // The paint is shared with the surrounding text, so its colour is restored after both
        // draws.
        val oldColor = paint.color
        paint.color = backgroundColor
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        paint.color = textColor
        canvas.drawText(text, start, end, x, y.toFloat(), paint)
        paint.color = oldColor
    }

    private companion object {
        const val CORNER_RADIUS_DP = 4f
    }
}
