/*
 * Base of the branding customizers. Callers set colour settings, a role tag and a target, then
 * call applyChanges. It reads the settings for the target's context, decodes them with Coloring
 * and passes the results to the subclass's apply. Fields are never reset, so a reused customizer
 * keeps its earlier colours, invert flag and tag unless they are set again. Subclasses read the
 * role through getTag and isPressable, and can paint backgrounds through applyBackground.
 */
package com.lanvino.common.uiframework.branding;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.uiframework.coloring.Coloring;

/**
 * Paints one view in brand colours. The colours are given as colour settings
 * ({@link ESetting#ColorTransparent} means not given), the tag tells the view's role, and
 * {@link #applyChanges()} applies them all in one step. A customizer is reused for one view at a
 * time.
 */
public abstract class AbstractCustomizer {

    /**
     * Roles of views that are pressed (keypad keys, dialer and dialog buttons): their background
     * shows a darker shade while pressed.
     */
    private static final int[] PRESSABLE_TAGS = {6, 10, 11, 12, 16, 17};

    private ESetting mBackground = ESetting.ColorTransparent;
    private ESetting mForeground = ESetting.ColorTransparent;
    private boolean mInvert;
    /**
     * -1 matches no entry of PRESSABLE_TAGS, so an untagged view is not pressable.
     */
    private int mTag = -1;
    @Nullable
    private View mTarget;

    public void setBackgroundColor(@NonNull ESetting background) {
        mBackground = background;
    }

    /**
     * @param invert if true, the foreground is the contrast colour of the background (or of the
     *               given foreground when no background is given)
     */
    public void setForegroundColor(@NonNull ESetting foreground, boolean invert) {
        mForeground = foreground;
        mInvert = invert;
    }

    public void setTag(int tag) {
        mTag = tag;
    }

    public void setTarget(@NonNull View target) {
        mTarget = target;
    }

    public void applyChanges() {
        // Without a target there is no context to read settings from, so nothing is painted.
        if (mTarget == null) {
            return;
        }
        Settings settings = Settings.get(mTarget.getContext());
        // The sentinel is checked before decoding, so an unset colour reaches apply as null rather
        // than as a decoded transparent value.
        Integer background = mBackground == ESetting.ColorTransparent ? null : Coloring.decodeColor(settings.getStr(mBackground));
        Integer foreground = mForeground == ESetting.ColorTransparent ? null : Coloring.decodeColor(settings.getStr(mForeground));
        // Example: invert with a white background gives a black foreground whatever foreground was
        // set; invert with only a black foreground gives white.
        if (mInvert) {
            if (background != null) {
                foreground = Coloring.getContrastColor(background);
            } else if (foreground != null) {
                foreground = Coloring.getContrastColor(foreground);
            }
        }
        apply(mTarget, settings, background, foreground);
    }

    protected int getTag() {
        return mTag;
    }

    protected boolean isPressable() {
        for (int tag : PRESSABLE_TAGS) {
            if (tag == mTag) {
                return true;
            }
        }
        return false;
    }

    /**
     * Paints the background: a plain colour, or for pressable views the colour with a darker
     * pressed state.
     */
    protected void applyBackground(@NonNull View target, @ColorInt int background) {
        if (isPressable()) {
            // darkenColor keeps alpha, so a transparent background would darken to another
            // transparent colour; light grey is used so the press stays visible.
            int pressed = background == Color.TRANSPARENT ? Color.LTGRAY : Coloring.darkenColor(background);
            target.setBackground(Coloring.createBackgroundDrawable(background, pressed));
        } else {
            target.setBackgroundColor(background);
        }
    }

    /**
     * @param background the background colour, or null if none was given
     * @param foreground the foreground colour, or null if none was given
     */
    protected abstract void apply(@NonNull View target, @NonNull Settings settings,
                                  @Nullable Integer background, @Nullable Integer foreground);
}
