/*
 * Reuses ViewCustomizer's background handling and replaces only the foreground step with progress
 * tinting.
 */
package com.lanvino.common.uiframework.branding;

import android.content.res.ColorStateList;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Customizer of progress bars: the foreground colours the bar and its spinner.
 */
public class ProgressBarCustomizer extends ViewCustomizer {

    public static void colorize(@NonNull ProgressBar progressBar, @ColorInt int color) {
        // One tint list serves both the indeterminate spinner and the determinate bar, so they
        // always match.
        ColorStateList tint = ColorStateList.valueOf(color);
        progressBar.setIndeterminateTintList(tint);
        progressBar.setProgressTintList(tint);
    }

    @Override
    protected void applyForeground(@NonNull View target, @ColorInt int foreground) {
        colorize((ProgressBar) target, foreground);
    }
}
