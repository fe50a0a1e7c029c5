/*
 * Holds a nullable Boolean setting and stores it as a JSON boolean primitive; assign accepts a
 * Boolean, a String or another SettingBoolean.
 */
package com.lanvino.common.controller.settings.core.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class SettingBoolean extends AbstractSettingValue<Boolean>
{
    public SettingBoolean(SettingType type)
    {
        super(type);
    }

    @Override
    public void assign(Object value)
    {
        // Null is kept as null. A string becomes true only when it equals "true", ignoring case,
        // so "yes" or "1" gives false rather than an error.
        if (value == null || value instanceof Boolean) mValue = (Boolean) value;
        else if (value instanceof String) mValue = Boolean.parseBoolean((String) value);
        else if (value instanceof SettingBoolean) mValue = ((SettingBoolean) value).mValue;
        else throw new IllegalArgumentException("Can not assign " + value.getClass().getName() + " to " + getClass().getSimpleName());
    }

    @Override
    protected JsonElement toJson() { return new JsonPrimitive(mValue); }

    @Override
    protected void fromJson(JsonElement json) { mValue = json.getAsBoolean(); }
}
