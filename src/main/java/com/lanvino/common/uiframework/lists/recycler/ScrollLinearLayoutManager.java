/*
 * Overrides smoothScrollToPosition to build a LinearSmoothScroller whose time per pixel comes from
 * the speed field instead of the platform constant. A value passed to setSpeed applies to the next
 * smooth scroll started.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * A linear layout manager whose smooth scrolling runs at a set speed, in milliseconds per inch
 * (higher is slower).
 */
public class ScrollLinearLayoutManager extends LinearLayoutManager {

    /** The speed of the platform's smooth scroller. */
    private static final float DEFAULT_MILLISECONDS_PER_INCH = 25f;

    private float mMillisecondsPerInch = DEFAULT_MILLISECONDS_PER_INCH;

    public ScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setSpeed(float millisecondsPerInch) {
        mMillisecondsPerInch = millisecondsPerInch;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Gives milliseconds per pixel. On a 480 dpi screen the default of 25 gives 25 /
                // 480 ≈ 0.052 ms per pixel, so 1000 pixels take about 52 ms; doubling the value
                // halves the speed.
                return mMillisecondsPerInch / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
