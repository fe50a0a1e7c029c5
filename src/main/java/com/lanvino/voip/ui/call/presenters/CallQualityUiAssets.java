/*
 * Maps each CallQuality to three resource ids for the call screen. Callers look up a constant with
 * findAssets and then read its getters; the constants are fixed when the class loads and never
 * change.
 */
package com.lanvino.voip.ui.call.presenters;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.lanvino.common.controller.phone.CallQuality;
import com.lanvino.voip.R;

/**
 * How the call screen shows each call quality: its label, text colour and icon.
 */
public enum CallQualityUiAssets {
    UNKNOWN(CallQuality.Unknown, R.string.tCallQualityUnknown, R.color.call_quality_unknown, R.drawable.ic_call_quality_unknown),
    GOOD(CallQuality.Good, R.string.tCallQualityGood, R.color.call_quality_good, R.drawable.ic_call_quality_good),
    FAIR(CallQuality.Fair, R.string.tCallQualityFair, R.color.call_quality_fair, R.drawable.ic_call_quality_fair),
    POOR(CallQuality.Poor, R.string.tCallQualityPoor, R.color.call_quality_poor, R.drawable.ic_call_quality_poor);

    /**
     * The key that findAssets matches on; each constant holds a different quality.
     */
    private final CallQuality mQuality;
    /**
     * These are resource ids, not resolved values; they still have to be resolved against a
     * Context.
     */
    @StringRes
    private final int mLabel;
    @ColorRes
    private final int mColor;
    @DrawableRes
    private final int mDrawable;

    CallQualityUiAssets(CallQuality quality, @StringRes int label, @ColorRes int color, @DrawableRes int drawable) {
        mQuality = quality;
        mLabel = label;
        mColor = color;
        mDrawable = drawable;
    }

    @StringRes
    public int getLabel() {
        return mLabel;
    }

    @ColorRes
    public int getColor() {
        return mColor;
    }

    @DrawableRes
    public int getDrawable() {
        return mDrawable;
    }

    /**
     * Scans the constants in declaration order and compares by identity, so Fair yields FAIR and
     * its call_quality_fair colour. A null or unmatched quality falls through to UNKNOWN, so the
     * result is never null.
     */
    @NonNull
    public static CallQualityUiAssets findAssets(CallQuality quality) {
        for (CallQualityUiAssets assets : values()) {
            if (assets.mQuality == quality) {
                return assets;
            }
        }
        return UNKNOWN;
    }
}
