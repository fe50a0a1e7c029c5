/*
 * Base of every setting value: it holds one Java value of type T, and subclasses define assign
 * from plain values and the JSON tree form. serialize and deserialize wrap that form as text and
 * handle null themselves, so toJson and fromJson only see non-null values. Equality, hashing and
 * clone all go through the serialized text.
 */
package com.lanvino.common.controller.settings.core.types;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

/**
 * One setting value of a SettingType. Its stored form is JSON (serialize/deserialize); assign
 * takes a plain Java value and convert gives one back (typeParams name the wanted type).
 */
public abstract class AbstractSettingValue<T>
{
    /**
     * One shared Gson instance for all subclasses.
     */
    protected static final Gson GSON = new Gson();

    protected final SettingType mType;
    protected T mValue;

    protected AbstractSettingValue(SettingType type)
    {
        mType = type;
    }

    public SettingType getType() { return mType; }

    public T getValue() { return mValue; }

    public void setValue(T value) { mValue = value; }

    /** Sets the value from a plain Java value (or a value of the same setting type). */
    public abstract void assign(Object value) throws IllegalArgumentException;

    /** Returns the value as a Java value; typeParams, when given, name the wanted type. */
    @SuppressWarnings("unchecked")
    public <R> R convert(Object toExisting, Type... typeParams)
    {
        // The base ignores both arguments and returns the held value as is.
        return (R) mValue;
    }

    protected abstract JsonElement toJson();

    protected abstract void fromJson(JsonElement json);

    public String serialize()
    {
        // A null value is stored as the JSON text null, so toJson is never called with null.
        return mValue == null ? JsonNull.INSTANCE.toString() : toJson().toString();
    }

    public void deserialize(String data)
    {
        // Text that is not JSON throws a Gson runtime exception, which Settings.load catches to
        // use the default.
        JsonElement json = JsonParser.parseString(data);
        if (json.isJsonNull()) mValue = null;
        else fromJson(json);
    }

    /** A separate value of the same type holding the same data. */
    @Override
    public AbstractSettingValue<T> clone()
    {
        @SuppressWarnings("unchecked")
        AbstractSettingValue<T> copy = mType.getInstance();
        // Copies by a round trip through the stored form, so the copy shares no objects with this
        // value.
        copy.deserialize(serialize());
        return copy;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AbstractSettingValue)) return false;
        AbstractSettingValue<?> that = (AbstractSettingValue<?>) obj;
        // Same type and same serialized text count as equal, e.g. two arrays with equal elements.
        return mType.equals(that.mType) && serialize().equals(that.serialize());
    }

    @Override
    public int hashCode() { return serialize().hashCode(); }

    @Override
    public String toString()
    {
        return mValue == null ? "" : String.valueOf(mValue);
    }
}
