/*
 * Declares typed reads of settings keyed by an enum; most reads come as one overload taking the
 * target's reflective Type and one taking a default value instead. The two default methods only
 * cast their Class arguments to Type and forward to those overloads.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/** Reads settings keyed by the enum T, each as the Java type its caller wants. */
public interface ISettingsReader<T extends Enum<T>>
{
    String getStr(T code);

    int getInt(T code);

    long getLong(T code);

    float getFloat(T code);

    boolean getBool(T code);

    Variant getVar(T code);

    Variant getVar(T code, Variant defVal);

    <E extends Enum<?>> E getEnum(T code, Type type);

    <E> E[] getArray(T code, Type type);

    <E> E[] getArray(T code, E[] defVal);

    <E> List<E> getList(T code, Type type);

    <E> List<E> getList(T code, List<E> defVal);

    /** getList with the element class, for callers that need E inferred from it. */
    default <E> List<E> getList(T code, Class<? super E> type)
    {
        // The cast selects the Type overload; without it, this Class overload would be chosen
        // again and would call itself without end.
        return getList(code, (Type) type);
    }

    <K, V> Map<K, V> getMap(T code, Type keyType, Type valueType);

    <K, V> Map<K, V> getMap(T code, Map<K, V> defVal);

    /** getMap with the key and value classes, for callers that need K and V inferred from them. */
    default <K, V> Map<K, V> getMap(T code, Class<K> keyType, Class<V> valueType)
    {
        // Same cast reason as in getList: both arguments must go to the Type overload, not back to
        // this one.
        return getMap(code, (Type) keyType, (Type) valueType);
    }

    AbstractSettingValue getSettingValue(T code);

    <E> E getObject(T code, Class<E> type);
}
