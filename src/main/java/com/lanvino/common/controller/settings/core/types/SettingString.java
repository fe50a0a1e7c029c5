/*
 * Holds a nullable plain string. assign accepts strings, Variants, enum constants and other
 * SettingStrings. convert returns the string, a Variant or an enum constant, chosen by the first
 * type parameter or by an existing Variant passed in.
 */
package com.lanvino.common.controller.settings.core.types;

import com.lanvino.common.controller.settings.branding.Variant;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

/** A string setting. Enums are stored by name() and read back by exact name. */
public class SettingString extends AbstractSettingValue<String>
{
    public SettingString(SettingType type)
    {
        super(type);
    }

    @Override
    public void assign(Object value)
    {
        if (value == null || value instanceof String) mValue = (String) value;
        else if (value instanceof Variant) mValue = ((Variant) value).getString();
        else if (value instanceof Enum) mValue = ((Enum<?>) value).name();
        else if (value instanceof SettingString) mValue = ((SettingString) value).mValue;
        else throw new IllegalArgumentException("Can not assign " + value.getClass().getName() + " to " + getClass().getSimpleName());
    }

    @Override
    public Object convert(Object toExisting, Type... typeParams)
    {
        // Null is returned before any target is looked at, so an existing Variant is then left
        // unchanged.
        if (mValue == null) return null;
        // A Variant passed in is updated in place and returned, so holders of that object see the
        // new value.
        if (toExisting instanceof Variant)
        {
            ((Variant) toExisting).set(mValue);
            return toExisting;
        }
        if (typeParams == null || typeParams.length == 0 || typeParams[0] == String.class) return mValue;
        if (typeParams[0] == Variant.class) return new Variant(mValue);
        // Matching is exact and case-sensitive: "RED" finds RED, but "red" throws.
        if (typeParams[0] instanceof Class && ((Class<?>) typeParams[0]).isEnum())
        {
            for (Object element : ((Class<?>) typeParams[0]).getEnumConstants())
            {
                if (((Enum<?>) element).name().equals(mValue)) return element;
            }
            throw new IllegalArgumentException("No constant of " + typeParams[0] + " named \"" + mValue + "\"");
        }
        // Targets other than String, Variant or an enum cannot be produced.
        throw new IllegalArgumentException("Can not convert " + getClass().getSimpleName() + " to " + typeParams[0]);
    }

    @Override
    protected JsonElement toJson() { return new JsonPrimitive(mValue); }

    @Override
    protected void fromJson(JsonElement json) { mValue = json.getAsString(); }
}
