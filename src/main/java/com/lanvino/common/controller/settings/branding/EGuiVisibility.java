/*
 * assignVisibility turns each value into two View calls: Hidden sets GONE and the others VISIBLE,
 * while only Readonly disables the view.
 */
package com.lanvino.common.controller.settings.branding;

import android.view.View;

/** How a GUI element shows: usable, shown but not editable, or not shown. */
public enum EGuiVisibility
{
    Enabled, Readonly, Hidden;

    /** Shows, disables or hides the view as the visibility says; null leaves it usable. */
    public static void assignVisibility(View view, EGuiVisibility visibility)
    {
        if (view == null) return;
        // GONE rather than INVISIBLE, so a hidden element also gives up its space in the layout.
        view.setVisibility(visibility == Hidden ? View.GONE : View.VISIBLE);
        // A Hidden view is left enabled, and a null visibility acts as Enabled.
        view.setEnabled(visibility != Readonly);
    }
}
