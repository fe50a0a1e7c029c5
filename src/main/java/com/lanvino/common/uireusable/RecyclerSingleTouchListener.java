/*
 * Blocks multi-finger touches on a RecyclerView by intercepting any event that has more than one
 * pointer and dropping it.
 */
package com.lanvino.common.uireusable;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * Lets a list take one finger at a time: touches of a second finger are swallowed, so two items
 * cannot be tapped at once.
 */
public class RecyclerSingleTouchListener implements RecyclerView.OnItemTouchListener {

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // Once this returns true, RecyclerView hands the rest of the gesture to onTouchEvent
        // below, which ignores it.
        return event.getPointerCount() > 1;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
