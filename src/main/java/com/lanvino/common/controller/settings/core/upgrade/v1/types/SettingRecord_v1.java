/*
 * Holds a fixed-length record of simple v1 setting values, one for each type parameter of its
 * SettingType_v1, and maps it to and from arrays, lists and a single joined string. The
 * constructor creates one element per type parameter. assign, convert, serialize and deserialize
 * then delegate to the elements in index order, so position i in any input or output belongs to
 * type parameter i. Serialization joins each element's serializeSimple text with "|", after
 * passing it through SettingsStringEncoder_v1.encodeSeparator. Deserialization splits on "|" and
 * applies decodeSeparator to each piece before calling deserializeSimple. Conversion to the newer
 * setting value classes always throws.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.utils.SettingsLog;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SettingRecord_v1 extends SimpleSettingValue_v1 {
	private static final String TAG = "SettingRecord_v1";
	/**
	 * The length and element types are fixed in the constructor, and index i always matches
	 * mType.getTypeParameters()[i].
	 */
	private SimpleSettingValue_v1[] mElements;
	public final static String sSeparator = "|";
	private final static String sReplacementPrefix = "%%";
	
	public SettingRecord_v1(SettingType_v1 type) {
		super(type);
		mElements = new SimpleSettingValue_v1[mType.getTypeParameters().length];
		for(int i = 0; i < mType.getTypeParameters().length; i++){
			// The cast requires every type parameter's getInstance to yield a
			// SimpleSettingValue_v1; a SettingRecord_v1 qualifies, so records can nest.
			mElements[i] = (SimpleSettingValue_v1)mType.getTypeParameters()[i].getInstance();
		}
	}
	/**
	 * For a (Long, String) record, ["5", "x", "extra"] assigns 5 and "x" through each element's
	 * own assign. The third item only triggers the warning below.
	 */
	@Override
	public void assign(Object value) throws IllegalArgumentException {
		Object[] valueArray;
		if(value instanceof List){
			valueArray = ((List<?>)value).toArray();
		}else if(value instanceof Collection){
			valueArray = ((Collection<?>)value).toArray();
		}else if(value.getClass().isArray()){

			// An array must be an Object array; a primitive array such as int[] fails this cast
			// with ClassCastException.
			valueArray = (Object[])value;
		}else{
			String error = "Can not assign "+value.getClass().getName()+" to the "+getClass().getName()+".";
			SettingsLog.e(TAG, error);
			throw new IllegalArgumentException(error);
		}
		// This is checked before any element is touched, so a short input leaves the record
		// unchanged. An element failing later in the loop leaves the earlier elements already
		// changed.
		if(valueArray.length<mElements.length){
			String error = "Not enough elements to assing to setting record.";
			SettingsLog.e(TAG, error);
			throw new RuntimeException(error);
		}
		for(int i = 0; i < mType.getTypeParameters().length; i++){
			mElements[i].assign(valueArray[i]);
		}
		if(valueArray.length>mElements.length){
			SettingsLog.w(TAG, "More than expected elements to assing to setting record.");
		}
	}
	/**
	 * The conversion routes are tried in order: no target and no type; an existing array; an
	 * existing List; and finally a target described by typeParams[0], either an array type or a
	 * List type.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object convert(Object toExisting, Type... typeParams) {		
		if(toExisting == null && (typeParams == null || typeParams.length == 0 )){
			Object[] result = new Object[mElements.length];
			for(int i=0;i<mElements.length;i++){
				// Each element gets its own default conversion, so a (Long, String) record gives
				// {Long, String} in an Object[].
				result[i] = mElements[i].convert(null);
			}
			return result;
		}else if(toExisting!=null && toExisting.getClass().isArray()){
			// The array's component type becomes the target for every element.
			Class<?> entryType = toExisting.getClass().getComponentType();
			Object[] resultArray = (Object[])toExisting;
			if(resultArray.length<mElements.length){
				// A new array is made only when the given one is too short. A longer array is
				// reused, and the loop below nulls its extra slots.
				resultArray = (Object[])Array.newInstance(entryType, mElements.length);
			}
			// nestedTypes puts the component type first, followed by the caller's typeParams. For
			// example, a String[] target with no typeParams gives {String.class}.
			Type[] nestedTypes;
			if(typeParams==null || typeParams.length==0){
				nestedTypes = new Type[]{entryType};
			}else{
				nestedTypes = new Type[typeParams.length+1];
				nestedTypes[0] = entryType;
				System.arraycopy(typeParams, 0, nestedTypes, 1, nestedTypes.length-1);
			}
			for(int i=0;i<mElements.length;i++){
				resultArray[i] = mElements[i].convert(null, nestedTypes);
			}
			for(int i=mElements.length;i<resultArray.length;i++){
				resultArray[i] = null;
			}
			return resultArray;
		}else if(toExisting instanceof List) {
			List<Object> resultList = (List<Object>)toExisting;
			// Anything already in the list is discarded; typeParams pass down to each element
			// unchanged.
			resultList.clear();
			for(int i=0;i<mElements.length;i++){
				resultList.add(mElements[i].convert(null, typeParams));
			}
			return resultList;
		}
		// A parameterized type is reduced to its raw class; a generic array type is handled by
		// the first branch below and needs no class here.
		Class<?> expectedType = typeParams[0] instanceof ParameterizedType
				? (Class<?>)((ParameterizedType)typeParams[0]).getRawType()
				: (typeParams[0] instanceof GenericArrayType ? null : (Class<?>)typeParams[0]);
		// The component type replaces the first type parameter, while any further parameters pass
		// through to the elements.
		if(typeParams[0] instanceof GenericArrayType){
			Class<?> entryType = (Class<?>)(((GenericArrayType)typeParams[0]).getGenericComponentType());
			Type[] nestedTypes = typeParams.clone();
			nestedTypes[0] = entryType;
			Object[] result = (Object[])Array.newInstance(entryType, mElements.length);
			for(int i=0;i<mElements.length;i++){
				result[i] = mElements[i].convert(null, nestedTypes);
			}
			return result;
		}else if(expectedType.isArray()) {
			Class<?> entryType = expectedType.getComponentType();
			Type[] nestedTypes = typeParams.clone();
			nestedTypes[0] = entryType;
			Object[] result = (Object[])Array.newInstance(entryType, mElements.length);
			for(int i=0;i<mElements.length;i++){
				result[i] = mElements[i].convert(null, nestedTypes);
			}
			return result;
		}else if(List.class.isAssignableFrom(expectedType)) {
			// For List<T>, each element is converted to T. For a raw List followed by more
			// parameters, such as (List.class, Integer.class), the first parameter is dropped and
			// each element is converted to Integer.
			if(typeParams[0] instanceof ParameterizedType){
				//List specified as generic
				Type entryType = ((ParameterizedType)typeParams[0]).getActualTypeArguments()[0];
				Type[] nestedTypes = typeParams.clone();
				nestedTypes[0] = entryType;

				List<Object> result = new ArrayList<Object>();
				for(int i=0;i<mElements.length;i++){
					result.add(mElements[i].convert(null,nestedTypes));
				}
				return result;
			}else if (typeParams.length > 1){
				//List specified in first type param
				Type[] nestedTypes = new Type[typeParams.length-1];
				System.arraycopy(typeParams, 1, nestedTypes, 0, typeParams.length-1);

				List<Object> result = new ArrayList<Object>();
				for(int i=0;i<mElements.length;i++){
					result.add(mElements[i].convert(null,nestedTypes));
				}
				return result;
			}
		}
		// This is also reached for a raw List given as the only type parameter.
		String error = "Can not convert "+getClass().getName()+" to "+expectedType.getName()+".";
		SettingsLog.e(TAG, error);
		throw new RuntimeException(error);
	}
	/**
	 * Elements with text "a" and "b" give the single line "a|b". There is no separator before the
	 * first element, and an empty record gives "".
	 */
	@Override
	public String[] serialize() {
		StringBuilder result = new StringBuilder();
		for(int i=0;i<mElements.length;i++){
			if(i!=0){
				result.append(sSeparator);
			}			
			String encodedValue = mElements[i].serializeSimple();
			encodedValue = SettingsStringEncoder_v1.encodeSeparator(encodedValue, sSeparator, sReplacementPrefix);
			result.append(encodedValue);
		}
		return new String[]{result.toString()};
	}
	@Override
	public void deserialize(String[] value) {
		if(value==null || value.length==0){
			SettingsLog.e(TAG, "deserialize(String[] value) - Value can not be null or empty.");
			throw new IllegalArgumentException("Value can not be null or empty");
		}
		// Only the first line is split; extra lines cause just a warning.
		String[]elements = splitOnSeparator(value[0], sSeparator);
		// "5" given to a two-element record splits into one piece and throws here, before any
		// element changes.
		if(elements.length<mType.getTypeParameters().length){
			String error = "Not enough elements to assing to setting record.";
			SettingsLog.e(TAG, error);
			throw new RuntimeException(error);
		}
		for(int i = 0; i < mType.getTypeParameters().length; i++){
			String element = SettingsStringEncoder_v1.decodeSeparator(elements[i], sSeparator, sReplacementPrefix);
			mElements[i].deserializeSimple(element);
		}
		if(elements.length>mType.getTypeParameters().length){
			SettingsLog.w(TAG, "More than expected elements to assing to setting record.");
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
	 * The constructor makes fresh elements, and each is then replaced with the clone of the
	 * matching element in this record.
	 */
	@Override
	public SettingValue_v1 clone() {
		SettingRecord_v1 result = new SettingRecord_v1(mType);
		for(int i = 0; i < mType.getTypeParameters().length; i++){
			result.mElements[i] = (SimpleSettingValue_v1)mElements[i].clone();
		}
		return result;
	}
	
	/**
	 * Uses a plain substring search rather than a regular expression, so "|" needs no escaping. It
	 * keeps empty pieces: "a||b" gives ["a", "", "b"], "a|" gives ["a", ""] and "" gives [""].
	 */
	private String[] splitOnSeparator(String value, String separator){
		ArrayList<String> result = new ArrayList<String>();
		int lastIndex = 0;
		int currentStart = 0;
		currentStart = value.indexOf(separator, 0);
		while(currentStart!=-1){
			result.add(value.substring(lastIndex,currentStart));
			lastIndex=currentStart+separator.length();
			currentStart = value.indexOf(separator, lastIndex);
		}
		result.add(value.substring(lastIndex,value.length()));
		return result.toArray(new String[result.size()]);
	}
	/**
	 * Records are equal only with equal mType and element-wise equal values, compared through each
	 * element's equals.
	 */
	@Override
	public boolean equals(SettingValue_v1 object) {
		if(!(object instanceof SettingRecord_v1)) return false;
		SettingRecord_v1 that = (SettingRecord_v1)object;
		if(!this.mType.equals(that.getType())) return false;
		if(this.mElements==null || that.mElements==null){
			return this.mElements==that.mElements;
		}
		for(int i=0;i<this.mElements.length;i++){
			if(this.mElements[i]==null){
				if(that.mElements[i]!=null)
				return false;
			}else if(!this.mElements[i].equals(that.mElements[i]))
				return false;
		}		
		return true;
	}
	/**
	 * Both overloads always throw, so a record cannot be carried into a newer setting value.
	 */
	@Override
	public AbstractSettingValue newSettingValue() {
		throw new RuntimeException("SettingRecord conversion not supported");
	}
	@Override
	public AbstractSettingValue newSettingValue(SettingType expectedType) {
		throw new RuntimeException("SettingRecord conversion not supported");
	}
}
