/*
 * Picks a customizer by testing the view class against known widget types in turn.
 * isAssignableFrom also matches subclasses, and the first matching branch wins.
 */
package com.lanvino.common.uiframework.branding;

import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.widget.ProgressBar;

import com.lanvino.common.customelements.internal.views.buttons.DialerButton;

/**
 * Gives the customizer that paints views of a type; each call gives a new one.
 */
public class AbstractCustomizerFactory {

    @NonNull
    public AbstractCustomizer getCustomizer(@NonNull Class<?> viewType) {
        if (android.support.v7.widget.Toolbar.class.isAssignableFrom(viewType)) {
            return new ToolbarCustomizer();
        } else if (TabLayout.class.isAssignableFrom(viewType)) {
            return new TabLayoutCustomizer();
        } else if (ProgressBar.class.isAssignableFrom(viewType)) {
            return new ProgressBarCustomizer();
        } else if (DialerButton.class.isAssignableFrom(viewType)) {
            return new DialerButtonCustomizer();
        }
        // Every other type, text and image views included, falls to the generic customizer.
        return new ViewCustomizer();
    }
}
