/*
 * Holds a pair of setting values whose types are the SettingType's two parameters. mKey holds the
 * key and the inherited mValue holds the value part. Both are stored together as a two-element
 * JSON array, and convert builds a KeyValuePair from the converted parts.
 */
package com.lanvino.common.controller.settings.core.types;

import com.lanvino.common.controller.settings.branding.KeyValuePair;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/** A key and a value of the type's two parameter types; getValue is the value part. */
public class SettingKeyValuePair extends AbstractSettingValue<AbstractSettingValue>
{
    /**
     * Replaced by setKey, and rebuilt by fromJson.
     */
    private AbstractSettingValue mKey;

    public SettingKeyValuePair(SettingType type)
    {
        super(type);
        // Both parts start as empty instances, so toJson, convert and assign always have objects
        // to work with.
        mKey = type.getSettingTypeParameters()[0].getInstance();
        mValue = type.getSettingTypeParameters()[1].getInstance();
    }

    public AbstractSettingValue getKey() { return mKey; }

    public void setKey(AbstractSettingValue key) { mKey = key; }

    @Override
    public void assign(Object value)
    {
        if (value instanceof SettingKeyValuePair)
        {
            // Copies through a JSON round trip, so this pair gets new parts and does not share the
            // other pair's instances.
            fromJson(((SettingKeyValuePair) value).toJson());
        }
        else if (value instanceof KeyValuePair)
        {
            // Each part applies its own assign rules, e.g. an INT part accepts "5".
            mKey.assign(((KeyValuePair<?, ?>) value).getKey());
            mValue.assign(((KeyValuePair<?, ?>) value).getValue());
        }
        else throw new IllegalArgumentException("Can not assign " + (value == null ? "null" : value.getClass().getName()) + " to " + mType.getTypeId());
    }

    @Override
    public Object convert(Object toExisting, Type... typeParams)
    {
        Type keyType = typeParams != null && typeParams.length > 0 ? typeParams[0] : null;
        Type valueType = typeParams != null && typeParams.length > 1 ? typeParams[1] : null;
        return new KeyValuePair<>(keyType == null ? mKey.convert(null) : mKey.convert(null, keyType),
                valueType == null ? mValue.convert(null) : mValue.convert(null, valueType));
    }

    /**
     * Gives the JSON array text, e.g. ["a",3] for a STR key and an INT value.
     */
    @Override
    public String serialize() { return toJson().toString(); }

    @Override
    protected JsonElement toJson()
    {
        JsonArray pair = new JsonArray();
        // A part with no value is written as JSON null. fromJson reads that back as an empty part.
        pair.add(mKey.getValue() == null ? null : mKey.toJson());
        pair.add(mValue.getValue() == null ? null : mValue.toJson());
        return pair;
    }

    @Override
    protected void fromJson(JsonElement json)
    {
        JsonArray pair = json.getAsJsonArray();
        // New parts are made before reading, so nothing from the previous key or value remains.
        // The array must have at least two entries.
        mKey = mType.getSettingTypeParameters()[0].getInstance();
        mValue = mType.getSettingTypeParameters()[1].getInstance();
        if (!pair.get(0).isJsonNull()) mKey.fromJson(pair.get(0));
        if (!pair.get(1).isJsonNull()) mValue.fromJson(pair.get(1));
    }

    /**
     * Prints "key:value" using each part's toString.
     */
    @Override
    public String toString() { return mKey + ":" + mValue; }
}
