/*
 * Turns the nullable colours from AbstractCustomizer into a text colour and a pressed-state
 * background for a DialerButton, and also offers an oval outline for round keys.
 */
package com.lanvino.common.uiframework.branding;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.customelements.internal.views.buttons.DialerButton;
import com.lanvino.common.uiframework.coloring.Coloring;

/**
 * Customizer of the dialer keys: without given colours the digit and letters take the phone
 * text colour and the key shows the phone selection colour while pressed.
 */
public class DialerButtonCustomizer extends AbstractCustomizer {

    /**
     * An oval outline inset by the given dimension, so a round key casts a round shadow.
     */
    @NonNull
    public static ViewOutlineProvider createOutlineProvider(@NonNull Context context, @DimenRes int insetRes) {
        // The inset is read once, when the provider is made, and is captured by the anonymous
        // provider.
        final int inset = context.getResources().getDimensionPixelSize(insetRes);
        return new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Uses the view's size at the moment the outline is asked for; e.g. a 100 by 100
                // view with an 8 px inset gets an oval from 8 to 92.
                outline.setOval(inset, inset, view.getWidth() - inset, view.getHeight() - inset);
            }
        };
    }

    @Override
    protected void apply(@NonNull View target, @NonNull Settings settings,
                         @Nullable Integer background, @Nullable Integer foreground) {
        DialerButton button = (DialerButton) target;
        int text = foreground != null ? foreground : Coloring.decodeColor(settings.getStr(ESetting.ColorPhoneText));
        // The pressed colour always comes from the setting, even when a background colour was
        // given.
        int pressed = Coloring.decodeColor(settings.getStr(ESetting.ColorPhoneSelection));
        button.setTextColor(text);
        // With no background the key stays transparent until pressed.
        button.setBackground(Coloring.createBackgroundDrawable(background != null ? background : Color.TRANSPARENT, pressed));
    }
}
