// Stand-in for com.kennyc.view.MultiStateView (the MultiStateView library), which no registry here
// serves. A FrameLayout holding one view per state: the child given in the layout is the content
// view, setViewForState inflates the view of another state, and only the current state's view is
// shown.
package com.kennyc.view;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MultiStateView extends FrameLayout {

    public static final int VIEW_STATE_CONTENT = 0;
    public static final int VIEW_STATE_ERROR = 1;
    /**
     * There is no loading state here; the library also defines VIEW_STATE_LOADING.
     */
    public static final int VIEW_STATE_EMPTY = 2;

    private final SparseArray<View> mViews = new SparseArray<>();
    private int mViewState = VIEW_STATE_CONTENT;
    private boolean mAnimateLayoutChanges;

    public MultiStateView(Context context) {
        super(context);
    }

    /**
     * attrs go only to FrameLayout: the state layouts and starting state that the library reads
     * from its own XML attributes are ignored here.
     */
    public MultiStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Every other addView form ends here: a child that is no state's view becomes the content. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (mViews.indexOfValue(child) < 0) {
            mViews.put(VIEW_STATE_CONTENT, child);
        }
        super.addView(child, index, params);
        showState();
    }

    @Nullable
    public View getView(int state) {
        return mViews.get(state);
    }

    public int getViewState() {
        return mViewState;
    }

    public void setViewState(int state) {
        mViewState = state;
        showState();
    }

    /** Replaces the view of the state; it is shown only while that state is the current one. */
    public void setViewForState(@LayoutRes int layoutRes, int state) {
        View old = mViews.get(state);
        if (old != null) {
            removeView(old);
        }
        View view = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        mViews.put(state, view);
        addView(view);
    }

    /** Whether a state change fades the view of the new state in. */
    public void setAnimateLayoutChanges(boolean animate) {
        mAnimateLayoutChanges = animate;
    }

    private void showState() {
        for (int i = 0; i < mViews.size(); i++) {
            View view = mViews.valueAt(i);
            boolean shown = mViews.keyAt(i) == mViewState;
            if (shown && mAnimateLayoutChanges && view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.animate().alpha(1f);
            }
            view.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }
}
