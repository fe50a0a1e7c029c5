/*
 * Reports each touch gesture on the list to registered ScrollCallback objects, then hands the
 * event to normal ListView handling. Callbacks added through addCallback hear about finger down,
 * finger up and cancel. They also get a vertical delta for every move after the first, computed
 * from the raw screen Y of consecutive move events, with mLastRawY carrying the previous position
 * between events. Drawing catches index errors from child drawing.
 */
package com.lanvino.common.customelements.internal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView that notifies registered callbacks about touch and scroll events.
 */
public class ObservableListView extends ListView
{
    /**
     * Created lazily by addCallback or the first touch event, so it is null until one of them
     * runs; a callback added twice is notified twice.
     */
    private List<ScrollCallback> mCallbacks;
    /**
     * Raw screen Y of the previous move event, or -1 when none has been seen in this gesture; the
     * first move only records it.
     */
    private float mLastRawY = -1;
    
    public ObservableListView(Context context)
    {
        super(context);
    }
    
    public ObservableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ObservableListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.getTop();
    }

    public void addCallback(ScrollCallback callback)
    {
        if (mCallbacks == null)
            mCallbacks = new ArrayList<ScrollCallback>();
        
        mCallbacks.add(callback);
    }
    
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) 
    {
        if (mCallbacks == null)
            mCallbacks = new ArrayList<ScrollCallback>();
        
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_MOVE:
                if (mLastRawY == -1)
                    mLastRawY = ev.getRawY();
                else
                {
                    // Positive when the finger moves up: last 500 and now 480 give deltaY 20, and
                    // the int cast drops any fraction.
                    float deltaY = mLastRawY - ev.getRawY();
                    for (ScrollCallback callback : mCallbacks)
                    {
                        callback.onScrollChanged((int)deltaY);
                    }
                    mLastRawY = ev.getRawY();
                }
                break;
                
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts; forget the position of the previous one
                mLastRawY = -1;
                for (ScrollCallback callback : mCallbacks)
                {
                    callback.onFingerDown();
                }
                break;
                
            case MotionEvent.ACTION_CANCEL:
                for (ScrollCallback callback : mCallbacks)
                {
                    callback.onCancel();
                }
                break;
                
            case MotionEvent.ACTION_UP:
                for (ScrollCallback callback : mCallbacks)
                {
                    callback.onFingerUp();
                }
                break;
        }
            
        // Every event still reaches the ListView, so callbacks observe the gesture but cannot
        // consume it.
        return super.onTouchEvent(ev);
    }
    
    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        try
        {
            super.dispatchDraw(canvas);
        } 
        catch (IndexOutOfBoundsException e)
        {
            // The exception is printed and swallowed, so the rest of that frame's child drawing is
            // skipped rather than crashing the app.
            e.printStackTrace();
        }
    }

}
