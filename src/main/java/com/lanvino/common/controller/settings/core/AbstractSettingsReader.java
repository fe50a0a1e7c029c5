/*
 * Implements every typed getter of the settings reader on one abstract lookup, getSettingValue, by
 * asking the returned value to convert itself and then casting or coercing the result. Subclasses
 * supply only the lookup: the store, a transaction or the defaults. A null converted value becomes
 * zero, false, null, an empty list or the caller's default, depending on the getter.
 */
package com.lanvino.common.controller.settings.core;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Turns the setting values of getSettingValue into the Java values that readers ask for. */
@SuppressWarnings("unchecked")
public abstract class AbstractSettingsReader implements ISettingsReader<ESetting>
{
    /**
     * Must return a value for every setting; the getters dereference it without a null check.
     */
    @Override
    public abstract AbstractSettingValue getSettingValue(ESetting code);

    @Override
    public String getStr(ESetting code)
    {
        Object value = getSettingValue(code).convert(null);
        // Enums give their constant name rather than toString; other values go through
        // String.valueOf.
        return value == null ? null : value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
    }

    @Override
    public int getInt(ESetting code)
    {
        Object value = getSettingValue(code).convert(null);
        // Casts to Number, so a non-numeric value throws ClassCastException; null gives 0.
        return value == null ? 0 : ((Number) value).intValue();
    }

    @Override
    public long getLong(ESetting code)
    {
        Object value = getSettingValue(code).convert(null);
        return value == null ? 0 : ((Number) value).longValue();
    }

    @Override
    public float getFloat(ESetting code)
    {
        Object value = getSettingValue(code).convert(null);
        return value == null ? 0 : ((Number) value).floatValue();
    }

    @Override
    public boolean getBool(ESetting code)
    {
        Object value = getSettingValue(code).convert(null);
        // A null value reads as false; a non-Boolean value throws ClassCastException.
        return value != null && (Boolean) value;
    }

    @Override
    public Variant getVar(ESetting code)
    {
        Object value = getSettingValue(code).convert(null);
        Variant result = new Variant();
        // Copies the stored Variant's fields into a new one, so the caller cannot change the
        // cached value.
        if (value instanceof Variant) result.set((Variant) value);
        else if (value instanceof Boolean) result.set((boolean) (Boolean) value);
        else if (value instanceof Integer) result.set((int) (Integer) value);
        else if (value != null) result.set(value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value));
        return result;
    }

    @Override
    public Variant getVar(ESetting code, Variant defVal)
    {
        // defVal is returned only when the raw value is null, not when it merely converts to
        // something empty.
        return getSettingValue(code).getValue() == null ? defVal : getVar(code);
    }

    @Override
    public <E extends Enum<?>> E getEnum(ESetting code, Type type)
    {
        return (E) getSettingValue(code).convert(null, type);
    }

    @Override
    public <E> E[] getArray(ESetting code, Type type)
    {
        List<E> list = getList(code, type);
        // type is cast to Class to build the typed array, so it must be a plain class; e.g.
        // String.class and a two-element list give a String[2].
        return list.toArray((E[]) Array.newInstance((Class<?>) type, list.size()));
    }

    @Override
    public <E> E[] getArray(ESetting code, E[] defVal)
    {
        if (getSettingValue(code).getValue() == null) return defVal;
        // The element class comes from defVal, so defVal must be non-null even when a value is
        // stored.
        return getArray(code, defVal.getClass().getComponentType());
    }

    @Override
    public <E> List<E> getList(ESetting code, Type type)
    {
        Object value = getSettingValue(code).convert(null, type);
        // Copies into a new ArrayList so the caller may change the result; null gives an empty
        // list.
        return value == null ? new ArrayList<E>() : new ArrayList<E>((List<E>) value);
    }

    @Override
    public <E> List<E> getList(ESetting code, List<E> defVal)
    {
        AbstractSettingValue value = getSettingValue(code);
        // No element type is passed, so the list holds whatever convert gives by default.
        return value.getValue() == null ? defVal : new ArrayList<E>((List<E>) value.convert(null));
    }

    @Override
    public <K, V> Map<K, V> getMap(ESetting code, Type keyType, Type valueType)
    {
        return (Map<K, V>) getSettingValue(code).convert(null, keyType, valueType);
    }

    @Override
    public <K, V> Map<K, V> getMap(ESetting code, Map<K, V> defVal)
    {
        AbstractSettingValue value = getSettingValue(code);
        // As with getList, the map is whatever convert gives with no key or value types.
        return value.getValue() == null ? defVal : (Map<K, V>) value.convert(null);
    }

    @Override
    public <E> E getObject(ESetting code, Class<E> type)
    {
        return (E) getSettingValue(code).convert(null, type);
    }
}
