/*
 * Maps each constant of the type's tag enum to its own setting value of parameter type 1, held in
 * an EnumMap. Plain values given to assign are wrapped in fresh elements of the value type. toJson
 * writes a JSON object keyed by constant name, and fromJson reads it back through a
 * name-to-constant lookup. convert turns every element into a plain value, again in an EnumMap.
 */
package com.lanvino.common.controller.settings.core.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/** A map from the constants of an enum to values of the value type; stored by constant name. */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SettingEnumMap extends AbstractSettingValue<Map<Enum, AbstractSettingValue>>
{
    public SettingEnumMap(SettingType type)
    {
        super(type);
        // The map starts empty rather than null, so toJson works on a fresh instance.
        mValue = new EnumMap(getKeyType());
    }

    public Class getKeyType() { return mType.getTag(); }

    // Parameter 0 is the ENUM key type and parameter 1 the value type, as SettingType.EnumMap
    // builds them.
    public SettingType getValueType() { return mType.getSettingTypeParameters()[1]; }

    public Map<Enum, AbstractSettingValue> getMap() { return mValue; }

    public Map<String, Enum> getEnumConstants()
    {
        Map<String, Enum> constants = new HashMap<>();
        // Gives fromJson a lookup from stored names back to constants.
        for (Object constant : getKeyType().getEnumConstants()) constants.put(((Enum) constant).name(), (Enum) constant);
        return constants;
    }

    @Override
    public void assign(Object value)
    {
        if (value == null) { mValue = null; return; }
        // The other map instance is taken over as it is, so both settings share one map.
        if (value instanceof SettingEnumMap) { mValue = ((SettingEnumMap) value).mValue; return; }
        if (!(value instanceof Map)) throw new IllegalArgumentException("Can not assign " + value.getClass().getName() + " to " + mType.getTypeId());
        Map<Enum, AbstractSettingValue> map = new EnumMap(getKeyType());
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
        {
            // Setting values go in without copying. Any other value gets a new element of the
            // value type, filled through that element's own assign rules. Keys must be constants
            // of the key enum, or the cast or EnumMap.put throws.
            if (entry.getValue() instanceof AbstractSettingValue)
            {
                map.put((Enum) entry.getKey(), (AbstractSettingValue) entry.getValue());
                continue;
            }
            AbstractSettingValue element = getValueType().getInstance();
            element.assign(entry.getValue());
            map.put((Enum) entry.getKey(), element);
        }
        mValue = map;
    }

    @Override
    public Object convert(Object toExisting, Type... typeParams)
    {
        Map result = new EnumMap(getKeyType());
        // The first type parameter describes the keys, so only the second is passed on. For
        // example, (EKey.class, String.class) converts each element with String.class.
        Type valueType = typeParams != null && typeParams.length > 1 ? typeParams[1] : null;
        if (mValue != null)
        {
            for (Map.Entry<Enum, AbstractSettingValue> entry : mValue.entrySet())
            {
                result.put(entry.getKey(), valueType == null ? entry.getValue().convert(null) : entry.getValue().convert(null, valueType));
            }
        }
        return result;
    }

    @Override
    protected JsonElement toJson()
    {
        JsonObject object = new JsonObject();
        for (Map.Entry<Enum, AbstractSettingValue> entry : mValue.entrySet())
        {
            // An element with no value is written as JSON null, so its key is still stored.
            object.add(entry.getKey().name(), entry.getValue().getValue() == null ? null : entry.getValue().toJson());
        }
        return object;
    }

    @Override
    protected void fromJson(JsonElement json)
    {
        Map<String, Enum> constants = getEnumConstants();
        mValue = new EnumMap(getKeyType());
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet())
        {
            Enum key = constants.get(entry.getKey());
            // Stored names that match no constant of the enum are skipped without error.
            if (key == null) continue;
            AbstractSettingValue element = getValueType().getInstance();
            // A JSON null leaves a fresh, empty element, so the key is kept with no value.
            if (!entry.getValue().isJsonNull()) element.fromJson(entry.getValue());
            mValue.put(key, element);
        }
    }
}
