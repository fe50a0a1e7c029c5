/*
 * Holds a Float that starts at 0 and is written as Float's own text, such as "1.5" or "NaN", on
 * one line. assign takes any Number or text, and convert gives the Float or its text.
 * newSettingValue always yields a Float setting of the current store, whatever type is expected.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.utils.SettingsLog;

import java.lang.reflect.Type;

/** A Float setting value in the v1 format, written as its plain text. */
public class SettingFloat_v1 extends SimpleSettingValue_v1
{
    private static final String TAG = "SettingFloat_v1";
    private Float mValue = 0f;

    public SettingFloat_v1(SettingType_v1 type)
    {
        super(type);
    }

    public Float getValue()
    {
        return mValue;
    }

    @Override
    public void assign(Object value) throws IllegalArgumentException
    {
        // Float is tested first to keep the exact object, and other Numbers go through floatValue,
        // so a Double 0.1 becomes the nearest float; text that is not a number throws
        // NumberFormatException, a kind of IllegalArgumentException.
        if (value instanceof Float) mValue = (Float) value;
        else if (value instanceof Number) mValue = ((Number) value).floatValue();
        else if (value instanceof String) mValue = Float.parseFloat((String) value);
        else
        {
            // null fails every test and ends here.
            String error = "Can not assign " + (value == null ? "null" : value.getClass().getName()) + " to the " + getClass().getName() + ".";
            SettingsLog.e(TAG, error);
            throw new IllegalArgumentException(error);
        }
    }

    @Override
    public Object convert(Object toExisting, Type... typeParams)
    {
        // No requested type, or Float, gives the Float, and String gives String.valueOf, such as
        // "2.0" for 2f; any other requested type throws.
        if (typeParams == null || typeParams.length == 0 || typeParams[0] == Float.class) return mValue;
        if (typeParams[0] == String.class) return String.valueOf(mValue);
        String error = "Can not convert " + getClass().getName() + " to " + typeParams[0] + ".";
        SettingsLog.e(TAG, error);
        throw new RuntimeException(error);
    }

    @Override
    public String[] serialize()
    {
        return new String[]{String.valueOf(mValue)};
    }

    @Override
    public void deserialize(String[] value)
    {
        if (value == null || value.length == 0)
        {
            SettingsLog.e(TAG, "deserialize(String[] value) - Value can not be null or empty.");
            throw new IllegalArgumentException("Value can not be null or empty");
        }
        // The line is trimmed before parsing; an empty or non-numeric line throws
        // NumberFormatException.
        mValue = Float.parseFloat(value[0].trim());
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
        SettingFloat_v1 copy = new SettingFloat_v1(mType);
        copy.mValue = mValue;
        return copy;
    }

    @Override
    public boolean equals(SettingValue_v1 value)
    {
        // Float.equals compares bit patterns, so NaN equals NaN while 0.0 and -0.0 are not equal.
        return value instanceof SettingFloat_v1 && mValue.equals(((SettingFloat_v1) value).mValue);
    }

    @Override
    public AbstractSettingValue newSettingValue()
    {
        AbstractSettingValue result = SettingType.Float().getInstance();
        result.assign(mValue);
        return result;
    }

    @Override
    public AbstractSettingValue newSettingValue(SettingType expectedType)
    {
        // A non-FLOAT expected type is logged and still gets a Float setting.
        if (expectedType.getBaseType() != SettingType.EBaseType.FLOAT)
        {
            SettingsLog.w(TAG, "newSettingValue(SettingType expectedType) - expected type is not supported: " + expectedType.getTypeId());
        }
        return newSettingValue();
    }

    @Override
    public String toString()
    {
        return String.valueOf(mValue);
    }
}
