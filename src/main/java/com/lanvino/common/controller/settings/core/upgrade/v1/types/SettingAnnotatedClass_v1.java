/*
 * Holds one object whose class comes from the v1 type's tag, and stores it as one line of Gson
 * JSON, or the marker "_null_" for null. assign, deserialize and the JSON reading all get the
 * class through getValueClass, so the tag must be a Class. clone and equals work through the JSON
 * text rather than the object itself. newSettingValue hands the object to an annotated-class or
 * JSON setting of the current store.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.utils.SettingsLog;
import com.google.gson.Gson;

import java.lang.reflect.Type;

/** An object of the type's class in the v1 format, written as the JSON of its fields on one line. */
public class SettingAnnotatedClass_v1 extends SimpleSettingValue_v1
{
    private static final String TAG = "SettingAnnotatedClass_v1";
    private static final Gson GSON = new Gson();
    private Object mValue;

    public SettingAnnotatedClass_v1(SettingType_v1 type)
    {
        super(type);
    }

    private Class<?> getValueClass()
    {
        // The v1 type's tag carries the value's class; a tag of any other kind fails this cast
        // with ClassCastException.
        return (Class<?>) mType.getTag();
    }

    @Override
    public void assign(Object value) throws IllegalArgumentException
    {
        // null is accepted and clears the value; any other object must be an instance of the tag's
        // class.
        if (value != null && !getValueClass().isInstance(value))
        {
            String error = "Can not assign " + value.getClass().getName() + " to the " + getClass().getName() + ".";
            SettingsLog.e(TAG, error);
            throw new IllegalArgumentException(error);
        }
        mValue = value;
    }

    @Override
    public Object convert(Object toExisting, Type... typeParams)
    {
        return mValue;
    }

    @Override
    public String[] serialize()
    {
        // Null is written as the marker so deserialize can tell it apart from JSON; a non-null
        // object becomes its Gson JSON.
        return new String[]{mValue == null ? "_null_" : GSON.toJson(mValue)};
    }

    @Override
    public void deserialize(String[] value)
    {
        if (value == null || value.length == 0)
        {
            SettingsLog.e(TAG, "deserialize(String[] value) - Value can not be null or empty.");
            throw new IllegalArgumentException("Value can not be null or empty");
        }
        // The marker is compared exactly and untrimmed; any other text is parsed by Gson into the
        // tag's class, and malformed JSON throws from Gson.
        mValue = value[0].equals("_null_") ? null : GSON.fromJson(value[0], getValueClass());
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
        SettingAnnotatedClass_v1 copy = new SettingAnnotatedClass_v1(mType);
        // Copying through serialize and deserialize gives the copy its own object, rebuilt from
        // JSON, instead of sharing this one.
        copy.deserialize(serialize());
        return copy;
    }

    @Override
    public boolean equals(SettingValue_v1 value)
    {
        // Equality is decided by matching JSON text, not by object identity or the class's own
        // equals.
        return value instanceof SettingAnnotatedClass_v1 && serializeSimple().equals(((SettingAnnotatedClass_v1) value).serializeSimple());
    }

    @Override
    public AbstractSettingValue newSettingValue()
    {
        AbstractSettingValue result = SettingType.AnnotatedClass(getValueClass()).getInstance();
        result.assign(mValue);
        return result;
    }

    /** A JSON setting takes the object's fields; any other expected type gets the object's own class. */
    @Override
    public AbstractSettingValue newSettingValue(SettingType expectedType)
    {
        if (expectedType.getBaseType() == SettingType.EBaseType.JSON)
        {
            AbstractSettingValue result = expectedType.getInstance();
            result.assign(mValue);
            return result;
        }
        // Any type other than JSON or an annotated class is only logged; it still gets the
        // annotated-class value, not null.
        if (expectedType.getBaseType() != SettingType.EBaseType.ACLASS)
        {
            SettingsLog.w(TAG, "newSettingValue(SettingType expectedType) - expected type is not supported: " + expectedType.getTypeId());
        }
        return newSettingValue();
    }

    @Override
    public String toString()
    {
        // Unlike serializeSimple, a null value shows here as an empty string rather than the
        // marker.
        return mValue == null ? "" : serializeSimple();
    }
}
