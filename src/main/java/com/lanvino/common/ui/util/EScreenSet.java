/*
 * Implements IScreenSetEnum so screen code can handle these sets through that interface; each
 * constant's name is fixed and never null.
 */
package com.lanvino.common.ui.util;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.screens.IScreenSetEnum;

/**
 * The tabs of the main screen that screens belong to, in tab order, and GENERAL for screens of
 * no tab. The name is the tab's name.
 */
public enum EScreenSet implements IScreenSetEnum {
    DIALER("Phone"),
    CONTACTS("Contacts"),
    HISTORY("History"),
    CHAT("Chat"),
    SETTINGS("Settings"),
    GENERAL("General");

    @NonNull
    private final String mName;

    EScreenSet(@NonNull String name) {
        mName = name;
    }

    @NonNull
    public String getName() {
        return mName;
    }
}
