/*
 * Sends the settings code's error, warning and verbose messages to the common Log with "Settings."
 * in front of each tag, and formats owners for log text.
 */
package com.lanvino.common.controller.settings.core.utils;

import com.lanvino.common.util.Log;

/** Logging of the settings code. */
public class SettingsLog
{
    private static final String PREFIX = "Settings.";

    public static void e(String tag, String msg)
    {
        // For example, tag "SettingEnum_v1" appears in the log as "Settings.SettingEnum_v1".
        Log.e(PREFIX + tag, msg);
    }

    public static void w(String tag, String msg)
    {
        Log.w(PREFIX + tag, msg);
    }

    /** Verbose debug output. */
    public static void dv(String tag, String msg)
    {
        Log.v(PREFIX + tag, msg);
    }

    /** The owner as logs show it: the empty (global) owner is "<global>". */
    public static String getOwnerDisplayStr(String owner)
    {
        // Both null and "" show as "<global>".
        return owner == null || owner.isEmpty() ? "<global>" : owner;
    }
}
