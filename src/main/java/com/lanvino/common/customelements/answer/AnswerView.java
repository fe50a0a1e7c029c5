/*
 * Turns one finger drag into an answer, decline or message choice and reports each stage to the
 * listener. A down event stores the start point. Each move turns the offset into a "towards" state
 * and redraws the handle there. On release, choiceFor checks whether the offset passed a third of
 * the view. Every change goes through setState, which drops repeats.
 */
package com.lanvino.common.customelements.answer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The control that answers an incoming call: a handle in the middle is dragged right to answer,
 * left to decline, or up to decline with a message. The listener hears each state:
 * <ul>
 * <li>0 idle, 1 handle touched, 2 dragged towards answer, 3 towards decline, 4 towards message,
 * 5 released short of a choice (back to idle);</li>
 * <li>6 decline, 7 answer, 8 decline with a message.</li>
 * </ul>
 */
public class AnswerView extends View {

    public interface OnAnswerViewStateChangedListener {

        void onAnswerViewStateChanged(@NonNull AnswerView view, int state);
    }

    public static final int STATE_IDLE = 0;
    public static final int STATE_TOUCHED = 1;
    public static final int STATE_TOWARDS_ANSWER = 2;
    public static final int STATE_TOWARDS_DECLINE = 3;
    public static final int STATE_TOWARDS_MESSAGE = 4;
    public static final int STATE_RELEASED = 5;
    public static final int STATE_DECLINE = 6;
    public static final int STATE_ANSWER = 7;
    public static final int STATE_DECLINE_WITH_MESSAGE = 8;

    /** Part of the width (or height) the handle must travel to choose. */
    private static final float CHOICE_DISTANCE = 1f / 3f;
    private static final float HANDLE_RADIUS_DP = 32f;

    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @Nullable
    private OnAnswerViewStateChangedListener mListener;
    private int mState = STATE_IDLE;
    private float mDownX;
    private float mDownY;
    /**
     * The handle's offset from the view's centre in pixels, measured from where the touch began.
     * mDy is never positive, so the handle never goes below the centre.
     */
    private float mDx;
    private float mDy;

    public AnswerView(Context context) {
        this(context, null);
    }

    public AnswerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mHandlePaint.setColor(Color.WHITE);
    }

    public void setOnStateChangedListener(@Nullable OnAnswerViewStateChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Converted from dp: at density 2.0 the radius is 64 px.
        float radius = HANDLE_RADIUS_DP * getResources().getDisplayMetrics().density;
        canvas.drawCircle(getWidth() / 2f + mDx, getHeight() / 2f + mDy, radius, mHandlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // A new touch starts from any state, including a choice left over from before.
                // Returning true keeps the move and up events coming.
                setState(STATE_TOUCHED);
                return true;
            case MotionEvent.ACTION_MOVE:
                mDx = event.getX() - mDownX;
                // Only upward drags count vertically: a finger moving down leaves mDy at 0, so the
                // drag reads as purely sideways.
                mDy = Math.min(0f, event.getY() - mDownY);
                // Upward wins only when it is larger than the sideways distance. dx -40, dy -60
                // gives message; dx 80, dy -60 gives answer. With dx and dy both 0, no branch runs
                // and the state is kept.
                if (-mDy > Math.abs(mDx)) {
                    setState(STATE_TOWARDS_MESSAGE);
                } else if (mDx > 0) {
                    setState(STATE_TOWARDS_ANSWER);
                } else if (mDx < 0) {
                    setState(STATE_TOWARDS_DECLINE);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                // The choice is taken before the reset below, because choiceFor reads this drag's
                // offsets.
                int choice = choiceFor(mDx, mDy);
                mDx = 0;
                mDy = 0;
                invalidate();
                setState(choice);
                // A release short of a choice is reported as 5 and then 0. A real choice stays as
                // the current state until the next touch.
                if (choice == STATE_RELEASED) {
                    setState(STATE_IDLE);
                }
                return true;
            // A cancelled gesture never chooses: the listener hears 5 then 0, and no click is
            // performed.
            case MotionEvent.ACTION_CANCEL:
                mDx = 0;
                mDy = 0;
                invalidate();
                setState(STATE_RELEASED);
                setState(STATE_IDLE);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private int choiceFor(float dx, float dy) {
        // Upward is checked first and must pass a third of the height and beat the sideways
        // distance. In a 300 x 600 view, dx 150 with dy -180 misses the 200 px upward mark, then
        // passes 100 px sideways and answers. dx -30 with dy -250 gives message.
        if (-dy >= getHeight() * CHOICE_DISTANCE && -dy > Math.abs(dx)) {
            return STATE_DECLINE_WITH_MESSAGE;
        } else if (dx >= getWidth() * CHOICE_DISTANCE) {
            return STATE_ANSWER;
        } else if (-dx >= getWidth() * CHOICE_DISTANCE) {
            return STATE_DECLINE;
        }
        return STATE_RELEASED;
    }

    private void setState(int state) {
        // Repeats are dropped, so a run of moves in one direction notifies only once.
        if (state == mState) {
            return;
        }
        mState = state;
        if (mListener != null) {
            mListener.onAnswerViewStateChanged(this, state);
        }
    }
}
