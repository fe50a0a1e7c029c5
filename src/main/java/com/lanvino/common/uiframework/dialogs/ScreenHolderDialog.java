/*
 * Builds a vertical layout of a title and a container, puts a screen into the container through
 * the activity's screen manager, and sizes and places its window each time it is shown. Builder
 * and its ScreenBuilder collect options, copy them into the dialog's fields and put the screen in
 * before returning, so the screen exists before show. Back presses go to the screen first. onStop
 * hides the screen, detaches this dialog from it and notifies it. The arrow view is added once, on
 * the first anchored layout.
 */
package com.lanvino.common.uiframework.dialogs;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.popups.ScreenHolder;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.ScreenManager;

/**
 * A dialog that shows one screen of its activity. The screen is shown through the activity's
 * ScreenManager when it is put in and hidden again when the dialog goes away.
 * <p>
 * The UI type (style) sets the size: 0 to 2 wrap their content, 3 to 7 take most of the
 * window, 8 and above fill it. A bottom sheet spans the width at the bottom of the window; a
 * dialog anchored to a view opens beside it (gravity TOP above it, otherwise below it) with an
 * arrow pointing at it.
 */
public class ScreenHolderDialog extends Dialog implements ScreenHolder {

    /**
     * UI types from 3 take the large size, and from 8 the full window; the bottom sheet flag
     * overrides both.
     */
    private static final int STYLE_LARGE = 3;
    private static final int STYLE_FULLSCREEN = 8;
    /**
     * Fractions of the display: on 1080 by 1920 pixels a large dialog is 972 by 1536.
     */
    private static final float LARGE_WIDTH = 0.9f;
    private static final float LARGE_HEIGHT = 0.8f;
    /**
     * The arrow is this many dp tall and twice as wide.
     */
    private static final int ARROW_SIZE_DP = 10;

    @NonNull
    private final AbstractActivity mActivity;
    private final int mStyle;
    private final boolean mBottomSheet;
    /**
     * Vertical root holding the title, then the screen's container; an anchored dialog also gets
     * the arrow as its first or last child.
     */
    private final LinearLayout mRoot;
    private final TextView mTitle;
    private final FrameLayout mContainer;

    @Nullable
    private AbstractScreen mScreen;
    @Nullable
    private View mAnchorView;
    /**
     * Any gravity but TOP places an anchored dialog below its anchor.
     */
    private int mGravity = Gravity.BOTTOM;
    private int mArrowDirection;
    @ColorInt
    private int mArrowColor = Color.TRANSPARENT;
    /**
     * Sizes in pixels; only values above 0 override the size the UI type gives.
     */
    private int mWidth = -1;
    private int mHeight = -1;
    @Nullable
    private ArrowView mArrow;

