/*
 * Keeps the raw JsonElement as the value. Java objects are turned into a tree on assign and mapped
 * back to the requested type on convert, both through the inherited GSON.
 */
package com.lanvino.common.controller.settings.core.types;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A setting holding any JSON-mappable value (objects, lists of objects); the reader names the
 * Java type it wants. With one type parameter and a JSON array, the result is a List of it.
 */
public class SettingJson extends AbstractSettingValue<JsonElement>
{
    public SettingJson(SettingType type)
    {
        super(type);
    }

    @Override
    public void assign(Object value)
    {
        if (value == null) mValue = null;
        else if (value instanceof SettingJson) mValue = ((SettingJson) value).mValue;
        else if (value instanceof JsonElement) mValue = (JsonElement) value;
        else mValue = GSON.toJsonTree(value);
    }

    @Override
    public Object convert(Object toExisting, Type... typeParams)
    {
        // With no requested type, the raw JsonElement is returned.
        if (mValue == null || typeParams == null || typeParams.length == 0) return mValue;
        Type target = typeParams[0];
        // For example, an array read with (Foo.class) becomes List<Foo>. A target of List.class
        // itself is left as it is and comes back untyped.
        if (mValue.isJsonArray() && target != List.class) target = TypeToken.getParameterized(List.class, target).getType();
        return GSON.fromJson(mValue, target);
    }

    @Override
    protected JsonElement toJson() { return mValue; }

    @Override
    protected void fromJson(JsonElement json) { mValue = json; }
}
