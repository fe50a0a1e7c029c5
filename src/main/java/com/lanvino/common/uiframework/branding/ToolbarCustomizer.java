/*
 * Paints a support Toolbar from the nullable colours of AbstractCustomizer, deriving a readable
 * foreground from the background when none is given.
 */
package com.lanvino.common.uiframework.branding;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.uiframework.coloring.Coloring;

/**
 * Customizer of toolbars: the background, and title, navigation, overflow and menu icons in the
 * foreground colour, or in the contrast colour of the background when no foreground is given.
 */
public class ToolbarCustomizer extends AbstractCustomizer {

    @Override
    protected void apply(@NonNull View target, @NonNull Settings settings,
                         @Nullable Integer background, @Nullable Integer foreground) {
        Toolbar toolbar = (Toolbar) target;
        if (background != null) {
            toolbar.setBackgroundColor(background);
            // Contrast is derived only here, so an explicit foreground wins over the background's
            // contrast.
            if (foreground == null) {
                foreground = Coloring.getContrastColor(background);
            }
        }
        // With neither colour given, text and icons keep their current colours.
        if (foreground == null) {
            return;
        }
        @ColorInt int color = foreground;
        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);
        tint(toolbar.getNavigationIcon(), color);
        tint(toolbar.getOverflowIcon(), color);
        Menu menu = toolbar.getMenu();
        // Only menu items present now are tinted; items added later keep their own icon colours.
        for (int i = 0; i < menu.size(); i++) {
            tint(menu.getItem(i).getIcon(), color);
        }
    }

    private static void tint(@Nullable Drawable drawable, @ColorInt int color) {
        if (drawable != null) {
            // mutate keeps the filter off other drawables that share this icon's state; SRC_IN
            // keeps the icon's shape and replaces its colour.
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
