package com.lanvino.common.controller.settings.core.defaults;

import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

/** The value each setting has until one is set: the default named by its ESetting. */
public class SettingDefaults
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
        value.assign(setting.getDefaultValue());
        return value;
    }

    public String getStr(ESetting setting)
    {
        Object value = setting.getDefaultValue();
        return value == null ? null : value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
    }

    public boolean getBool(ESetting setting)
    {
        return Boolean.TRUE.equals(setting.getDefaultValue());
    }

    public int getInt(ESetting setting)
    {
        Object value = setting.getDefaultValue();
        return value == null ? 0 : ((Number) value).intValue();
    }

    public long getLong(ESetting setting)
    {
        Object value = setting.getDefaultValue();
        return value == null ? 0 : ((Number) value).longValue();
    }

    public float getFloat(ESetting setting)
    {
        Object value = setting.getDefaultValue();
        return value == null ? 0 : ((Number) value).floatValue();
    }
}
