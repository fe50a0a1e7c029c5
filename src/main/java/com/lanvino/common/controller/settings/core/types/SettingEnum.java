/*
 * Holds one constant of the enum class that the SettingType carries as its tag. assign and
 * fromJson resolve constants by exact name, and convert hands back either the constant or its
 * name.
 */
package com.lanvino.common.controller.settings.core.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

/** An enum setting, stored by constant name. */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SettingEnum extends AbstractSettingValue<Enum>
{
    public SettingEnum(SettingType type)
    {
        super(type);
    }

    @Override
    public void assign(Object value)
    {
        if (value == null) mValue = null;
        else if (value instanceof SettingEnum) mValue = ((SettingEnum) value).mValue;
        else if (mType.getTag().isInstance(value)) mValue = (Enum) value;
        else if (value instanceof String) mValue = Enum.valueOf((Class) mType.getTag(), (String) value);
        else throw new IllegalArgumentException("Can not assign " + value.getClass().getName() + " to " + mType.getTypeId());
    }

    @Override
    public Object convert(Object toExisting, Type... typeParams)
    {
        // Only a String first type parameter gives the name, e.g. "RED". No parameter, or any
        // other one, returns the constant itself.
        if (mValue != null && typeParams != null && typeParams.length > 0 && typeParams[0] == String.class) return mValue.name();
        return mValue;
    }

    @Override
    protected JsonElement toJson() { return new JsonPrimitive(mValue.name()); }

    @Override
    protected void fromJson(JsonElement json) { mValue = Enum.valueOf((Class) mType.getTag(), json.getAsString()); }

    // An unset value prints as an empty string.
    @Override
    public String toString() { return mValue == null ? "" : mValue.name(); }
}
