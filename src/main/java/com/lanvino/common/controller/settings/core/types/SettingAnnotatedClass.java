/*
 * Setting value holding one object of the class given by the type's tag, stored through Gson as
 * the JSON of that object's fields.
 */
package com.lanvino.common.controller.settings.core.types;

import com.google.gson.JsonElement;

/** A setting holding one object of the type's class, stored as the JSON of its fields. */
public class SettingAnnotatedClass extends AbstractSettingValue<Object>
{
    public SettingAnnotatedClass(SettingType type)
    {
        super(type);
    }

    @Override
    public void assign(Object value)
    {
        // The object is taken only when it is an instance of the tag class; another value of this
        // kind lends its object, shared rather than copied.
        if (value == null || mType.getTag().isInstance(value)) mValue = value;
        else if (value instanceof SettingAnnotatedClass) mValue = ((SettingAnnotatedClass) value).mValue;
        else throw new IllegalArgumentException("Can not assign " + value.getClass().getName() + " to " + mType.getTypeId());
    }

    @Override
    protected JsonElement toJson() { return GSON.toJsonTree(mValue); }

    /**
     * Gson builds a new object of the tag class from the JSON.
     */
    @Override
    protected void fromJson(JsonElement json) { mValue = GSON.fromJson(json, mType.getTag()); }

    @Override
    public String toString() { return mValue == null ? "" : GSON.toJson(mValue); }
}