    private ScreenHolderDialog(@NonNull AbstractActivity activity, int style, boolean bottomSheet) {
        super(activity);
        mActivity = activity;
        mStyle = style;
        mBottomSheet = bottomSheet;
        // Must come before setContentView, because Android allows window features only before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mRoot = new LinearLayout(activity);
        mRoot.setOrientation(LinearLayout.VERTICAL);
        mTitle = new TextView(activity);
        int padding = dp(16);
        mTitle.setPadding(padding, padding, padding, padding);
        mRoot.addView(mTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContainer = new FrameLayout(activity);
        // Zero height with weight 1 lets the container take whatever height the title leaves.
        mRoot.addView(mContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(mRoot);
    }

    @NonNull
    public static Builder builder(@NonNull AbstractActivity activity) {
        return new Builder(activity);
    }

    /**
     * A dialog of the given UI type, without a screen yet (see {@link #putScreen}).
     */
    @NonNull
    public static ScreenHolderDialog createDialog(@NonNull AbstractActivity activity, int style, boolean isForResult) {
        // Never a bottom sheet; a dialog shown for a result cannot be cancelled by back or by a
        // touch outside.
        ScreenHolderDialog dialog = new ScreenHolderDialog(activity, style, false);
        dialog.setCancelable(!isForResult);
        return dialog;
    }

    /**
     * Shows the screen inside this dialog, with the bundle as its extras.
     */
    @NonNull
    public ScreenHolderDialog putScreen(@NonNull IScreenEnum screen, @Nullable Bundle bundle) {
        // The manager from getNewScreenManager shows the screen synchronously in the container,
        // filling it, with this dialog as its ScreenHolder.
        ScreenManager manager = mActivity.getNewScreenManager();
        manager.synchronousShow(screen, mContainer,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                this, bundle);
        // The screen is looked up after showing, so back presses and onStop can reach it.
        mScreen = manager.getScreen(screen);
        return this;
    }

    @Override
    public void setTitle(@Nullable CharSequence title) {
        mTitle.setText(title);
    }

    /**
     * Lets the screen inside handle back; returns true if it did.
     */
    public boolean onBackPressed(boolean fromSystem) {
        // Without a screen this is false, so back falls through to Dialog's own handling.
        return mScreen != null && mScreen.onBackPressed(fromSystem);
    }

    @Override
    public void onBackPressed() {
        if (!onBackPressed(true)) {
            // Reached only when the screen did not consume back; Dialog then cancels if it is
            // cancelable.
            super.onBackPressed();
        }
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show so the window exists. It runs again on every show, so an anchored
        // dialog follows the anchor's current position.
        layoutWindow();
    }

    /**
     * The dialog went away: its screen leaves the container and is told so.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The field is cleared first, so from now on back presses go to the dialog's default
        // handling.
        AbstractScreen screen = mScreen;
        mScreen = null;
        if (screen != null) {
            ScreenManager manager = mActivity.getNewScreenManager();
            // A destroyed manager skips the hide, but the screen is still detached from this
            // dialog and notified.
            if (!manager.isDestroyed()) {
                manager.synchronousHide(screen, mContainer);
            }
            screen.setScreenHolderDialog(null);
            screen.onScreenHolderDialogDismissed();
        }
    }

    private void layoutWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Bottom sheet: full width at the bottom, with height from the content, whatever the UI
        // type.
        if (mBottomSheet) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setGravity(Gravity.BOTTOM);
        } else if (mStyle >= STYLE_FULLSCREEN) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (mStyle >= STYLE_LARGE) {
            // Only UI types 3 to 7 reach here, since 8 and above were caught above.
            width = (int) (metrics.widthPixels * LARGE_WIDTH);
            height = (int) (metrics.heightPixels * LARGE_HEIGHT);
        }
        // Explicit sizes win; e.g. a width of 600 on a full-window type gives 600 by MATCH_PARENT.
        if (mWidth > 0) {
            width = mWidth;
        }
        if (mHeight > 0) {
            height = mHeight;
        }
        window.setLayout(width, height);

        if (mAnchorView != null) {
            int[] location = new int[2];
            mAnchorView.getLocationOnScreen(location);
            WindowManager.LayoutParams params = window.getAttributes();
            // TOP with START makes x and y offsets from the top-left corner, matching the anchor's
            // screen coordinates.
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = location[0];
            boolean above = mGravity == Gravity.TOP;
            // Above: e.g. an anchor top of 800 and a height of 600 gives y 200, clamped at 0; a
            // non-positive height is measured instead. Below: the anchor's top plus its height.
            params.y = above ? Math.max(0, location[1] - (height > 0 ? height : wrappedHeight(window, width))) : location[1] + mAnchorView.getHeight();
            window.setAttributes(params);
            if (mArrow != null) {
                // On later shows only the position changes, and the existing arrow stays.
                return;
            }
            // Example: direction 0 with gravity BOTTOM points up, toward an anchor above the
            // dialog; -1 always points down.
            boolean arrowUp = mArrowDirection == 0 ? !above : mArrowDirection > 0;
            ArrowView arrow = new ArrowView(mActivity, mArrowColor, arrowUp);
            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dp(2 * ARROW_SIZE_DP), dp(ARROW_SIZE_DP));
            // Centres the arrow on the anchor, since the dialog's left edge sits at the anchor's
            // x. A 100 px anchor at density 2 gives 50 - 20 = 30, so the 40 px arrow spans 30 to
            // 70.
            arrowParams.leftMargin = mAnchorView.getWidth() / 2 - dp(ARROW_SIZE_DP);
            // An up arrow goes above the title; a down arrow goes after the container.
            mRoot.addView(arrow, arrowUp ? 0 : mRoot.getChildCount(), arrowParams);
            mArrow = arrow;
        }
    }

    private int dp(int value) {
        // Example: 16 dp at density 2.625 is 42 px.
        return Math.round(value * mActivity.getResources().getDisplayMetrics().density);
    }

    private int wrappedHeight(@NonNull Window window, int width) {
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        // An explicit width is measured exactly; a wrapping or match-parent width is bounded by
        // the display width.
        int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST);
        View decor = window.getDecorView();
        decor.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
        // Before the first anchored layout the arrow is not yet in the layout, so its height is
        // added to the measured height.
        return decor.getMeasuredHeight() + (mArrow == null ? dp(ARROW_SIZE_DP) : 0);
    }

    /**
     * The triangle that points from an anchored dialog to its anchor.
     */
    private static final class ArrowView extends View {

        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean mUp;
        /**
         * The path is reused across draws and rebuilt each time from the current size.
         */
        private final Path mPath = new Path();

        ArrowView(@NonNull AbstractActivity activity, @ColorInt int color, boolean up) {
            super(activity);
            mPaint.setColor(color);
            mUp = up;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            mPath.reset();
            // Up: base along the bottom, tip at top centre. Down: base along the top, tip at
            // bottom centre.
            if (mUp) {
                mPath.moveTo(0, h);
                mPath.lineTo(w / 2f, 0);
                mPath.lineTo(w, h);
            } else {
                mPath.moveTo(0, 0);
                mPath.lineTo(w / 2f, h);
                mPath.lineTo(w, 0);
            }
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
    }

    /**
     * {@code ScreenHolderDialog.builder(activity).screen(X).style(4).bundle(args).build()}.
     */
    public static final class Builder {

        @NonNull
        private final AbstractActivity mActivity;

        private Builder(@NonNull AbstractActivity activity) {
            mActivity = activity;
        }

        @NonNull
        public ScreenBuilder screen(@NonNull IScreenEnum screen) {
            return new ScreenBuilder(screen);
        }

        /**
         * Inner class, so it builds with the enclosing Builder's activity.
         */
        public final class ScreenBuilder {

            @NonNull
            private final IScreenEnum mScreen;
            /**
             * Defaults to UI type 0, which wraps the content.
             */
            private int mStyle;
            private boolean mBottomSheet;
            private boolean mShowTitle = true;
            private boolean mCancelable = true;
            @Nullable
            private Bundle mBundle;
            @Nullable
            private View mAnchor;
            private int mGravity = Gravity.BOTTOM;
            private int mArrowDirection;
            @ColorInt
            private int mArrowColor = Color.TRANSPARENT;
            @Nullable
            private Integer mBackgroundColor;
            /**
             * -1 keeps the size the UI type gives.
             */
            private int mWidth = -1;
            private int mHeight = -1;

            private ScreenBuilder(@NonNull IScreenEnum screen) {
                mScreen = screen;
            }

            @NonNull
            public ScreenBuilder style(int style) {
                mStyle = style;
                return this;
            }

            @NonNull
            public ScreenBuilder bottomSheet() {
                mBottomSheet = true;
                return this;
            }

            @NonNull
            public ScreenBuilder showTitle(boolean showTitle) {
                mShowTitle = showTitle;
                return this;
            }

            @NonNull
            public ScreenBuilder setCancelable(boolean cancelable) {
                mCancelable = cancelable;
                return this;
            }

            @NonNull
            public ScreenBuilder bundle(@Nullable Bundle bundle) {
                mBundle = bundle;
                return this;
            }

            @NonNull
            public ScreenBuilder anchorView(@Nullable View anchor) {
                mAnchor = anchor;
                return this;
            }

            @NonNull
            public ScreenBuilder gravity(int gravity) {
                mGravity = gravity;
                return this;
            }

            /**
             * 0: towards the anchor; above 0: up; below 0: down.
             */
            @NonNull
            public ScreenBuilder arrowDirection(int direction) {
                mArrowDirection = direction;
                return this;
            }

            @NonNull
            public ScreenBuilder arrowColor(@ColorInt int color) {
                mArrowColor = color;
                return this;
            }

            @NonNull
            public ScreenBuilder backgroundColor(@ColorInt int color) {
                mBackgroundColor = color;
                return this;
            }

            @NonNull
            public ScreenBuilder width(int width) {
                mWidth = width;
                return this;
            }

            @NonNull
            public ScreenBuilder height(int height) {
                mHeight = height;
                return this;
            }

            @NonNull
            public ScreenHolderDialog build() {
                ScreenHolderDialog dialog = new ScreenHolderDialog(mActivity, mStyle, mBottomSheet);
                dialog.setCancelable(mCancelable);
                // Only the title's visibility is set here; its text comes from setTitle.
                dialog.mTitle.setVisibility(mShowTitle ? View.VISIBLE : View.GONE);
                dialog.mAnchorView = mAnchor;
                dialog.mGravity = mGravity;
                dialog.mArrowDirection = mArrowDirection;
                dialog.mArrowColor = mArrowColor;
                dialog.mWidth = mWidth;
                dialog.mHeight = mHeight;
                // The background is set only when a colour was given and the dialog has a window.
                if (mBackgroundColor != null && dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(mBackgroundColor));
                }
                // The options above are copied before the screen is put in, and the screen is
                // shown in the container before the dialog itself is shown.
                return dialog.putScreen(mScreen, mBundle);
            }
        }
    }
}
