/*
 * Holds an account setting in the v1 settings format as a map from EAccSetting_v1 keys to simple
 * values, where a null map stands for no value. assign and deserialize fill the map, either from a
 * Map whose values are cloned or from "name:value" text lines. convert, serialize and clone hand
 * out copies. equals compares entries key by key, and newSettingValue carries the entries over to
 * the current SettingAccount type, matching keys by enum name and dropping those that do not fit.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingAccount;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.upgrade.v1.EAccSetting_v1;
import com.lanvino.common.controller.settings.core.utils.SettingsLog;

import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.EnumMap;
import java.util.Map;

public class SettingAccount_v1 extends SettingValue_v1 {

	private static final String TAG = "SettingAccount_v1";
	public static final String sSeparator = ":";
	
	/**
	 * An EnumMap iterates in enum declaration order, so serialize and the conversions emit entries
	 * in that order however they were inserted.
	 */
	private AbstractMap<EAccSetting_v1, SimpleSettingValue_v1> mAccSettings = new EnumMap<EAccSetting_v1, SimpleSettingValue_v1>(EAccSetting_v1.class);
	
	public SettingAccount_v1(SettingType_v1 type) {
		super(type);
	}

	@Override
	public void assign(Object value) throws IllegalArgumentException {
		// A null argument replaces the map with null. Any other Map is copied into the existing
		// map after clearing it, with each value replaced by its clone(). Keys or values of other
		// types fail with ClassCastException, and a non-Map throws IllegalArgumentException.
		if (value == null) {
			mAccSettings = null;
			return;
		}
		if (value instanceof Map<?, ?>) {
			Map<?, ?> map = (Map<?, ?>) value;
			Object[] keys = map.keySet().toArray();

			mAccSettings.clear();
			for (Object key : keys) {
				mAccSettings.put((EAccSetting_v1) key, (SimpleSettingValue_v1) ((SimpleSettingValue_v1)map.get(key)).clone());
			}
			return;
		} else {
			String errMsg = "Can not assign " + value.getClass().getName() + " to the " + this.getClass().getName() + ".";
			SettingsLog.e(TAG, errMsg);
			throw new IllegalArgumentException(errMsg);
		}
	}

	@Override
	public Object convert(Object targetInstance, Type... expectedTypes) {
		// A null map converts to null whatever the target. With neither target nor types, a new
		// EnumMap of cloned values is returned. A Map target is cleared and refilled in place.
		// Otherwise the first expected type must be a Class assignable to Map, or the conversion
		// throws.
		if (mAccSettings == null) return null;
		if (targetInstance == null && (expectedTypes == null || expectedTypes.length == 0)) {
			EnumMap<EAccSetting_v1, SimpleSettingValue_v1> instance = new EnumMap<EAccSetting_v1, SimpleSettingValue_v1>(EAccSetting_v1.class);
			for (AbstractMap.Entry<EAccSetting_v1, SimpleSettingValue_v1> entry : mAccSettings.entrySet()) {
				instance.put(entry.getKey(), (SimpleSettingValue_v1) entry.getValue().clone());
			}
			return instance;
		}
		if (targetInstance != null && targetInstance instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> instance = (Map<Object, Object>)targetInstance;
			instance.clear();
			for (AbstractMap.Entry<EAccSetting_v1, SimpleSettingValue_v1> entry : mAccSettings.entrySet()) {
				instance.put(entry.getKey(), entry.getValue().clone());
			}
			return instance;
		}
		if (Map.class.isAssignableFrom((Class<?>) expectedTypes[0])) {
			EnumMap<EAccSetting_v1, SimpleSettingValue_v1> instance = new EnumMap<EAccSetting_v1, SimpleSettingValue_v1>(EAccSetting_v1.class);
			for (AbstractMap.Entry<EAccSetting_v1, SimpleSettingValue_v1> entry : mAccSettings.entrySet()) {
				instance.put(entry.getKey(), (SimpleSettingValue_v1) entry.getValue().clone());
			}
			return instance;
		}

		String errMsg = "Can not convert " + this.getClass().getName() + " to " + ((Class<?>) expectedTypes[0]).getName() + ".";
		SettingsLog.e(TAG, errMsg);
		throw new RuntimeException(errMsg);
	}

	// One line per setting in the form "<name>:<value>"; a null map is written as "_null_".
	@Override
	public String[] serialize() {
		// Each value uses its single-line form, so a key X whose value serializes as 5 yields the
		// line X:5; an empty map yields an empty array.
		if (mAccSettings == null) return  new String[]{"_null_"};

		String[] result = new String[mAccSettings.size()];

		int i = 0;
		for (AbstractMap.Entry<EAccSetting_v1, SimpleSettingValue_v1> entry : mAccSettings.entrySet()) {
			result[i] = entry.getKey().name() + sSeparator + entry.getValue().serializeSimple();
			i++;
		}

		return result;
	}

	@Override
	public void deserialize(String[] value) {
		if (value == null || value.length == 0) {
			String errMsg = "deserialize(String[] value) - Value can not be null or empty.";
			SettingsLog.e(TAG, errMsg);
			throw new IllegalArgumentException("Value can not be null or empty");
		}

		// Empty lines are counted out first. Input made only of empty lines leaves an empty map,
		// and a lone non-empty line that sits first and reads _null_ restores the null state.
		int c = 0;
		for (String line : value) {
			if (!TextUtils.isEmpty(line)) c++;
		}
		mAccSettings.clear();
		if (c == 0) {
			return;
		} else if (c == 1 && value[0].equals("_null_")) {
			mAccSettings = null;
			return;
		}
		for (String line : value) {
			if(TextUtils.isEmpty(line)) continue;
			// Only the first colon splits the line, so the value part may itself contain colons:
			// X:a:b gives key X and value a:b.
			int idx = line.indexOf(sSeparator);
			EAccSetting_v1 key;
			try {
				key = EAccSetting_v1.valueOf(line.substring(0, idx));
			} catch (IllegalArgumentException e) {
				// Unknown settings are skipped
				continue;
			}
			// A fresh value of the type the key declares parses the text, so the stored value's
			// type comes from the key, not from the line.
			SimpleSettingValue_v1 setting = (SimpleSettingValue_v1) key.getType().getInstance();
			setting.deserializeSimple(line.substring(idx + 1));
			mAccSettings.put(key, setting);
		}
	}

	@Override
	public SettingValue_v1 clone() {
		// The copy shares mType but gets its own EnumMap with every value cloned; a null map stays
		// null.
		SettingAccount_v1 instance = new SettingAccount_v1(mType);
		if (mAccSettings == null) {
			instance.mAccSettings = null;
		} else {
			instance.mAccSettings = new EnumMap<EAccSetting_v1, SimpleSettingValue_v1>(EAccSetting_v1.class);
			for (AbstractMap.Entry<EAccSetting_v1, SimpleSettingValue_v1> entry : mAccSettings.entrySet()) {
				instance.mAccSettings.put(entry.getKey(), (SimpleSettingValue_v1) entry.getValue().clone());
			}
		}
		return instance;
	}

	@Override
	public boolean equals(SettingValue_v1 obj) {

		if(!(obj instanceof SettingAccount_v1)) return false;

		SettingAccount_v1 setting = (SettingAccount_v1)obj;
		// Two null maps are equal, and one null map never equals a non-null one. Otherwise, equal
		// sizes plus every key of this map being present in the other with an equal value means
		// both key sets and values match.
		if (this.mAccSettings == null || setting.mAccSettings == null) {
			return this.mAccSettings == setting.mAccSettings;
		}
		if (this.mAccSettings.size() != setting.mAccSettings.size()) return false;

		for (AbstractMap.Entry<EAccSetting_v1, SimpleSettingValue_v1> e : this.mAccSettings.entrySet()) {
			SimpleSettingValue_v1 v = setting.mAccSettings.get(e.getKey());
			if (v == null) return false;
			// A null value on this side makes the settings unequal.
			boolean b = e.getValue() == null ? false : e.getValue().equals(v);
			if (!b) return  false;
		}
		return true;
	}

	@Override
	public AbstractSettingValue newSettingValue() {
		// Each v1 key is matched to an EAccountSetting by name, and its value is converted to that
		// setting's type. Unknown names (debug log), null conversions (warning) and results of a
		// different type (error) are left out of the new map rather than failing.
		SettingAccount setting = (SettingAccount) SettingType.Account().getInstance();
		if(mAccSettings == null) {
			setting.setAccSettings(null);
		} else {
			EnumMap<EAccountSetting, AbstractSettingValue> values = new EnumMap<EAccountSetting, AbstractSettingValue>(EAccountSetting.class);
			for (AbstractMap.Entry<EAccSetting_v1, SimpleSettingValue_v1> entry : mAccSettings.entrySet()) {
				EAccountSetting s = EAccountSetting.getValue(entry.getKey().name());
				if (s != null) {
					AbstractSettingValue value = entry.getValue().newSettingValue(s.getType());
					if (value != null) {
						if (s.getType().equals(value.getType())) {
							values.put(s, value);
						} else {
							String errMsg = "newSettingValue - incompatible setting type - account setting: " + s.name() + " type: " + s.getType().getTypeId() + " value type: " + value.getType().getTypeId();
							SettingsLog.e(TAG, errMsg);
						}
					} else {
						String errMsg = "newSettingValue - value is null for setting: " + entry.getKey().name();
						SettingsLog.w(TAG, errMsg);
					}
				} else {
					String errMsg = "newSettingValue - account setting does not exist: " + entry.getKey().name();
					SettingsLog.dv(TAG, errMsg);
				}
			}
			setting.setAccSettings(values);
		}
		return setting;
	}

	@Override
	public AbstractSettingValue newSettingValue(SettingType expectedType) {
		// A non-account expected type is only logged; the result is always the plain account
		// conversion.
		if (expectedType.getBaseType() != SettingType.EBaseType.ACC) {
			String errMsg = "newSettingValue(SettingType expectedType) - expected type is not supported: " + expectedType.getTypeId();
			SettingsLog.w(TAG, errMsg);
		}
		return  newSettingValue();
	}
}
