/*
 * getMenuId names the menu resource. updateMenuItems adjusts the inflated items for the given
 * origin, and onMenuItemClick returns whether it consumed the click.
 */
package com.lanvino.common.uiframework.screens;

import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Gives the menu items shown on every screen of an activity, inflated before each screen's own.
 */
public interface IDefaultMenuProvider {

    @MenuRes
    int getMenuId();

    /**
     * May only remove or hide items.
     */
    void updateMenuItems(@NonNull Menu menu, @Nullable String origin);

    boolean onMenuItemClick(@NonNull MenuItem item);
}
