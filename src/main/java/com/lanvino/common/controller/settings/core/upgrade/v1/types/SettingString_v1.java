/*
 * Stores a nullable string setting value in the v1 settings format. assign accepts a String, a
 * Variant, an enum constant (stored by its name) or null. convert returns the string itself, a
 * Variant or the enum constant with a matching name. serialize writes the text unchanged, with
 * "_null_" standing for null, and deserialize maps that marker back. newSettingValue builds a
 * SettingString, or an instance of an ESTR expected type with the string assigned to it.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingString;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.utils.SettingsLog;

import java.lang.reflect.Type;

public class SettingString_v1 extends SimpleSettingValue_v1 {
	private static final String TAG = "SettingString_v1";
	/**
	 * null is a valid state distinct from the empty string; it serializes as "_null_".
	 */
	private String mValue = "";

	public SettingString_v1(SettingType_v1 type) {
		super(type);
	}
	public String getValue() {
		return mValue;
	}
	public void setValue(String value) {
		mValue = value;
	}	
	/**
	 * An enum constant is stored through name(), so a constant RED becomes "RED", which convert
	 * can map back to the same constant.
	 */
	@Override
	public void assign(Object value) throws IllegalArgumentException {
		if(value==null){
			mValue = null;
		}else if(value instanceof String){
			mValue = (String)value;
		}else if(value instanceof Variant){
			mValue = ((Variant)value).getString();
		}else if(value.getClass().isEnum()){
			mValue = ((Enum<?>)value).name();		
		}else{
			String error = "Can not assign "+value.getClass().getName()+" to the "+getClass().getName()+".";
			SettingsLog.e(TAG, error);
			throw new IllegalArgumentException(error);
		}		
	}
	@SuppressWarnings("unchecked")
	@Override
	public Object convert(Object toExisting, Type... typeParams) {
		// A null value returns null for every target; even a supplied Variant is left untouched.
		if(mValue==null){
			return null;
		}else if(toExisting instanceof Variant){
			((Variant)toExisting).set(mValue);
			return toExisting;
		}else  if(typeParams==null || typeParams.length==0){
			return mValue;
		}else{
			// The cast is unchecked and only used for comparing and inspecting the class, so
			// String and Variant targets still pass through it.
			Class<Enum<?>> expectedType = (Class<Enum<?>>)typeParams[0];
			if(expectedType.equals(String.class)){
				return mValue;
			}else if(expectedType.equals(Variant.class)){
				return new Variant(mValue);
			}else if(expectedType.isEnum()){
				// This is a linear search on name() with exact case, so "red" does not match RED
				// and ends in the exception below.
				for(Enum<?> element: expectedType.getEnumConstants()){
					if(element.name().equals(mValue)){
						return element;
					}
				}
				String error = "Could not find enum constant in \""+expectedType.getName()+"\" that represent string \""+mValue+"\"";
				SettingsLog.e(TAG, error);
				throw new RuntimeException(error);
			}else{
				String error = "Can not convert "+getClass().getName()+" to "+expectedType.getName()+".";
				SettingsLog.e(TAG, error);
				throw new RuntimeException(error);
			}
		}
	}
	@Override
	public String[] serialize() {
		if(mValue == null){
			return new String[]{"_null_"};
		}else{
			return new String[]{mValue};//Do not modify strings when serializing
		}
	}	
	/**
	 * Only value[0] is used; the marker "_null_" restores null, and any other text is stored as it
	 * is.
	 */
	@Override
	public void deserialize(String[] value) {
		if(value==null || value.length==0){
			SettingsLog.e(TAG, "deserialize(String[] value) - Value can not be null or empty.");
			throw new IllegalArgumentException("Value can not be null or empty");
		}
		if(value[0].equals("_null_")){
			mValue = null;
		}else{
			mValue = value[0];//Do not modify strings when deserializing
		}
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
	 * String is immutable, so the copy can share the same reference.
	 */
	@Override
	public SettingValue_v1 clone() {
		SettingString_v1 result = new SettingString_v1(mType);
		result.setValue(mValue);
		return result;
	}
	/**
	 * Only the values are compared, with null equal only to null; mType is not checked.
	 */
	@Override
	public boolean equals(SettingValue_v1 object) {
		if(!(object instanceof SettingString_v1)) return false;
		SettingString_v1 that = (SettingString_v1)object;
		return mValue==null? that.mValue == null : mValue.equals(that.mValue);
	}
	@Override
	public AbstractSettingValue newSettingValue() {
		SettingString value = (SettingString)SettingType.String().getInstance();
		value.setValue(this.getValue());
		return value;
	}
	/**
	 * An ESTR type gets its own instance with the string assigned to it. A STR type gets a
	 * SettingString, and any other type gets a warning plus a SettingString.
	 */
	@Override
	public AbstractSettingValue newSettingValue(SettingType expectedType) {
		if(expectedType.getBaseType()==SettingType.EBaseType.ESTR){
			AbstractSettingValue value = expectedType.getInstance();
			value.assign(this.getValue());
			return value;
		}
		if(expectedType.getBaseType()!=SettingType.EBaseType.STR){
			SettingsLog.w(TAG, "newSettingValue(SettingType expectedType) - expected type is not supported: "+expectedType.getTypeId());
		}
		return this.newSettingValue();
	}
	/**
	 * A null value prints as an empty string, unlike serialize, which writes "_null_".
	 */
	@Override
	public String toString(){
		return mValue!=null?mValue:"";
	}
}
