/*
 * Base class that keeps the context and settings reader that subclass brand implementations
 * consult. The settings are protected for direct use, and the context is reached through
 * getContext. Both are stored as given for the branding's lifetime.
 */
package com.lanvino.common.uiframework.screens;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;

/**
 * Base of the screen brandings that decide by the settings and the context which variant of a
 * screen to show.
 */
public abstract class AbstractScreenBranding implements IScreenBranding {

    @NonNull
    private final Context mContext;
    @NonNull
    protected final ISettingsReader<ESetting> mSettings;

    public AbstractScreenBranding(@NonNull Context context, @NonNull ISettingsReader<ESetting> settings) {
        mContext = context;
        mSettings = settings;
    }

    @NonNull
    protected Context getContext() {
        return mContext;
    }
}
