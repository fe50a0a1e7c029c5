/*
 * Runs one endless alpha animation, from opaque to clear and back. Whenever it stops, through
 * stopBlinking or by leaving the window, the image is returned to full opacity.
 */
package com.lanvino.common.customelements.internal.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image that fades in and out while it blinks (a recording dot).
 */
public class BlinkImageView extends AppCompatImageView {

    private static final long BLINK_DURATION_MS = 600;

    @Nullable
    private ObjectAnimator mBlink;

    public BlinkImageView(Context context) {
        super(context);
    }

    public BlinkImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void startBlinking() {
        // Starting twice keeps the running animation instead of stacking a second one.
        if (isBlinking()) {
            return;
        }
        setVisibility(VISIBLE);
        mBlink = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        mBlink.setDuration(BLINK_DURATION_MS);
        // Each half cycle lasts 600 ms, so one full blink out and back takes 1.2 s.
        mBlink.setRepeatMode(ValueAnimator.REVERSE);
        mBlink.setRepeatCount(ValueAnimator.INFINITE);
        mBlink.start();
    }

    /**
     * @param visible whether the image stays shown (fully opaque) or is hidden
     */
    public void stopBlinking(boolean visible) {
        if (mBlink != null) {
            mBlink.cancel();
            mBlink = null;
        }
        // A cancelled animation leaves alpha wherever it was, so it is reset to opaque.
        setAlpha(1f);
        setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean isBlinking() {
        return mBlink != null;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the endless animator when the view leaves the window. Visibility is kept, and
        // blinking does not resume on reattach.
        if (mBlink != null) {
            mBlink.cancel();
            mBlink = null;
            setAlpha(1f);
        }
        super.onDetachedFromWindow();
    }
}
