/*
 * Fills colours missing from AbstractCustomizer's inputs with the tab settings, then paints
 * background, tab text and indicator in one pass.
 */
package com.lanvino.common.uiframework.branding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.uiframework.coloring.Coloring;

/**
 * Customizer of tab layouts: without given colours they take the tab bar colours of the brand
 * (tab bar background, normal and selected tab text, selection indicator).
 */
public class TabLayoutCustomizer extends AbstractCustomizer {

    @Override
    protected void apply(@NonNull View target, @NonNull Settings settings,
                         @Nullable Integer background, @Nullable Integer foreground) {
        TabLayout tabs = (TabLayout) target;
        // With no background given, the tab bar colour setting is used.
        int back = background != null ? background : Coloring.decodeColor(settings.getStr(ESetting.ColorTabBar));
        // A given foreground colours only the selected tab's text.
        int selected = foreground != null ? foreground : Coloring.decodeColor(settings.getStr(ESetting.ColorTabSelected));
        // Unselected text and, below, the indicator always come from settings, whatever colours
        // were given.
        int normal = Coloring.decodeColor(settings.getStr(ESetting.ColorTabNormal));
        tabs.setBackgroundColor(back);
        // setTabTextColors takes the normal colour first and the selected colour second.
        tabs.setTabTextColors(normal, selected);
        tabs.setSelectedTabIndicatorColor(Coloring.decodeColor(settings.getStr(ESetting.ColorTabBarSelection)));
    }
}
