/*
 * Holds a nullable Long setting and stores it as a JSON number.
 */
package com.lanvino.common.controller.settings.core.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class SettingLong extends AbstractSettingValue<Long>
{
    public SettingLong(SettingType type)
    {
        super(type);
    }

    @Override
    public void assign(Object value)
    {
        if (value == null || value instanceof Long) mValue = (Long) value;
        else if (value instanceof Number) mValue = ((Number) value).longValue();
        else if (value instanceof String) mValue = Long.parseLong((String) value);
        else if (value instanceof SettingLong) mValue = ((SettingLong) value).mValue;
        else throw new IllegalArgumentException("Can not assign " + value.getClass().getName() + " to " + getClass().getSimpleName());
    }

    @Override
    protected JsonElement toJson() { return new JsonPrimitive(mValue); }

    @Override
    protected void fromJson(JsonElement json) { mValue = json.getAsLong(); }
}
