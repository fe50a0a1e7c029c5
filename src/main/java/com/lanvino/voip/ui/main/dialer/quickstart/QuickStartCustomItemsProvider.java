/*
 * Reads the branded quick-start menu entries from the settings on every call, with no caching.
 */
package com.lanvino.voip.ui.main.dialer.quickstart;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The branded entries of the quick-start menu, as the settings hold them now.
 */
public class QuickStartCustomItemsProvider {

    /**
     * The settings source, read each time getCustomQuickStartItems runs, so changed settings show
     * on the next call.
     */
    private final ISettings<ESetting> mSettings;

    public QuickStartCustomItemsProvider(@NonNull ISettings<ESetting> settings) {
        mSettings = settings;
    }

    /**
     * The items in their stored order; none when the settings hold no list.
     */
    @NonNull
    public List<CustomQuickStartMenuItem> getCustomQuickStartItems() {
        List<CustomQuickStartMenuItem> items = mSettings.getList(ESetting.CustomQuickStartMenuItems, CustomQuickStartMenuItem.class);
        // A missing list becomes a new empty ArrayList, so callers never get null.
        return items != null ? items : new ArrayList<>();
    }
}
