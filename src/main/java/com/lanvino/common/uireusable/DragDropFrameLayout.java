/*
 * Lets a frame layout switch between filling its parent and a window at 30% of the parent's width
 * and height, which the user drags and which snaps to the left or right edge on release.
 * minimize() enters the small state. While minimized, onInterceptTouchEvent claims every touch
 * from the children, and onTouchEvent turns it into a drag or a tap; a tap calls maximize(). A
 * drag is measured from the finger's raw screen coordinates against the view's position at
 * ACTION_DOWN, and settlePosition() gives the edge the window would rest at. Every move, snap and
 * size change goes through report() to the subject that getPositionObservable() exposes.
 */
package com.lanvino.common.uireusable;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * A view area (a video) that is shown either maximized, filling its parent, or minimized to a
 * small window that can be dragged around and settles at the nearer side of the parent. A tap
 * on the minimized window maximizes it. Every move and change of size is reported.
 */
public class DragDropFrameLayout extends FrameLayout {

    /**
     * Where the view is and where it is going, in its parent's coordinates (top left corner).
     */
    public static class OnPositionChangedEvent {

        /**
         * Always the layout that reported the event.
         */
        @NonNull
        public final View origin;
        public final boolean isMaximized;
        @NonNull
        public final Point currentPosition;
        /**
         * Differs from currentPosition only while dragging, where it is the edge the window would
         * settle at if released now.
         */
        @NonNull
        public final Point nextPosition;

        OnPositionChangedEvent(@NonNull View origin, boolean isMaximized, @NonNull Point currentPosition, @NonNull Point nextPosition) {
            this.origin = origin;
            this.isMaximized = isMaximized;
            this.currentPosition = currentPosition;
            this.nextPosition = nextPosition;
        }
    }

    /** The minimized window's size as a part of the parent's. */
    private static final float MINIMIZED_SCALE = 0.3f;

    /**
     * Emits synchronously on the thread that calls report() and replays nothing, so a new
     * subscriber learns only of later changes.
     */
    private final PublishSubject<OnPositionChangedEvent> mPositions = PublishSubject.create();
    private final int mTouchSlop;
    private boolean mMaximized = true;
    /**
     * Raw coordinates are relative to the screen, so they stay steady while the view moves under
     * the finger; event.getX() would shift with the view.
     */
    private float mDownRawX;
    private float mDownRawY;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;

    public DragDropFrameLayout(Context context) {
        this(context, null);
    }

    public DragDropFrameLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @NonNull
    public Observable<OnPositionChangedEvent> getPositionObservable() {
        return mPositions;
    }

    /**
     * Shrinks the view to the small window at the bottom end of its parent.
     */
    public void minimize() {
        // Also does nothing while detached, since a null parent fails the instanceof check.
        if (!mMaximized || !(getParent() instanceof View)) {
            return;
        }
        View parent = (View) getParent();
        mMaximized = false;
        // Example: a 1080x1920 parent gives a 324x576 window placed at (756, 1344), its bottom
        // right corner.
        int width = (int) (parent.getWidth() * MINIMIZED_SCALE);
        int height = (int) (parent.getHeight() * MINIMIZED_SCALE);
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        params.height = height;
        // The new size applies on the next layout pass, while setX and setY move the view at once.
        setLayoutParams(params);
        setX(parent.getWidth() - width);
        setY(parent.getHeight() - height);
        report(new Point((int) getX(), (int) getY()));
    }

    private void maximize() {
        mMaximized = true;
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(params);
        setX(0);
        setY(0);
        report(new Point(0, 0));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // True for every event while minimized, so children never see touches and the whole window
        // is the drag handle.
        return !mMaximized || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMaximized) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mDownX = getX();
                mDownY = getY();
                mDragging = false;
                // Claiming ACTION_DOWN is what makes the view receive the MOVE and UP events of
                // the gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                // Example: with a slop of 24 px, a move of (15, 20) has length 25 and starts the
                // drag; once started, it lasts until the next ACTION_DOWN.
                if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    setX(mDownX + dx);
                    setY(mDownY + dy);
                    report(settlePosition());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    Point next = settlePosition();
                    setX(next.x);
                    setY(next.y);
                    report(next);
                } else {
                    // A release that never passed the slop counts as a tap.
                    performClick();
                    maximize();
                }
                return true;
            // Other actions, ACTION_CANCEL among them, get FrameLayout's default handling.
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Where the window settles: the nearer side of the parent, inside its height.
     */
    @NonNull
    private Point settlePosition() {
        View parent = (View) getParent();
        int maxX = parent.getWidth() - getWidth();
        int maxY = parent.getHeight() - getHeight();
        // Snaps to whichever edge the window's centre is nearer. Example: with a parent 1080 wide
        // and a window 324 wide at x=300, the centre is 462 < 540, so x=0; at x=400 the centre is
        // 562, which gives x=756.
        int x = getX() + getWidth() / 2f < parent.getWidth() / 2f ? 0 : maxX;
        // Clamps y into [0, maxY], so the window never leaves the parent vertically.
        int y = (int) Math.max(0, Math.min(maxY, getY()));
        return new Point(x, y);
    }

    private void report(@NonNull Point next) {
        // Each event gets fresh Points and the current mMaximized, so maximize() and minimize()
        // set the flag before they report.
        mPositions.onNext(new OnPositionChangedEvent(this, mMaximized, new Point((int) getX(), (int) getY()), next));
    }
}
