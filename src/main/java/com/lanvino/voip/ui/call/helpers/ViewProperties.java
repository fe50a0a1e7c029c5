/*
 * One instance per view id holds the values a call screen view should take; setters compare
 * against the stored value before writing, and apply pushes the stored values onto a real view.
 * apply always sets visibility and enabled, and writes the other values only when the view has the
 * matching type and a value is stored, so an unset text, colour or image leaves the view's own one
 * in place. The View constructor instead takes a snapshot of a live view. Drawable instance and
 * drawable resource exclude each other: setting one clears the other.
 */
package com.lanvino.voip.ui.call.helpers;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;

/**
 * What a call screen view should show, kept by the presenter per view id while the screen may not
 * exist: visibility, enabled and checked state, text and its colour, image, the page of a web view
 * and, for a draggable preview, whether it is maximized and where it is. Every setter that changes
 * a value marks the properties updated; apply() writes them to the view and clears the mark.
 * Artificial properties stand for an id no view of the screen has.
 */
public class ViewProperties {

    @IdRes
    private final int mViewId;
    /**
     * Only stored and returned here; the class itself never reads it when applying.
     */
    private boolean mArtificial;
    private boolean mUpdated;

    /**
     * Defaults for the id constructor: visible, enabled and unchecked, which apply writes even if
     * no setter was called.
     */
    private int mVisibility = View.VISIBLE;
    private boolean mEnabled = true;
    private boolean mChecked;
    @Nullable
    private String mText;
    @Nullable
    private Integer mTextColor;
    @Nullable
    private Drawable mImageInstance;
    @DrawableRes
    private int mImageResource;
    @Nullable
    private Pair<Integer, Integer> mTwoStateDrawables;
    @Nullable
    private String mUrl;
    private boolean mMaximized;
    @Nullable
    private Point mAbsolutePosition;
    /**
     * Consumed by apply, which moves it into mAbsolutePosition.
     */
    @Nullable
    private Point mNextAbsolutePosition;

    public ViewProperties(@IdRes int viewId) {
        mViewId = viewId;
    }

    /** Takes the view's id and its present state. */
    public ViewProperties(@NonNull View view) {
        // The snapshot leaves the updated mark and the artificial flag false, and takes no image
        // resource, two-state drawables, URL or position.
        mViewId = view.getId();
        mVisibility = view.getVisibility();
        mEnabled = view.isEnabled();
        if (view instanceof Checkable) {
            mChecked = ((Checkable) view).isChecked();
        } else if (view instanceof TwoStateImageView) {
            mChecked = ((TwoStateImageView) view).isActive();
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // toString keeps the characters but drops any styling spans.
            mText = textView.getText() != null ? textView.getText().toString() : null;
            mTextColor = textView.getCurrentTextColor();
        }
        if (view instanceof ImageView) {
            mImageInstance = ((ImageView) view).getDrawable();
        }
    }

    @IdRes
    public int getViewId() {
        return mViewId;
    }

    public boolean isArtificial() {
        return mArtificial;
    }

    public ViewProperties setArtificial(boolean artificial) {
        mArtificial = artificial;
        return this;
    }

    /** Whether a value changed since the properties were last applied. */
    public boolean isUpdated() {
        return mUpdated;
    }

    /**
     * The OR keeps the mark set once any setter changed something, and returning the flag lets
     * each setter write only on a change.
     */
    private boolean changed(boolean changed) {
        mUpdated |= changed;
        return changed;
    }

    public int getVisibility() {
        return mVisibility;
    }

