/*
 * Answers every setting with a fresh default, built from the setting's type and declared default
 * value, without touching storage. Settings.load uses newDefaultValue when nothing is stored or
 * the stored text fails to parse.
 */
package com.lanvino.common.controller.settings.core.defaults;

import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.AbstractSettingsReader;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

/** Reads the value each setting has until one is set: the default named by its ESetting. */
public class SettingDefaults extends AbstractSettingsReader
{
    private static SettingDefaults sInstance;

    public static synchronized SettingDefaults get(Context context)
    {
        if (sInstance == null) sInstance = new SettingDefaults();
        return sInstance;
    }

    /** A new value of the setting's type holding its default. */
    public static AbstractSettingValue newDefaultValue(ESetting setting)
    {
        AbstractSettingValue value = setting.getType().getInstance();
        // assign throws IllegalArgumentException when the declared default does not fit the
        // setting's type.
        value.assign(setting.getDefaultValue());
        return value;
    }

    @Override
    public AbstractSettingValue getSettingValue(ESetting code)
    {
        return newDefaultValue(code);
    }
}
