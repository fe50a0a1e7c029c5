/*
 * Holds one constant of the enum class named by the v1 type's tag, written as the constant's name
 * or as "_null_" for null. assign and deserialize resolve names with Enum.valueOf against that
 * class. newSettingValue rebuilds an enum setting of the same class, and the typed overload passes
 * on the name so that an enum of another class or a string setting can take it.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.utils.SettingsLog;

import java.lang.reflect.Type;

/** An enum setting value in the v1 format, written as the constant's name. */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SettingEnum_v1 extends SimpleSettingValue_v1
{
    private static final String TAG = "SettingEnum_v1";
    private Enum<?> mValue;

    public SettingEnum_v1(SettingType_v1 type)
    {
        super(type);
    }

    public Enum<?> getValue()
    {
        return mValue;
    }

    private Class<? extends Enum> getEnumClass()
    {
        // The tag must be the enum's Class; the raw cast is what lets Enum.valueOf accept it.
        return (Class<? extends Enum>) mType.getTag();
    }

    @Override
    public void assign(Object value) throws IllegalArgumentException
    {
        // Text must match a constant name exactly, letter case included, and an unknown name
        // throws IllegalArgumentException from Enum.valueOf.
        if (value == null) mValue = null;
        else if (getEnumClass().isInstance(value)) mValue = (Enum<?>) value;
        else if (value instanceof String) mValue = Enum.valueOf(getEnumClass(), (String) value);
        else
        {
            String error = "Can not assign " + value.getClass().getName() + " to the " + getClass().getName() + ".";
            SettingsLog.e(TAG, error);
            throw new IllegalArgumentException(error);
        }
    }

    @Override
    public Object convert(Object toExisting, Type... typeParams)
    {
        // Only a non-null value with String requested gives the name; every other request returns
        // the constant itself or null.
        if (mValue != null && typeParams != null && typeParams.length > 0 && typeParams[0] == String.class) return mValue.name();
        return mValue;
    }

    @Override
    public String[] serialize()
    {
        return new String[]{mValue == null ? "_null_" : mValue.name()};
    }

    @Override
    public void deserialize(String[] value)
    {
        if (value == null || value.length == 0)
        {
            SettingsLog.e(TAG, "deserialize(String[] value) - Value can not be null or empty.");
            throw new IllegalArgumentException("Value can not be null or empty");
        }
        // The marker is checked before trimming while a name is trimmed, so a padded name such as
        // " A " reads as constant A, but " _null_ " is looked up as a constant name.
        mValue = value[0].equals("_null_") ? null : Enum.valueOf(getEnumClass(), value[0].trim());
    }

    @Override
    public String serializeSimple()
    {
        return serialize()[0];
    }

    @Override
    public void deserializeSimple(String value)
    {
        deserialize(new String[]{value});
    }

    @Override
    public SettingValue_v1 clone()
    {
        SettingEnum_v1 copy = new SettingEnum_v1(mType);
        // Enum constants are singletons, so the copy shares the reference.
        copy.mValue = mValue;
        return copy;
    }

    @Override
    public boolean equals(SettingValue_v1 value)
    {
        // Identity comparison also treats two null values as equal.
        return value instanceof SettingEnum_v1 && mValue == ((SettingEnum_v1) value).mValue;
    }

    @Override
    public AbstractSettingValue newSettingValue()
    {
        AbstractSettingValue result = SettingType.Enum((Class) getEnumClass()).getInstance();
        result.assign(mValue);
        return result;
    }

    /** An enum of another class takes the constant of the same name; a string takes the name. */
    @Override
    public AbstractSettingValue newSettingValue(SettingType expectedType)
    {
        if (expectedType.getBaseType() == SettingType.EBaseType.ENUM || expectedType.getBaseType() == SettingType.EBaseType.STR)
        {
            AbstractSettingValue result = expectedType.getInstance();
            // The name is assigned rather than the constant because the target's enum class may
            // differ from this one; a null value is passed on as null.
            result.assign(mValue == null ? null : mValue.name());
            return result;
        }
        // ENUM and STR are handled above, so only other base types reach this warning, and they
        // fall back to the value's own enum class.
        SettingsLog.w(TAG, "newSettingValue(SettingType expectedType) - expected type is not supported: " + expectedType.getTypeId());
        return newSettingValue();
    }

    @Override
    public String toString()
    {
        return mValue == null ? "" : mValue.name();
    }
}