    public ViewProperties setVisibility(int visibility) {
        if (changed(mVisibility != visibility)) {
            mVisibility = visibility;
        }
        return this;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public ViewProperties setEnabled(boolean enabled) {
        if (changed(mEnabled != enabled)) {
            mEnabled = enabled;
        }
        return this;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public ViewProperties setChecked(boolean checked) {
        if (changed(mChecked != checked)) {
            mChecked = checked;
        }
        return this;
    }

    @Nullable
    public String getText() {
        return mText;
    }

    public ViewProperties setText(@Nullable String text) {
        if (changed(!TextUtils.equals(mText, text))) {
            mText = text;
        }
        return this;
    }

    public ViewProperties setTextColor(int color) {
        // A colour never set counts as changed; otherwise the stored Integer is unboxed and
        // compared.
        if (changed(mTextColor == null || mTextColor != color)) {
            mTextColor = color;
        }
        return this;
    }

    @Nullable
    public Drawable getImageInstance() {
        return mImageInstance;
    }

    public ViewProperties setImageInstance(@Nullable Drawable drawable) {
        if (changed(mImageInstance != drawable)) {
            mImageInstance = drawable;
            // A drawable instance replaces any resource id, so apply draws the instance unless
            // two-state drawables are set.
            mImageResource = 0;
        }
        return this;
    }

    public ViewProperties setImageResource(@DrawableRes int resId) {
        // Counts as a change while an instance is stored even for the same id, because the
        // instance must be dropped so apply uses the resource.
        if (changed(mImageResource != resId || mImageInstance != null)) {
            mImageResource = resId;
            mImageInstance = null;
        }
        return this;
    }

    /** The images of a checked (first) and an unchecked (second) view. */
    public ViewProperties setTwoStateDrawables(@NonNull Pair<Integer, Integer> drawables) {
        if (changed(mTwoStateDrawables == null || !mTwoStateDrawables.equals(drawables))) {
            mTwoStateDrawables = drawables;
        }
        return this;
    }

    public ViewProperties setURL(@Nullable String url) {
        if (changed(!TextUtils.equals(mUrl, url))) {
            mUrl = url;
        }
        return this;
    }

    public boolean isMaximized() {
        return mMaximized;
    }

    public ViewProperties setMaximized(boolean maximized) {
        if (changed(mMaximized != maximized)) {
            mMaximized = maximized;
        }
        return this;
    }

    /** Where the top left corner of the view is, in its parent. */
    public ViewProperties setAbsolutePosition(@Nullable Point position) {
        // Null-safe comparison: null to null is no change, null to a point or back is one.
        if (changed(mAbsolutePosition == null ? position != null : !mAbsolutePosition.equals(position))) {
            mAbsolutePosition = position;
        }
        return this;
    }

    /** Where the top left corner of the view is going; it is put there when applied. */
    public ViewProperties setNextAbsolutePosition(@Nullable Point position) {
        if (changed(mNextAbsolutePosition == null ? position != null : !mNextAbsolutePosition.equals(position))) {
            mNextAbsolutePosition = position;
        }
        return this;
    }

    /** Writes the properties to the view. */
    public void apply(@NonNull View view) {
        view.setVisibility(mVisibility);
        view.setEnabled(mEnabled);
        // A Checkable view is checked; otherwise a TwoStateImageView is set active and given the
        // drawable instance as its overlay.
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(mChecked);
        } else if (view instanceof TwoStateImageView) {
            ((TwoStateImageView) view).setActive(mChecked);
            ((TwoStateImageView) view).setOverlayIcon(mImageInstance);
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Null text leaves the view's text alone, and equal text is not set again.
            if (mText != null && !TextUtils.equals(textView.getText(), mText)) {
                textView.setText(mText);
            }
            if (mTextColor != null) {
                textView.setTextColor(mTextColor);
            }
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            // Two-state drawables win and show the first image when checked, the second otherwise;
            // without them an instance comes next, then a non-zero resource.
            if (mTwoStateDrawables != null) {
                imageView.setImageResource(mChecked ? mTwoStateDrawables.first : mTwoStateDrawables.second);
            } else if (mImageInstance != null) {
                imageView.setImageDrawable(mImageInstance);
            } else if (mImageResource != 0) {
                imageView.setImageResource(mImageResource);
            }
        }
        // Loads only when the URL differs from the page shown, so applying again does not reload.
        if (view instanceof WebView && mUrl != null && !mUrl.equals(((WebView) view).getUrl())) {
            ((WebView) view).loadUrl(mUrl);
        }
        // Example: current (10, 20) and next (50, 60) place the view at (50, 60), which then
        // becomes the current position while next is cleared; a later apply places it at (50, 60)
        // again.
        Point position = mNextAbsolutePosition != null ? mNextAbsolutePosition : mAbsolutePosition;
        if (position != null) {
            view.setX(position.x);
            view.setY(position.y);
        }
        if (mNextAbsolutePosition != null) {
            mAbsolutePosition = mNextAbsolutePosition;
            mNextAbsolutePosition = null;
        }
        // Cleared whatever was written, so isUpdated stays false until a setter changes a value.
        mUpdated = false;
    }
}
