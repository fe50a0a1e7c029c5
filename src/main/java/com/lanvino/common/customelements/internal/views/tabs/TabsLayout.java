/*
 * Keeps a list of SimpleTab objects and a row of child views at the same indices; every add or
 * remove updates both, then refreshTabs repaints icons and badges from the list. The selected
 * index picks each tab's active or normal icon. The indicator line is drawn in onDraw from the
 * pager position and offset, so it can glide between tabs while the icons change only on
 * setSelectedTab. Clicks only reach the listener, so the caller decides whether to select.
 */
package com.lanvino.common.customelements.internal.views.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.uiframework.coloring.Coloring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A row of tabs (icon and badge each) with a line under the selected one that follows the pager
 * while it is dragged. Tabs are found by the object they stand for ({@link SimpleTab#getScreenTab()}).
 */
public class TabsLayout extends LinearLayout {

    private static final int INDICATOR_HEIGHT_DP = 3;
    private static final int BADGE_TEXT_SIZE_SP = 10;

    private final List<SimpleTab> mTabs = new ArrayList<>();
    private final Paint mIndicatorPaint = new Paint();
    /**
     * Index of the selected tab, -1 when none; kept in step with inserts and removals before it.
     */
    private int mSelected = -1;
    /**
     * Page position and fractional offset the indicator is drawn at; set by onPagerMoved and reset
     * by setSelectedTab.
     */
    private int mPagerPosition;
    private float mPagerOffset;
    @Nullable
    private OnTabClickedListener mListener;

    public TabsLayout(Context context) {
        this(context, null);
    }

    public TabsLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // ViewGroups skip onDraw by default; without this the indicator would never be painted.
        setWillNotDraw(false);
        // The layout editor preview uses gray instead of reading the settings.
        mIndicatorPaint.setColor(isInEditMode() ? Color.GRAY
                : Coloring.decodeColor(Settings.get(context).getStr(ESetting.ColorTabBarSelection)));
    }

    public void setOnTabClickListener(@Nullable OnTabClickedListener listener) {
        mListener = listener;
    }

    public void addTab(@NonNull SimpleTab tab) {
        addTab(tab, mTabs.size());
    }

    public void addTab(@NonNull SimpleTab tab, int index) {
        mTabs.add(index, tab);
        addView(createTabView(tab), index, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        // Shifts the selection so it still points at the same tab: with 1 selected, inserting at 0
        // makes it 2. With no selection (-1) nothing shifts.
        if (mSelected >= index) {
            mSelected++;
        }
        refreshTabs();
    }

    public void addAll(@NonNull List<SimpleTab> tabs) {
        for (SimpleTab tab : tabs) {
            addTab(tab);
        }
    }

    public void removeTab(@NonNull Object screenTab) {
        int index = indexOf(screenTab);
        if (index < 0) {
            return;
        }
        mTabs.remove(index);
        removeViewAt(index);
        // Removing the selected tab selects the one that slides into its place, or the new last
        // one: with three tabs and 2 selected, removing 2 selects 1; removing the only tab leaves
        // -1.
        if (mSelected == index) {
            mSelected = Math.min(index, mTabs.size() - 1);
        } else if (mSelected > index) {
            mSelected--;
        }
        refreshTabs();
    }

    public void removeAll() {
        mTabs.clear();
        removeAllViews();
        mSelected = -1;
    }

    public boolean hasTab(@NonNull Object screenTab) {
        return indexOf(screenTab) >= 0;
    }

    /**
     * Position of the tab standing for the object, or -1.
     */
    public int indexOf(@NonNull Object screenTab) {
        for (int i = 0; i < mTabs.size(); i++) {
            if (screenTab.equals(mTabs.get(i).getScreenTab())) {
                return i;
            }
        }
        return -1;
    }

    @NonNull
    public List<SimpleTab> getTabs() {
        return Collections.unmodifiableList(mTabs);
    }

    public int getTabCount() {
        return mTabs.size();
    }

    public void setSelectedTab(int position) {
        // Out-of-range positions are ignored, leaving the selection as it was.
        if (position < 0 || position >= mTabs.size()) {
            return;
        }
        mSelected = position;
        // Snaps the indicator onto the chosen tab, dropping any partial drag offset.
        mPagerPosition = position;
        mPagerOffset = 0;
        refreshTabs();
        invalidate();
    }

    @Nullable
    public SimpleTab getSelectedTab() {
        return mSelected >= 0 && mSelected < mTabs.size() ? mTabs.get(mSelected) : null;
    }

    public void setTabBadge(@NonNull Object screenTab, @Nullable BadgeInfo badge) {
        int index = indexOf(screenTab);
        if (index < 0) {
            return;
        }
        mTabs.get(index).badge = badge;
        refreshTabs();
    }

    /**
     * The pager is between the page at the position and the next one, by the offset (0 to 1).
     */
    public void onPagerMoved(int position, float offset, int offsetPixels) {
        mPagerPosition = position;
        mPagerOffset = offset;
        invalidate();
    }

    /**
     * Gives every tab the same width.
     */
    public void fixTabsSize() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTabs.isEmpty() || mSelected < 0) {
            return;
        }
        // The indicator is one tab wide and slides by whole tab widths: 4 tabs over 400 px at
        // position 1, offset 0.5 give left 150 and right 250.
        float tabWidth = (float) getWidth() / mTabs.size();
        float left = (mPagerPosition + mPagerOffset) * tabWidth;
        // Converts dp to pixels: at density 2 the line is 6 px tall, drawn flush with the bottom
        // edge.
        float height = INDICATOR_HEIGHT_DP * getResources().getDisplayMetrics().density;
        canvas.drawRect(left, getHeight() - height, left + tabWidth, getHeight(), mIndicatorPaint);
    }

    @NonNull
    private View createTabView(@NonNull SimpleTab tab) {
        // Child 0 is the icon and child 1 the badge; refreshTabs reads them by these indices.
        FrameLayout view = new FrameLayout(getContext());
        ImageView icon = new ImageView(getContext());
        view.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        TextView badge = new TextView(getContext());
        badge.setTextSize(BADGE_TEXT_SIZE_SP);
        badge.setTextColor(Color.WHITE);
        badge.setBackgroundColor(Color.RED);
        view.addView(badge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        view.setContentDescription(tab.hint);
        view.setOnClickListener(v -> {
            // Position is looked up at click time, so it stays right after tabs are inserted or
            // removed before this one.
            int position = indexOfChild(v);
            if (mListener != null && position >= 0) {
                mListener.onTabClicked(this, position);
            }
        });
        return view;
    }

    private void refreshTabs() {
        for (int i = 0; i < mTabs.size() && i < getChildCount(); i++) {
            SimpleTab tab = mTabs.get(i);
            FrameLayout view = (FrameLayout) getChildAt(i);
            ((ImageView) view.getChildAt(0)).setImageDrawable(i == mSelected ? tab.iconActive : tab.iconNormal);
            TextView badge = (TextView) view.getChildAt(1);
            BadgeInfo info = tab.badge;
            // Whitespace-only text counts as no text, though non-blank text is shown untrimmed.
            boolean hasText = info != null && info.text != null && !TextUtils.isEmpty(info.text.trim());
            boolean hasIcon = info != null && info.icon != null;
            badge.setText(hasText ? info.text : null);
            badge.setCompoundDrawablesWithIntrinsicBounds(hasIcon ? info.icon : null, null, null, null);
            // The badge takes no space when it has neither text nor icon.
            badge.setVisibility(hasText || hasIcon ? VISIBLE : GONE);
        }
    }
}
