/*
 * Holds a nullable Float setting and stores it as a JSON number.
 */
package com.lanvino.common.controller.settings.core.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class SettingFloat extends AbstractSettingValue<Float>
{
    public SettingFloat(SettingType type)
    {
        super(type);
    }

    @Override
    public void assign(Object value)
    {
        // Float is tested before Number so it is kept as it is. Other numbers narrow through
        // floatValue, e.g. a Long of 16777217 becomes 1.6777216E7.
        if (value == null || value instanceof Float) mValue = (Float) value;
        else if (value instanceof Number) mValue = ((Number) value).floatValue();
        else if (value instanceof String) mValue = Float.parseFloat((String) value);
        else if (value instanceof SettingFloat) mValue = ((SettingFloat) value).mValue;
        else throw new IllegalArgumentException("Can not assign " + value.getClass().getName() + " to " + getClass().getSimpleName());
    }

    @Override
    protected JsonElement toJson() { return new JsonPrimitive(mValue); }

    @Override
    protected void fromJson(JsonElement json) { mValue = json.getAsFloat(); }
}
