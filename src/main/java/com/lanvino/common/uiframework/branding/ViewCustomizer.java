/*
 * Implements apply for plain views. The background goes through AbstractCustomizer's
 * applyBackground, and the foreground through applyForeground, which subclasses may override.
 */
package com.lanvino.common.uiframework.branding;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.core.Settings;

/**
 * Customizer of plain views: the background colour (pressable views get a pressed state even
 * without one), and the foreground as text colour of text views, tint of image views, and both
 * for the children of a view group (a button made of an icon and a label).
 */
public class ViewCustomizer extends AbstractCustomizer {

    @Override
    protected void apply(@NonNull View target, @NonNull Settings settings,
                         @Nullable Integer background, @Nullable Integer foreground) {
        if (background != null) {
            applyBackground(target, background);
        } else if (isPressable()) {
            // Transparent makes applyBackground give a clear normal state with a light grey
            // pressed state.
            applyBackground(target, Color.TRANSPARENT);
        }
        if (foreground != null) {
            applyForeground(target, foreground);
        }
    }

    protected void applyForeground(@NonNull View target, @ColorInt int foreground) {
        // Order matters for types that match several checks; subclasses of TextView such as Button
        // take the first branch.
        if (target instanceof TextView) {
            ((TextView) target).setTextColor(foreground);
        } else if (target instanceof ImageView) {
            ((ImageView) target).setColorFilter(foreground, PorterDuff.Mode.SRC_IN);
        } else if (target instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) target;
            // Recursion reaches nested groups at any depth; children that are none of these types
            // are left as they are.
            for (int i = 0; i < group.getChildCount(); i++) {
                applyForeground(group.getChildAt(i), foreground);
            }
        }
    }
}
