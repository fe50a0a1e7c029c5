/*
 * Draws a horizontal strip of call-type icons. Callers clear() it and then add() one CallType at a
 * time, and each add grows the cached width and height and asks for a redraw. onMeasure reports
 * those cached sizes, and onDraw walks the same list with the same spacing, so add() and onDraw
 * must map types to drawables the same way.
 */
package com.lanvino.voip.ui.main.calllog

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.voip.R

class CallTypeView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * The drawables and margin are loaded once into the companion and reused by every view, taken
     * from whichever context built the first instance.
     */
    private class Resources(context: Context) {
        val incoming: Drawable = context.getResources()!!.getDrawable(R.drawable.ic_history_call_incoming)
        val outgoing: Drawable = context.getResources()!!.getDrawable(R.drawable.ic_history_call_outgoing)
        val missed: Drawable = context.getResources()!!.getDrawable(R.drawable.ic_history_call_missed)
        val blocked: Drawable = context.getResources()!!.getDrawable(R.drawable.ic_history_call_blocked)
        val answeredElsewhere: Drawable = context.getResources()!!.getDrawable(R.drawable.ic_history_call_ans_else)
        val forwarded: Drawable = context.getResources()!!.getDrawable(R.drawable.ic_history_call_forwarding)
        val iconMargin: Int = context.getResources()!!.getDimensionPixelSize(R.dimen.spacing_micro)
    }

    private val mCallTypes = ArrayList<CallType>(3)

    private var mWidth: Int = 0
    private var mHeight: Int = 0

    fun clear() {
        mCallTypes.clear()
        mWidth = 0
        mHeight = 0
        invalidate()
    }

    fun add(callType: CallType) {
        mCallTypes.add(callType)
        val d = getCallTypeDrawable(callType)
        // Every icon adds its width plus one margin, including after the last icon: two 24px icons
        // with a 2px margin give mWidth 52.
        mWidth += d.intrinsicWidth + sResources!!.iconMargin
        mHeight = Math.max(mHeight, d.intrinsicHeight)
        invalidate()
    }

    /**
     * VOICE_MAIL, CONFERENCE and CONFERENCE_HOSTED have no icon of their own and share the
     * outgoing one.
     */
    private fun getCallTypeDrawable(callType: CallType) = when (callType) {
        CallType.INCOMING -> sResources!!.incoming
        CallType.OUTGOING -> sResources!!.outgoing
        CallType.MISSED -> sResources!!.missed
        CallType.VOICE_MAIL -> sResources!!.outgoing
        CallType.CONFERENCE -> sResources!!.outgoing
        CallType.FORWARDED -> sResources!!.forwarded
        CallType.COMPLETED_ELSEWHERE -> sResources!!.answeredElsewhere
        CallType.BLOCKED -> sResources!!.blocked
        CallType.CONFERENCE_HOSTED -> sResources!!.outgoing
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measure specs are ignored, so the size is exactly what add() accumulated, and zero
        // after clear().
        setMeasuredDimension(mWidth, mHeight)
    }

    override fun onDraw(canvas: Canvas) {
        var left = 0
        for (callType in mCallTypes) {
            val d = getCallTypeDrawable(callType)
            // Each icon is pinned to the top edge at its own intrinsic size, so shorter icons are
            // not centred against taller ones.
            d.setBounds(left, 0, left + d.intrinsicWidth, d.intrinsicHeight)
            d.draw(canvas)
            left += d.intrinsicWidth + sResources!!.iconMargin
        }
    }

    companion object {
        // Shared by all instances, loaded once on first construction
        private var sResources: Resources? = null
    }

    init {
        if (sResources == null) {
            sResources = Resources(context)
        }
    }
}
