/*
 * The base of AccountData and its Transaction. Subclasses supply getSettingValue, and every typed
 * getter runs that value through convert, then casts or wraps the result. When conversion yields
 * null, the getters give null, zero, false or an empty list. The overloads with a default return
 * that default whenever the raw value is unset.
 */
package com.lanvino.common.controller.accounts.core;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns the account setting values of getSettingValue into the Java values readers ask for, the
 * way the settings store does for global settings.
 */
@SuppressWarnings("unchecked")
abstract class AccountSettingsReader implements ISettingsReader<EAccountSetting> {

	@Override
	public abstract AbstractSettingValue getSettingValue(@NonNull EAccountSetting code);

	/**
	 * Passes null as the first argument of convert, followed by the target types each getter
	 * needs.
	 */
	private Object value(EAccountSetting code, Type... types) {
		return getSettingValue(code).convert(null, types);
	}

	private boolean isUnset(EAccountSetting code) {
		// Unset means the raw value is null, checked before any conversion; only the overloads
		// that take a default use it.
		return getSettingValue(code).getValue() == null;
	}

	@Override
	public String getStr(@NonNull EAccountSetting code) {
		Object value = value(code);
		// An enum comes back as its constant name, anything else through String.valueOf; for
		// example, an Integer 5 reads as "5".
		return value == null ? null : value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
	}

	@Override
	public int getInt(@NonNull EAccountSetting code) {
		Object value = value(code);
		// A null value reads as 0; any Number is narrowed with intValue, so a long beyond the int
		// range wraps.
		return value == null ? 0 : ((Number) value).intValue();
	}

	@Override
	public long getLong(@NonNull EAccountSetting code) {
		Object value = value(code);
		return value == null ? 0 : ((Number) value).longValue();
	}

	@Override
	public float getFloat(@NonNull EAccountSetting code) {
		Object value = value(code);
		return value == null ? 0 : ((Number) value).floatValue();
	}

	@Override
	public boolean getBool(@NonNull EAccountSetting code) {
		Object value = value(code);
		// A null value reads as false.
		return value != null && (Boolean) value;
	}

	@Override
	public Variant getVar(@NonNull EAccountSetting code) {
		Object value = value(code);
		Variant result = new Variant();
		// Tried in this order: a Variant is copied, booleans and integers keep their type, and
		// anything else becomes its text as in getStr. A null value leaves the Variant as
		// constructed.
		if (value instanceof Variant) result.set((Variant) value);
		else if (value instanceof Boolean) result.set((boolean) (Boolean) value);
		else if (value instanceof Integer) result.set((int) (Integer) value);
		else if (value != null) result.set(value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value));
		return result;
	}

	@Override
	public Variant getVar(@NonNull EAccountSetting code, Variant defVal) {
		return isUnset(code) ? defVal : getVar(code);
	}

	@Override
	public <E extends Enum<?>> E getEnum(@NonNull EAccountSetting code, Type type) {
		return (E) value(code, type);
	}

	@Override
	public <E> E[] getArray(@NonNull EAccountSetting code, Type type) {
		List<E> list = getList(code, type);
		// The array's element class is taken from the type argument, so type has to be a Class
		// rather than a parameterized type.
		return list.toArray((E[]) Array.newInstance((Class<?>) type, list.size()));
	}

	@Override
	public <E> E[] getArray(@NonNull EAccountSetting code, E[] defVal) {
		// Even an empty default array supplies the element type through its component class.
		return isUnset(code) ? defVal : getArray(code, defVal.getClass().getComponentType());
	}

	@Override
	public <E> List<E> getList(@NonNull EAccountSetting code, Type type) {
		Object value = value(code, type);
		// Copied into a new ArrayList, so the caller may change the list.
		return value == null ? new ArrayList<E>() : new ArrayList<E>((List<E>) value);
	}

	@Override
	public <E> List<E> getList(@NonNull EAccountSetting code, List<E> defVal) {
		// No element type is passed to convert here, unlike getList with a type.
		return isUnset(code) ? defVal : new ArrayList<E>((List<E>) value(code));
	}

	@Override
	public <K, V> Map<K, V> getMap(@NonNull EAccountSetting code, Type keyType, Type valueType) {
		// The converted map is returned as it is, without a copy.
		return (Map<K, V>) value(code, keyType, valueType);
	}

	@Override
	public <K, V> Map<K, V> getMap(@NonNull EAccountSetting code, Map<K, V> defVal) {
		return isUnset(code) ? defVal : (Map<K, V>) value(code);
	}

	@Override
	public <E> E getObject(@NonNull EAccountSetting code, Class<E> type) {
		return (E) value(code, type);
	}
}
