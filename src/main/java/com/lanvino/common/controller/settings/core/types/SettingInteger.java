/*
 * Holds a nullable Integer setting and stores it as a JSON number.
 */
package com.lanvino.common.controller.settings.core.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class SettingInteger extends AbstractSettingValue<Integer>
{
    public SettingInteger(SettingType type)
    {
        super(type);
    }

    @Override
    public void assign(Object value)
    {
        if (value == null || value instanceof Integer) mValue = (Integer) value;
        else if (value instanceof Number) mValue = ((Number) value).intValue();
        else if (value instanceof String) mValue = Integer.parseInt((String) value);
        else if (value instanceof SettingInteger) mValue = ((SettingInteger) value).mValue;
        else throw new IllegalArgumentException("Can not assign " + value.getClass().getName() + " to " + getClass().getSimpleName());
    }

    @Override
    protected JsonElement toJson() { return new JsonPrimitive(mValue); }

    @Override
    protected void fromJson(JsonElement json) { mValue = json.getAsInt(); }
}
