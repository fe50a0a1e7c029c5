/*
 * Holds an array setting in the v1 format as an array of simple values, each created from the
 * type's first type parameter; null means no value and a zero-length array means empty. assign
 * builds the elements from a List, Collection, object array or, for key/value element types, a
 * Map. convert turns them back into object arrays, typed arrays, Lists or Maps, passing the
 * remaining expected types down to each element. The whole array serializes to one escaped line,
 * so serializeSimple and deserializeSimple let it sit where a single-line value is needed, such as
 * inside SettingAccount_v1's name:value lines, and newSettingValue maps it to the current
 * SettingArray or SettingEnumMap types.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.branding.KeyValuePair;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingArray;
import com.lanvino.common.controller.settings.core.types.SettingEnumMap;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.utils.SettingsLog;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingArray_v1 extends SimpleSettingValue_v1 {

	private static final String TAG = "SettingArray_v1";
	private static final String sSeparator = "|";
	private static final String sReplacementPrefix = "%%";
	
	/**
	 * Null serializes as _null_ and a zero-length array as an empty line, so the two states stay
	 * distinct across a serialize/deserialize round trip.
	 */
	private SimpleSettingValue_v1[] mElements = null;
	
	public SettingArray_v1(SettingType_v1 type) {
		super(type);
	}
	@Override
	public void assign(Object value) throws IllegalArgumentException {
		if(value == null) {
			mElements = null;
			return;
		}
		Object[] objValues;
		if (value instanceof List<?>) {
			List<?> list = (List<?>)value;
			objValues = list.toArray();
		} else if (value instanceof Collection<?>) {
			Collection<?> col = (Collection<?>) value;
			objValues = col.toArray();
		} else if (value.getClass().isArray()) {
			// Only reference arrays work here: an array of primitives fails the Object[] cast with
			// ClassCastException.
			objValues = (Object[])value;
		} else if (value instanceof Map<?, ?> && mType.getTypeParameters()[0].getBaseId().equals("KVP")) {
			Map<?, ?> map = (Map<?, ?>) value;
			Object[] keys = map.keySet().toArray();

			objValues = new Object[keys.length];
			for(int i = 0; i < keys.length; i++) {
				objValues[i] = new KeyValuePair<Object, Object>(keys[i], map.get(keys[i]));
			}
		} else {
			String errMsg = "Can not assign " + value.getClass().getName() + " to the " + this.getClass().getName() + ".";
			SettingsLog.e(TAG, errMsg);
			throw new IllegalArgumentException(errMsg);
		}
		
		// Every element is a new instance of the element type that assigns itself from the raw
		// object, so per-element checks and conversions live in the element classes.
		mElements = new SimpleSettingValue_v1[objValues.length];
		for (int i = 0; i < objValues.length; i++) {
			mElements[i] = (SimpleSettingValue_v1) mType.getTypeParameters()[0].getInstance();
			mElements[i].assign(objValues[i]);
		}
	}
	@Override
	public Object convert(Object targetInstance, Type... expectedTypes) {
		// A null array converts to null. With neither target nor types, each element converts on
		// its own into a plain Object array.
		if(mElements == null) return null;
		if(targetInstance == null && (expectedTypes == null || expectedTypes.length == 0)) {
			Object[] instance = new Object[mElements.length];
			for (int i = 0; i < mElements.length; i++) {
				instance[i] = mElements[i].convert(null);
			}
			return instance;
		}

		if (targetInstance != null) {
			Class<?> targetClass = targetInstance.getClass();
			if (targetClass.isArray()) {
				Class<?> arrayComponentType = targetClass.getComponentType();
				Object[] arrayInstance = (Object[])targetInstance;
				// A target array is reused when long enough and otherwise replaced by a new one of
				// the same component type. With 3 elements, a length-5 target gets slots 3 and 4
				// set to null, while a length-2 target is swapped for a new length-3 array.
				if(arrayInstance.length < mElements.length) {
					arrayInstance = (Object[])Array.newInstance(arrayComponentType, mElements.length);
				}
				Type[] expectedComponentTypes;
				if (expectedTypes == null || expectedTypes.length == 0) {
					expectedComponentTypes = new Type[]{arrayComponentType};
				} else {
					// The component type is put in front of the caller's types, so each element
					// sees [componentType, expectedTypes...].
					expectedComponentTypes = new Type[expectedTypes.length + 1];
					expectedComponentTypes[0] = arrayComponentType;
					System.arraycopy(expectedTypes, 0, expectedComponentTypes, 1, expectedComponentTypes.length - 1);
				}
				for (int i = 0; i < mElements.length; i++) {
					arrayInstance[i] = mElements[i].convert(null, expectedComponentTypes);
				}
				for (int i = mElements.length; i < arrayInstance.length; i++) arrayInstance[i] = null;

				return arrayInstance;
			} else if (targetInstance instanceof List) {
				// A List target is cleared and refilled, and the caller's types go to each element
				// unchanged.
				List<Object> instance = (List<Object>)targetInstance;
				instance.clear();
				for (int i = 0; i < mElements.length; i++) {
					instance.add(mElements[i].convert(null, expectedTypes));
				}
				return instance;
			} else if (targetInstance instanceof Map && mType.getTypeParameters()[0].getBaseId().equals("KVP")) {
				Map<Object, Object> instance = (Map<Object, Object>)targetInstance;
				instance.clear();
				Type[] expectedContentTypes;
				if(expectedTypes == null || expectedTypes.length == 0) {
					// Without caller types, elements are asked for a KeyValuePair with an Object
					// key and an Object value.
					expectedContentTypes = new Type[] {KeyValuePair.class, Object.class, Object.class};
				} else {
					expectedContentTypes = new Type[expectedTypes.length + 1]; 
					expectedContentTypes[0] = KeyValuePair.class;
					System.arraycopy(expectedTypes, 0, expectedContentTypes, 1, expectedContentTypes.length - 1);
				}
				for (int i = 0; i < mElements.length; i++) {
					KeyValuePair<?, ?> kvp = (KeyValuePair<?, ?>)mElements[i].convert(null, expectedContentTypes);
					instance.put(kvp.getKey(), kvp.getValue());
				}
				return instance;
			}
		}

		Type expectedType = expectedTypes[0];
		// Without a usable target, expectedTypes[0] is read and its raw class taken; a missing type
		// array fails here.
		Class<?> expectedClass = expectedType instanceof ParameterizedType
				? (Class<?>) ((ParameterizedType) expectedType).getRawType()
				: expectedType instanceof Class ? (Class<?>) expectedType : Object.class;

		if (expectedType instanceof GenericArrayType) {
			Type expectedCompomentType = ((GenericArrayType)expectedType).getGenericComponentType();
			// The clone keeps the caller's later types and only swaps the first for the component
			// type, so nested levels still see their own types.
			Type[] expectedComponentTypes = expectedTypes.clone();
			expectedComponentTypes[0] = expectedCompomentType;
			Object[] instance = (Object[]) Array.newInstance((Class<?>)expectedCompomentType, mElements.length);
			for (int i = 0; i < mElements.length; i++) {
				instance[i] = mElements[i].convert(null, expectedComponentTypes);
			}
			return instance;
		} else if (expectedClass.isArray()) {
			Class<?> arrayComponentType = expectedClass.getComponentType();
			Type[] expectedComponentTypes = expectedTypes.clone();
			expectedComponentTypes[0] = arrayComponentType;

			Object[] instance = (Object[]) Array.newInstance(arrayComponentType, mElements.length);
			for (int i = 0; i < mElements.length; i++) {
				instance[i] = mElements[i].convert(null, expectedComponentTypes);
			}
			return instance;
		} else if (List.class.isAssignableFrom(expectedClass)) {
			// A parameterized List takes the element type from its type argument. A raw List drops
			// its own entry and passes on the rest, so (List.class, String.class) converts each
			// element with (String.class). A raw List with no further types falls through to the
			// exception below.
			if (expectedType instanceof ParameterizedType) {
				Type expectedCompomentType = ((ParameterizedType)expectedType).getActualTypeArguments()[0];
				Type[] expectedComponentTypes = expectedTypes.clone();
				expectedComponentTypes[0] = expectedCompomentType;

				List<Object> instance = new ArrayList<Object>();
				for (int i = 0; i < mElements.length; i++) {
					instance.add(mElements[i].convert(null, expectedComponentTypes));
				}
				return instance;
			} else if (expectedTypes.length > 1) {
				Type[] expectedComponentTypes = new Type[expectedTypes.length - 1];
				System.arraycopy(expectedTypes, 1, expectedComponentTypes, 0, expectedTypes.length - 1);
				List<Object> instance = new ArrayList<Object>();
				for (int i = 0; i < mElements.length; i++) {
					instance.add(mElements[i].convert(null, expectedComponentTypes));
				}
				return instance;
			}
		} else if (Map.class.isAssignableFrom(expectedClass) && mType.getTypeParameters()[0].getBaseId().equals("KVP")) {					
			// Null elements are skipped, and as with a Map target a repeated key keeps the last
			// value.
			Type[] expectedComponentTypes = expectedTypes.clone();
			expectedComponentTypes[0] = KeyValuePair.class;
			Map<Object, Object> instance = new HashMap<Object, Object>();
			for (int i = 0; i < mElements.length; i++) {
				SimpleSettingValue_v1 elem = mElements[i];
				if (elem != null) {
					KeyValuePair<?, ?> kvp = (KeyValuePair<?, ?>)mElements[i].convert(null, expectedComponentTypes);
					instance.put(kvp.getKey(), kvp.getValue());
				}
			}
			return instance;
		}

		String errMsg = "Can not convert " + this.getClass().getName() + " to " + expectedClass.getName() + ".";
		SettingsLog.e(TAG, errMsg);
		throw new RuntimeException(errMsg);
	}
	// All elements go into a single line joined by the separator; separators inside elements are escaped.
	@Override
	public String[] serialize() {
		// Elements are joined in order, so elements serializing as a and b give the line a|b; a
		// zero-length array gives an empty line.
		if (mElements == null) return new String[]{"_null_"};
		
		StringBuilder sb = new StringBuilder();
		for(SimpleSettingValue_v1 setting : mElements) {
			if(sb.length() > 0) sb.append(sSeparator);
			sb.append(SettingsStringEncoder_v1.encodeSeparator(setting.serializeSimple(), sSeparator, sReplacementPrefix));
		}
		return new String[]{sb.toString()};
	}
	@Override
	public void deserialize(String[] value) {
		if (value == null || value.length == 0) { 
			String errMsg = "deserialize(String[] value) - Value can not be null or empty.";
			SettingsLog.e(TAG, errMsg);
			throw new IllegalArgumentException("Value can not be null or empty");
		}
		
		// Only the first line is read: _null_ restores null and an empty line gives a zero-length
		// array, matching serialize.
		String data = value[0];
		if (data.equals("_null_")) {
			mElements = null;
			return;
		} else if(TextUtils.isEmpty(data)) {
			mElements = new SimpleSettingValue_v1[0];
			return;
		}
		
		// Splitting keeps empty parts, so a||b yields three parts with an empty middle one; each
		// part is unescaped before a fresh element instance parses it.
		String[] values = splitOnSeparator(data, sSeparator);
		mElements = new SimpleSettingValue_v1[values.length];
		for (int i = 0; i < values.length; i++) {
			String o = SettingsStringEncoder_v1.decodeSeparator(values[i], sSeparator, sReplacementPrefix);
			SimpleSettingValue_v1 setting = (SimpleSettingValue_v1) mType.getTypeParameters()[0].getInstance();
			setting.deserializeSimple(o);
			mElements[i] = setting;
		}
		
		// Extra lines do not cause a failure; they are ignored after a warning.
		if (value.length > 1) {
			String errMsg = "deserialize(String[] value) - Not expected more than one line of text to deserialize.";
			SettingsLog.w(TAG, errMsg);
		}
	}

	// Splits on a literal separator, keeping empty parts.
	private String[] splitOnSeparator(String s, String separator) {
		ArrayList<String> nodes = new ArrayList<String>();

		// The scan resumes with indexOf just after each match, so a|b| gives a, b and an empty
		// last part, and a string without the separator gives one part.
		int index = s.indexOf(separator, 0);
		int lastIndex = 0;

		while (index != -1) {
			nodes.add(s.substring(lastIndex, index));
			lastIndex = index + separator.length();
			index = s.indexOf(separator, lastIndex);
		}
		nodes.add(s.substring(lastIndex, s.length()));

		return nodes.toArray(new String[nodes.size()]);
	}

	@Override
	public String serializeSimple() {
		// serialize always returns exactly one line, so the simple form is that line, and
		// deserializeSimple wraps the text back into a one-line array.
		return serialize()[0];
	}
	@Override
	public void deserializeSimple(String value) {
		deserialize(new String[]{value});
	}
	@Override
	public SettingValue_v1 clone() {
		SettingArray_v1 clone = new SettingArray_v1(mType);
		if (mElements != null) {
			clone.mElements = new SimpleSettingValue_v1[mElements.length];
			for (int i = 0; i < mElements.length; i++) {
				clone.mElements[i] = (SimpleSettingValue_v1)mElements[i].clone();
			}
		} else {
			clone.mElements = null;
		}
		return clone;
	}

	@Override
	public boolean equals(SettingValue_v1 obj) {
		if(!(obj instanceof SettingArray_v1)) return false;

		SettingArray_v1 s = (SettingArray_v1)obj;

		// Arrays of different declared types are never equal, even with equal contents.
		if (!mType.equals(s.getType())) return false;

		if (mElements == null || s.mElements == null) {
			return mElements == s.mElements;
		}

		if (mElements.length != s.mElements.length) return false;
		// For non-KVP elements order matters: elements are compared position by position, and null
		// is equal only to null.
		if (!mType.getTypeParameters()[0].getBaseId().equals("KVP")) {
			for (int i = 0; i < mElements.length; i++) {
				boolean r;
				if (mElements[i] == null) {
					r = s.mElements[i] == null;
				} else {
					r = mElements[i].equals(s.mElements[i]);
				}
				if (!r) return false;
			}
			return true;
		}

		// Key/value pairs are compared regardless of order
		Map<Object, SimpleSettingValue_v1> kvpMap = new HashMap<Object, SimpleSettingValue_v1>();
		// This side's pairs are indexed by their converted key, and every pair on the other side
		// must find an equal value under its key. Given equal lengths, [a=1, b=2] therefore equals
		// [b=2, a=1].
		for (int i = 0; i < mElements.length; i++) {
			SettingKeyValuePair_v1 kvp = (SettingKeyValuePair_v1) mElements[i];
			kvpMap.put(kvp.getKey().convert(null), kvp.getValue());
		}
		for (int i = 0; i < s.mElements.length; i++) {
			SettingKeyValuePair_v1 kvp = (SettingKeyValuePair_v1)s.mElements[i];
			SimpleSettingValue_v1 v = kvpMap.get(kvp.getKey().convert(null));
			if (v == null || !v.equals(kvp.getValue())) return false;
		}

		return true;
	}

	@Override
	public AbstractSettingValue newSettingValue() {
		return newSettingValueEx(null);
	}

	private AbstractSettingValue newSettingValueEx(SettingType expectedType) {
		// Without an expected element type, the v1 element type is converted to the current one;
		// each element is then converted to that type.
		SettingType elementType = expectedType == null ? SettingType_v1.newType(mType.getTypeParameters()[0]) : expectedType;
		SettingArray setting = (SettingArray) SettingType.Array(elementType).getInstance();
		if (mElements != null) {
			AbstractSettingValue[] values = new AbstractSettingValue[mElements.length];
			for (int i = 0; i < mElements.length; i++) {
				values[i] = mElements[i].newSettingValue(elementType);
			}
			setting.setElements(values);
		} else {
			setting.setElements(null);
		}
		return setting;
	}

	private AbstractSettingValue newEnumMapValue(SettingType expectedType) {
		// Each key is read as a v1 enum, and its constant name is looked up among the target
		// enum's constants. Names without a match and values that convert to null are logged and
		// skipped. The map is created when the first entry is kept, and a null array assigns null.
		SettingEnumMap sem = (SettingEnumMap)expectedType.getInstance();
		if (mElements == null) {
			sem.assign(null);
		} else {
			for (int i = 0; i < mElements.length; i++) {
				SettingKeyValuePair_v1 kv = (SettingKeyValuePair_v1)mElements[i];
				SettingEnum_v1 k = (SettingEnum_v1)kv.getKey();

				Enum<?> e = (Enum<?>) sem.getEnumConstants().get(k.getValue().name());
				if (e != null) {
					AbstractSettingValue v = kv.getValue().newSettingValue(sem.getValueType());
					if (v != null) {
						if (sem.getMap() == null) sem.assign(new EnumMap(sem.getKeyType()));
						sem.getMap().put(e, v);
					} else {
						SettingsLog.w(TAG, "newEnumMapValue - element value not defined for key: " + k.getValue().name());
					}
				} else {
					SettingsLog.w(TAG, "newEnumMapValue - no enum value defined for '" + k.getValue().name() + "' in '" + sem.getKeyType().getSimpleName() + "'");
				}
			}
		}
		return sem;
	}

	@Override
	public AbstractSettingValue newSettingValue(SettingType expectedType) {
		// An array of exactly the converted element type converts directly, and another array type
		// passes its element type down. An enum map is built only for KVP elements whose key base
		// id starts with ENUM. Anything else is logged and falls back to the plain array
		// conversion.
		SettingType elementType = SettingType_v1.newType(mType.getTypeParameters()[0]);
		if (SettingType.Array(elementType).equals(expectedType)) {
			return newSettingValue();
		} else if (expectedType.getBaseType() == SettingType.EBaseType.ARRAY) {
			return newSettingValueEx(expectedType.getSettingTypeParameters()[0]);
		} else if (expectedType.getBaseType() == SettingType.EBaseType.EMAP &&
					mType.getTypeParameters()[0].getBaseId().equals("KVP") &&
					mType.getTypeParameters()[0].getTypeParameters()[0].getBaseId().startsWith("ENUM")) {
			return newEnumMapValue(expectedType);
		}
		String errMsg = "newSettingValue(SettingType expectedType) - expected type is not supported: " + expectedType.getTypeId();
		SettingsLog.w(TAG, errMsg);
		return newSettingValue();
	}

	@Override
	public String toString() {
		// Elements are joined with a comma and a space and the trailing pair is cut off; a null
		// array gives an empty string.
		String s = "";
		if(mElements != null) {
			for(SimpleSettingValue_v1 value : mElements) {
				s += value.toString() + ", ";
			}
			if(s.length() > 0) s = s.substring(0, s.length() - 2);
		}
		return s; 
	}
	/**
	 * Returns the internal array itself, so changes made through it change this setting.
	 */
	public SimpleSettingValue_v1[] getElements() {
		return mElements;
	}
}
