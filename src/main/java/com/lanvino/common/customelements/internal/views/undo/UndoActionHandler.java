package com.lanvino.common.customelements.internal.views.undo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.uiframework.coloring.Coloring;

/**
 * Shows the undo bar of an activity:
 * {@code handler.setButtonText(..).setDuration(..).setMessageText(..).setListener(..).show(placement)}.
 * The bar hides itself after the duration; the listener hears of an undo click or of the bar
 * going away without one.
 */
public class UndoActionHandler {

    /** Placement across the whole width at the bottom. */
    private static final int PLACEMENT_WIDE = 1;

    @Nullable
    private UndoActionView mView;
    @Nullable
    private UndoActionView.UndoActionListener mListener;
    private long mDuration;

    private final Runnable mAutoHide = () -> hide(true);

    public UndoActionHandler(@Nullable UndoActionView view) {
        mView = view;
        if (mView != null) {
            mView.getButton().setOnClickListener(v -> {
                UndoActionView.UndoActionListener listener = mListener;
                mListener = null;
                hide(false);
                if (listener != null) {
                    listener.onUndoClicked();
                }
            });
        }
    }

    @NonNull
    public UndoActionHandler setButtonText(@StringRes int text) {
        if (mView != null) {
            mView.getButton().setText(text);
        }
        return this;
    }

    @NonNull
    public UndoActionHandler setMessageText(@Nullable String text) {
        if (mView != null) {
            mView.getMessageView().setText(text);
        }
        return this;
    }

    /**
     * How long the bar stays, in milliseconds.
     */
    @NonNull
    public UndoActionHandler setDuration(long duration) {
        mDuration = duration;
        return this;
    }

    /**
     * A listener still waiting on the bar, when another one takes its place, hears that its
     * action went away without undo. Null only detaches it.
     */
    @NonNull
    public UndoActionHandler setListener(@Nullable UndoActionView.UndoActionListener listener) {
        UndoActionView.UndoActionListener previous = mListener;
        mListener = listener;
        if (previous != null && listener != null && previous != listener) {
            previous.onUndoHidden();
        }
        return this;
    }

    /**
     * @param placement 1: across the bottom; otherwise at the bottom start, as wide as its text
     */
    public void show(int placement) {
        if (mView == null) {
            return;
        }
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
            boolean wide = placement == PLACEMENT_WIDE;
            frameParams.width = wide ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            frameParams.gravity = wide ? Gravity.BOTTOM : Gravity.BOTTOM | Gravity.START;
            mView.setLayoutParams(frameParams);
        }
        mView.removeCallbacks(mAutoHide);
        mView.animate().cancel();
        mView.setAlpha(1f);
        mView.setVisibility(View.VISIBLE);
        mView.bringToFront();
        if (mDuration > 0) {
            mView.postDelayed(mAutoHide, mDuration);
        }
    }

    /**
     * Hides the bar; a listener still set hears that it went away without undo.
     *
     * @param animated fade out instead of vanishing at once
     */
    public void hide(boolean animated) {
        if (mView == null || isHidden()) {
            return;
        }
        mView.removeCallbacks(mAutoHide);
        final UndoActionView view = mView;
        if (animated) {
            view.animate().alpha(0f).withEndAction(() -> {
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            });
        } else {
            view.setVisibility(View.GONE);
        }
        UndoActionView.UndoActionListener listener = mListener;
        mListener = null;
        if (listener != null) {
            listener.onUndoHidden();
        }
    }

    public boolean isHidden() {
        return mView == null || mView.getVisibility() != View.VISIBLE;
    }

    /**
     * Paints the bar in the brand colours: the nav bar colour, its contrast for the message and
     * the brand tint for the button.
     */
    @NonNull
    public UndoActionHandler recolor() {
        if (mView != null) {
            Settings settings = Settings.get(mView.getContext());
            int background = Coloring.decodeColor(settings.getStr(ESetting.ColorNavBar));
            mView.setBackgroundColor(background);
            mView.getMessageView().setTextColor(Coloring.getContrastColor(background));
            mView.getButton().setTextColor(Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint)));
        }
        return this;
    }

    @NonNull
    public UndoActionHandler bringToFront() {
        if (mView != null) {
            mView.bringToFront();
        }
        return this;
    }

    public void onDestroy() {
        if (mView != null) {
            mView.removeCallbacks(mAutoHide);
        }
        mListener = null;
        mView = null;
    }
}
