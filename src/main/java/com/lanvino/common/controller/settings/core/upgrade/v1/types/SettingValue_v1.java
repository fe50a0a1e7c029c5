/*
 * Sets the contract that every v1 value follows. assign and deserialize set a value, convert and
 * serialize read it, clone and equals copy or compare it, and the two newSettingValue methods
 * upgrade it. The v1 type is fixed at construction, and the shown clones pass it on to their
 * copies.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingType;

import java.lang.reflect.Type;

/**
 * A setting value in the v1 format: written as lines of text, and turned into a value of the
 * current store by newSettingValue.
 */
public abstract class SettingValue_v1
{
    /**
     * Final and set once; the enum and annotated-class values read their class from this type's
     * tag.
     */
    protected final SettingType_v1 mType;

    public SettingValue_v1(SettingType_v1 type)
    {
        mType = type;
    }

    public SettingType_v1 getType()
    {
        return mType;
    }

    public abstract void assign(Object value) throws IllegalArgumentException;

    /**
     * Each subclass decides what toExisting and typeParams mean; the shown ones ignore toExisting
     * and read at most typeParams[0].
     */
    public abstract Object convert(Object toExisting, Type... typeParams);

    public abstract String[] serialize();

    public abstract void deserialize(String[] value);

    public abstract SettingValue_v1 clone();

    /**
     * This overloads rather than overrides Object.equals, so collections and Objects.equals do not
     * call it.
     */
    public abstract boolean equals(SettingValue_v1 value);

    /** The value as a value of the current store, of the type that matches its v1 type. */
    public abstract AbstractSettingValue newSettingValue();

    /** The value as a value of the current store of the expected type. */
    public abstract AbstractSettingValue newSettingValue(SettingType expectedType);
}
