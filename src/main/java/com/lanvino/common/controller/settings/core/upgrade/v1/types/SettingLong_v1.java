/*
 * Stores one long setting value in the v1 settings format and moves it between the forms the
 * upgrade code uses. assign accepts a Long, Integer, Variant or decimal String, and convert
 * returns the value as a Long, Integer, Variant or String, or writes it into an existing Variant.
 * serialize and deserialize use a one-element array holding the decimal text, which the Simple
 * variants wrap. newSettingValue copies the number into a SettingLong from the core types package.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingLong;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.utils.SettingsLog;

import java.lang.reflect.Type;

public class SettingLong_v1 extends SimpleSettingValue_v1 {
	private static final String TAG = "SettingLong_v1";
	/**
	 * Boxed, so setValue(Long) can store null; toString and equals test for null before reading
	 * it. Starts at 0.
	 */
	private Long mValue = 0L;
	
	public SettingLong_v1(SettingType_v1 type) {
		super(type);
	}	
	public long getValue() {
		return mValue;
	}
	public void setValue(long value) {
		mValue = value;
	}
	public void setValue(Long value) {
		mValue = value;
	}
	/**
	 * The accepted types are tested in order. A null value matches none of them and reaches
	 * value.getClass(), which throws NullPointerException.
	 */
	@Override
	public void assign(Object value) throws IllegalArgumentException {
		if(value instanceof Long){
			mValue = (Long)value;
		}else if(value instanceof Integer){
			mValue = ((Integer)value).longValue();
		}else if(value instanceof Variant){
			// A Variant is read through getInt, so only values within int range come in this way.
			mValue = Long.valueOf(((Variant)value).getInt());
		}else if(value instanceof String){
			// "42" gives 42, while "4x" throws NumberFormatException (itself an
			// IllegalArgumentException) before any log entry is written.
			mValue = Long.parseLong((String)value);
		}else{
			String error = "Can not assign "+value.getClass().getName()+" to the "+getClass().getName()+".";
			SettingsLog.e(TAG, error);
			throw new IllegalArgumentException(error);
		}		
	}
	/**
	 * With no target and no type, the boxed value is returned. An existing Variant is filled in
	 * place with the int value and returned. Otherwise typeParams[0] must be a Class, and it picks
	 * the result form.
	 */
	@Override
	public Object convert(Object toExisting, Type... typeParams) {
		if(toExisting == null && (typeParams == null || typeParams.length == 0 )){
			return mValue;
		}else if(toExisting instanceof Variant){
			((Variant)toExisting).set(mValue.intValue());
			return toExisting;
		}else {			
			// This branch is also reached when toExisting is some non-Variant object; that object
			// is then ignored, and only typeParams[0] decides the result.
			Class<?> expectedType = (Class<?>)typeParams[0];
			if(expectedType.equals(Long.class)){
				return mValue;
			}else if(expectedType.equals(Integer.class)){
				return mValue.intValue();
			}else if(expectedType.equals(Variant.class)){
				return new Variant(mValue.intValue());
			}else if(expectedType.equals(String.class)){
				return mValue.toString();
			}else{
				String error = "Can not convert "+getClass().getName()+" to "+expectedType.getName()+".";
				SettingsLog.e(TAG, error);
				throw new RuntimeException(error);
			}
		}
	}
	@Override
	public String[] serialize() {
		// Notes: there is no need for encoding since Long value doesn't require it.
		return new String[]{mValue.toString()};
	}

	/**
	 * Only value[0] is parsed; extra lines cause just a warning. A parse failure throws before
	 * that warning is written.
	 */
	@Override
	public void deserialize(String[] value) {
		if(value==null || value.length==0){
			SettingsLog.e(TAG, "deserialize(String[] value) - Value can not be null or empty.");
			throw new IllegalArgumentException("Value can not be null or empty");
		}
		// Notes: there is no need for encoding since Long has no reserved symbols.
		mValue = Long.parseLong(value[0]);
		if(value.length>1){
			SettingsLog.w(TAG, "deserialize(String[] value) - Not expected more than one line of text to deserialize.");
		}
	}
	@Override
	public String serializeSimple() {
		return serialize()[0];
	}
	@Override
	public void deserializeSimple(String value) {
		this.deserialize(new String[]{value});
	}
	/**
	 * The copy keeps the same mType; Long is immutable, so sharing the boxed value is enough.
	 */
	@Override
	public SettingValue_v1 clone() {
		SettingLong_v1 result = new SettingLong_v1(mType);
		result.setValue(mValue);
		return result;
	}
	/**
	 * Only the values are compared; mType is not checked.
	 */
	@Override
	public boolean equals(SettingValue_v1 object) {
		if(!(object instanceof SettingLong_v1)) return false;
		SettingLong_v1 that = (SettingLong_v1)object;
		return mValue==null? that.mValue == null : mValue.equals(that.mValue);
	}
	@Override
	public AbstractSettingValue newSettingValue() {
		SettingLong value = (SettingLong)SettingType.Long().getInstance();
		value.setValue(this.mValue);
		return value;
	}
	/**
	 * Every expected type gets a SettingLong; a base type other than LONG only adds a warning.
	 */
	@Override
	public AbstractSettingValue newSettingValue(SettingType expectedType) {
		if(expectedType.getBaseType()!=SettingType.EBaseType.LONG){
			SettingsLog.w(TAG, "newSettingValue(SettingType expectedType) - expected type is not supported: "+expectedType.getTypeId());
		}
		return this.newSettingValue();
	}
	/**
	 * A null value prints as an empty string.
	 */
	@Override
	public String toString(){
		return mValue!=null?mValue.toString():"";
	}
}
