/*
 * name() matches Enum.name, so an implementing enum needs no code for it. Following getParent from
 * any screen climbs toward a root, whose parent is null.
 */
package com.lanvino.common.uiframework.screens;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;

/**
 * Describes one screen in a screen list: the class the ScreenManager builds, the parent screen
 * that up navigation returns to (or null for a root screen) and the screen set it belongs to.
 * Implemented by enums, so descriptors can travel in bundles.
 */
public interface IScreenEnum extends Serializable {

    String name();

    Class<? extends AbstractScreen> getScreenClass();

    @Nullable
    IScreenEnum getParent();

    @NonNull
    IScreenSetEnum getScreenSet();
}
