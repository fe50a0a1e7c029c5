/*
 * Holds a list setting as an array of simple setting values, all of the type named by the list
 * type's first type parameter. It moves the list between runtime objects, one text line per
 * element, and the newer setting model. assign accepts lists, collections, object arrays and, when
 * the elements are KVP pairs, maps. convert produces arrays, lists or maps, either filling a
 * supplied destination or choosing a target from typeParams[0]. A null element array stands for a
 * null list, distinct from an empty one: serialize writes the "_null_" marker for it, deserialize
 * reads that marker back, and clone, equals and newSettingValue keep the distinction.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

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

public class SettingList_v1 extends SettingValue_v1 {
    private final static String TAG = "SettingList_v1";
    /**
     * Null means a null list. Every non-null slot is created from type parameter 0, so all entries
     * share one element type.
     */
    private SimpleSettingValue_v1[] mElements;

    public SettingList_v1(SettingType_v1 type) {
        super(type);
    }

    /**
     * Null input gives a null list rather than an empty one. Each element goes through a fresh
     * element instance's assign, so the element type decides which inputs are accepted, e.g. a
     * list of three strings for a string element type gives three elements.
     */
    public void assign(Object obj) throws IllegalArgumentException {
        if(obj == null) {
            this.mElements = null;
        } else {
            Object[] elements;
            if(obj instanceof List) {
                elements = ((List)obj).toArray();
            } else if(obj instanceof Collection) {
                elements = ((Collection)obj).toArray();
            } else if(obj.getClass().isArray()) {
                elements = (Object[])obj;
            } else if(obj instanceof Map && this.mType.getTypeParameters()[0].getBaseId().equals("KVP")) {
                Map map = (Map)obj;
                elements = map.keySet().toArray();
                Object[] pairs = new Object[elements.length];

                for(int index = 0; index < elements.length; ++index) {
                    pairs[index] = new KeyValuePair(elements[index], map.get(elements[index]));
                }

                elements = pairs;
            } else {
                String description = "Can not assign " + obj.getClass().getName() + " to the " + this.getClass().getName() + ".";
                SettingsLog.e(TAG, description);
                throw new IllegalArgumentException(description);
            }

            // mElements is replaced before the elements are assigned, so if one element's assign
            // throws, the list keeps the new array with its remaining slots null.
            this.mElements = new SimpleSettingValue_v1[elements.length];

            for(int index = 0; index < elements.length; ++index) {
                this.mElements[index] = (SimpleSettingValue_v1)this.mType.getTypeParameters()[0].getInstance();
                this.mElements[index].assign(elements[index]);
            }

        }
    }

    /**
     * A null list converts to null for any target. With no destination and no types, the result is
     * an Object[] of each element's default conversion. Otherwise a supplied array, List or Map is
     * filled, or typeParams[0] selects a generic array, array class, List or Map to create.
     */
    public Object convert(Object obj, Type... typeParams) {
        if(this.mElements == null) {
            return null;
        } else {
            Object retVal;
            if(obj == null && (typeParams == null || typeParams.length == 0)) {
                retVal = new Object[this.mElements.length];

                for(int i = 0; i < this.mElements.length; ++i) {
                    ((Object[])retVal)[i] = this.mElements[i].convert((Object)null);
                }

                return retVal;
            } else {
                Type type;
                if(obj != null) {
                    Class destinationClass = obj.getClass();
                    int index;
                    Object[] elements;
                    Type[] typeParams2;
                    int count;
                    if(destinationClass.isArray()) {
                        type = destinationClass.getComponentType();
                        elements = (Object[])obj;
                        // A shorter array is replaced by a new one of the same component type and
                        // the list's length. A longer one is reused and its extra slots are
                        // nulled, so callers must use the returned array.
                        if(elements.length < this.mElements.length) {
                            elements = (Object[])Array.newInstance((Class)type, this.mElements.length);
                        }

                        // Each element converts toward the array's component type, followed by the
                        // caller's types, e.g. String[] with params (X) gives (String, X).
                        if(typeParams != null && typeParams.length != 0) {
                            typeParams2 = new Type[typeParams.length + 1];
                            typeParams2[0] = type;
                            System.arraycopy(typeParams, 0, typeParams2, 1, typeParams2.length - 1);
                        } else {
                            typeParams2 = new Type[]{type};
                        }

                        for(index = 0; index < this.mElements.length; ++index) {
                            elements[index] = this.mElements[index].convert((Object)null, typeParams2);
                        }

                        for(index = this.mElements.length; index < elements.length; ++index) {
                            elements[index] = null;
                        }

                        return elements;
                    } else {
                        SimpleSettingValue_v1[] elList;
                        if(obj instanceof List) {
                            List list = (List)obj;
                            // The given List is emptied, then receives one converted element per
                            // entry, with the caller's type list passed on unchanged.
                            list.clear();
                            elList = this.mElements;
                            count = elList.length;

                            for(index = 0; index < count; ++index) {
                                SimpleSettingValue_v1 element = elList[index];
                                list.add(element.convert((Object)null, typeParams));
                            }

                            return list;
                        } else {
                            // A Map destination is filled only when the elements are KVP. Each
                            // element converts to a KeyValuePair, with KeyValuePair put in front
                            // of the caller's types, and its key and value go into the cleared
                            // map. A later duplicate key overwrites an earlier one.
                            if(obj instanceof Map && this.mType.getTypeParameters()[0].getBaseId().equals("KVP")) {
                                Map map = (Map)obj;
                                map.clear();
                                if(typeParams != null && typeParams.length != 0) {
                                    typeParams2 = new Type[typeParams.length + 1];
                                    typeParams2[0] = KeyValuePair.class;
                                    System.arraycopy(typeParams, 0, typeParams2, 1, typeParams2.length - 1);
                                } else {
                                    typeParams2 = new Type[]{KeyValuePair.class};
                                }

                                elList = this.mElements;
                                count = elList.length;

                                for(index = 0; index < count; ++index) {
                                    SimpleSettingValue_v1 element = elList[index];
                                    KeyValuePair kvp = (KeyValuePair)element.convert((Object)null, typeParams2);
                                    map.put(kvp.getKey(), kvp.getValue());
                                }

                                return map;
                            }

                            // From here obj is not an array, not a List and not a usable Map, so
                            // typeParams[0] alone decides the result.
                            type = typeParams[0];
                            Class targetClass = (Class)type;
                            if(typeParams[0] instanceof GenericArrayType) {
                                GenericArrayType arrayType = (GenericArrayType)typeParams[0];
                                type = arrayType.getGenericComponentType();
                                Type[] componentTypeParams = typeParams.clone();
                                componentTypeParams[0] = type;
                                elements = (Object[])Array.newInstance((Class<?>) type, this.mElements.length);

                                for(index = 0; index < this.mElements.length; ++index) {
                                    elements[index] = this.mElements[index].convert((Object)null, componentTypeParams);
                                }

                                return elements;
                            } else if(targetClass.isArray()) {
                                type = targetClass.getComponentType();
                                typeParams2 = typeParams.clone();
                                typeParams2[0] = type;
                                elements = (Object[])Array.newInstance((Class<?>) type, this.mElements.length);

                                for(index = 0; index < this.mElements.length; ++index) {
                                    elements[index] = this.mElements[index].convert((Object)null, typeParams2);
                                }

                                return elements;
                            } else {
                                ArrayList result;
                                // For a List target, a parameterized type passes its first type
                                // argument to each element, while a raw List drops entry 0 and
                                // passes the remaining entries. A raw List with no further entries
                                // falls through to the exception below.
                                if(List.class.isAssignableFrom((Class<?>) typeParams[0])) {
                                    if(typeParams[0] instanceof ParameterizedType) {
                                        ParameterizedType paramType = (ParameterizedType)typeParams[0];
                                        Type elementType = paramType.getActualTypeArguments()[0];
                                        typeParams2 = typeParams.clone();
                                        typeParams2[0] = elementType;
                                        result = new ArrayList();
                                        elList = this.mElements;
                                        count = elList.length;

                                        for(index = 0; index < count; ++index) {
                                            SimpleSettingValue_v1 element = elList[index];
                                            result.add(element.convert((Object)null, typeParams2));
                                        }

                                        return result;
                                    }

                                    if(typeParams.length > 1) {
                                        typeParams2 = new Type[typeParams.length - 1];
                                        System.arraycopy(typeParams, 1, typeParams2, 0, typeParams.length - 1);
                                        result = new ArrayList();
                                        elList = this.mElements;
                                        count = elList.length;

                                        for(index = 0; index < count; ++index) {
                                            SimpleSettingValue_v1 element = elList[index];
                                            result.add(element.convert((Object)null, typeParams2));
                                        }

                                        return result;
                                    }
                                } else if(Map.class.isAssignableFrom((Class<?>) typeParams[0]) && this.mType.getTypeParameters()[0].getBaseId().equals("KVP")) {
                                    typeParams2 = typeParams.clone();
                                    typeParams2[0] = KeyValuePair.class;
                                    Map resultMap;
                                    if(this.mType.getTypeParameters()[0].getTypeParameters()[0].getTypeId().startsWith("ENUM")) {
                                        resultMap = new EnumMap((Class)this.mType.getTypeParameters()[0].getTypeParameters()[0].getTag());
                                    } else {
                                        resultMap = new HashMap();
                                    }

                                    SimpleSettingValue_v1[] elementList = this.mElements;
                                    int elementCount = elementList.length;

                                    for(index = 0; index < elementCount; ++index) {
                                        SimpleSettingValue_v1 element = elementList[index];
                                        KeyValuePair kvp = (KeyValuePair)element.convert((Object)null, typeParams2);
                                        resultMap.put(kvp.getKey(), kvp.getValue());
                                    }

                                    return resultMap;
                                }

                                // Reached for unsupported classes and for a raw List with no
                                // further type entries.
                                String description = "Can not convert " + this.getClass().getName() + " to " + targetClass.getName() + ".";
                                SettingsLog.e(TAG, description);
                                throw new RuntimeException(description);
                            }
                        }
                    }
                } else {
                    // With no destination, the target comes only from typeParams[0]. A
                    // parameterized type such as List<String> is matched by its raw class.
                    type = typeParams[0];
                    // A parameterized type is reduced to its raw class; a generic array type is
                    // handled by the first branch below and needs no class here.
                    Class targetClass = type instanceof ParameterizedType ? (Class) ((ParameterizedType) type).getRawType()
                            : type instanceof Class ? (Class) type : Object.class;
                    // For a generic array type such as T[], the component type replaces entry 0
                    // and an array of the list's length is created. The cast to Class requires
                    // that component to be a plain class.
                    if(typeParams[0] instanceof GenericArrayType) {
                        GenericArrayType arrayType = (GenericArrayType)typeParams[0];
                        type = arrayType.getGenericComponentType();
                        Type[] componentTypeParams = typeParams.clone();
                        componentTypeParams[0] = type;
                        retVal = (Object[])Array.newInstance((Class<?>) type, this.mElements.length);

                        for(int index = 0; index < this.mElements.length; ++index) {
                            ((Object[])retVal)[index] = this.mElements[index].convert((Object)null, componentTypeParams);
                        }

                        return retVal;
                    } else if(targetClass.isArray()) {
                        type = targetClass.getComponentType();
                        Type[] componentTypeParams = typeParams.clone();
                        componentTypeParams[0] = type;
                        retVal = (Object[])Array.newInstance((Class<?>) type, this.mElements.length);

                        for(int index = 0; index < this.mElements.length; ++index) {
                            ((Object[])retVal)[index] = this.mElements[index].convert((Object)null, componentTypeParams);
                        }

                        return retVal;
                    } else {
                        // A parameterized List passes its first type argument to each element. A
                        // raw List needs at least one more type entry, which, with any entries
                        // after it, becomes the element types.
                        if(List.class.isAssignableFrom(targetClass)) {
                            if(typeParams[0] instanceof ParameterizedType) {
                                ParameterizedType paramType = (ParameterizedType)typeParams[0];
                                Type elementType = paramType.getActualTypeArguments()[0];
                                Type[] elementTypeParams = typeParams.clone();
                                elementTypeParams[0] = elementType;
                                ArrayList result = new ArrayList();
                                SimpleSettingValue_v1[] elList = this.mElements;
                                int count = elList.length;

                                for(int index = 0; index < count; ++index) {
                                    SimpleSettingValue_v1 element = elList[index];
                                    result.add(element.convert((Object)null, elementTypeParams));
                                }

                                return result;
                            }

                            if(typeParams.length > 1) {
                                Type[] restTypeParams = new Type[typeParams.length - 1];
                                System.arraycopy(typeParams, 1, restTypeParams, 0, typeParams.length - 1);
                                ArrayList result = new ArrayList();
                                SimpleSettingValue_v1[] elList = this.mElements;
                                int count = elList.length;

                                for(int index = 0; index < count; ++index) {
                                    SimpleSettingValue_v1 element = elList[index];
                                    result.add(element.convert((Object)null, restTypeParams));
                                }

                                return result;
                            }
                        } else if(Map.class.isAssignableFrom((Class<?>) typeParams[0]) && this.mType.getTypeParameters()[0].getBaseId().equals("KVP")) {
                            Type[] kvpTypeParams = typeParams.clone();
                            kvpTypeParams[0] = KeyValuePair.class;
                            Map resultMap;
                            if(this.mType.getTypeParameters()[0].getTypeParameters()[0].getTypeId().startsWith("ENUM")) {
                                resultMap = new EnumMap((Class)this.mType.getTypeParameters()[0].getTypeParameters()[0].getTag());
                            } else {
                                resultMap = new HashMap();
                            }

                            SimpleSettingValue_v1[] elList = this.mElements;
                            int count = elList.length;

                            for(int index = 0; index < count; ++index) {
                                SimpleSettingValue_v1 element = elList[index];
                                KeyValuePair kvp = (KeyValuePair)element.convert((Object)null, kvpTypeParams);
                                resultMap.put(kvp.getKey(), kvp.getValue());
                            }

                            return resultMap;
                        }

                        // Unsupported targets end here, including a raw List with no further types
                        // and a Map for elements that are not KVP.
                        String description = "Can not convert " + this.getClass().getName() + " to " + targetClass.getName() + ".";
                        SettingsLog.e(TAG, description);
                        throw new RuntimeException(description);
                    }
                }
            }
        }
    }

    /**
     * Each element becomes one line through serializeSimple. An empty list gives an empty array,
     * and a null list gives the single "_null_" marker that deserialize turns back into null.
     */
    public String[] serialize() {
        if(this.mElements == null) {
            return new String[]{"_null_"};
        } else {
            String[] retVal = new String[this.mElements.length];

            for(int i = 0; i < this.mElements.length; ++i) {
                retVal[i] = this.mElements[i].serializeSimple();
            }

            return retVal;
        }
    }

    public void deserialize(String[] value) {
        if(value == null) {
            SettingsLog.e(TAG, "deserialize(String[] value) - Value can not be null.");
            throw new IllegalArgumentException("Value can not be null");
        }

        // Null and empty lines are counted first and later skipped, so the element array gets its
        // exact size, e.g. ["a", "", "b"] gives two elements.
        int nonEmptyValuesCount = 0;
        String[] elements = value;
        int count = value.length;

        int i;
        for(i = 0; i < count; ++i) {
            String element = elements[i];
            if(element != null && !element.equals("")) {
                ++nonEmptyValuesCount;
            }
        }

        this.mElements = new SimpleSettingValue_v1[nonEmptyValuesCount];
        // No non-empty lines means an empty list, not a null one.
        if(nonEmptyValuesCount == 0) {
            return;
        }

        // A lone "_null_" in the first line restores a null list, matching what serialize writes
        // for one.
        if(nonEmptyValuesCount == 1 && value[0].equals("_null_")) {
            this.mElements = null;
            return;
        }

        i = 0;
        String[] values = value;
        int valueCount = value.length;

        for(int index = 0; index < valueCount; ++index) {
            String val = values[index];
            if(val != null && !val.equals("")) {
                // A fresh element of type parameter 0 parses each non-empty line, and the results
                // fill the slots in order.
                SimpleSettingValue_v1 el = (SimpleSettingValue_v1)this.mType.getTypeParameters()[0].getInstance();
                el.deserializeSimple(val);
                this.mElements[i++] = el;
            }
        }

    }

    /**
     * Copies each element with its own clone, so the copy shares no element objects; a null list
     * stays null.
     */
    public SettingValue_v1 clone() {
        SettingList_v1 retVal = new SettingList_v1(this.mType);
        if(this.mElements != null) {
            retVal.mElements = new SimpleSettingValue_v1[this.mElements.length];

            for(int i = 0; i < this.mElements.length; ++i) {
                retVal.mElements[i] = (SimpleSettingValue_v1)this.mElements[i].clone();
            }
        }

        return retVal;
    }

    /**
     * Lists are equal when their types match and either both are null, or both have the same
     * length with pairwise equal elements. When one list is null and the other is not, the
     * identity check at the end returns false.
     */
    public boolean equals(SettingValue_v1 settingValue) {
        if(!(settingValue instanceof SettingList_v1)) {
            return false;
        } else {
            SettingList_v1 that = (SettingList_v1)settingValue;
            if(!this.mType.equals(that.getType())) {
                return false;
            } else if(this.mElements != null && that.mElements != null) {
                if(this.mElements.length != that.mElements.length) {
                    return false;
                } else {
                    for(int i = 0; i < this.mElements.length; ++i) {
                        if(this.mElements[i] == null) {
                            if(that.mElements[i] != null) {
                                return false;
                            }
                        } else if(!this.mElements[i].equals(that.mElements[i])) {
                            return false;
                        }
                    }

                    return true;
                }
            } else {
                return this.mElements == that.mElements;
            }
        }
    }

    public AbstractSettingValue newSettingValue() {
        return this.newSettingValueEx((SettingType)null);
    }

    /**
     * Builds an Array setting of the new model. Its element type is the given type or, when that
     * is null, the converted v1 type parameter 0. Each element converts itself toward that type,
     * and a null list gives an Array whose elements are null.
     */
    private AbstractSettingValue newSettingValueEx(SettingType elementType) {
        if(elementType == null) {
            elementType = SettingType_v1.newType(this.mType.getTypeParameters()[0]);
        }

        SettingArray retVal = (SettingArray)SettingType.Array(elementType).getInstance();
        if(this.mElements != null) {
            AbstractSettingValue[] elements = new AbstractSettingValue[this.mElements.length];

            for(int i = 0; i < this.mElements.length; ++i) {
                elements[i] = this.mElements[i].newSettingValue(elementType);
            }

            retVal.setElements(elements);
        } else {
            retVal.setElements((AbstractSettingValue[])null);
        }

        return retVal;
    }

    /**
     * Converts a list of enum-keyed pairs to an enum-map setting, matching each key by constant
     * name against the target enum. A key with no matching constant, or a value that converts to
     * null, is skipped with a warning, so the map can hold fewer entries than the list. The casts
     * require every element to be a SettingKeyValuePair_v1 with a SettingEnum_v1 key.
     */
    private AbstractSettingValue newEnumMapValue(SettingType expectedEnumMapType) {
        SettingEnumMap retVal = (SettingEnumMap)expectedEnumMapType.getInstance();
        if(this.mElements == null) {
            retVal.assign((Object)null);
        } else {
            for(int i = 0; i < this.mElements.length; ++i) {
                SettingKeyValuePair_v1 kvp = (SettingKeyValuePair_v1)this.mElements[i];
                SettingEnum_v1 key = (SettingEnum_v1)kvp.getKey();
                Enum targetKey = retVal.getEnumConstants().get(key.getValue().name());
                if(targetKey != null) {
                    AbstractSettingValue targetValue = kvp.getValue().newSettingValue(retVal.getValueType());
                    if(targetValue != null) {
                        retVal.getMap().put(targetKey, targetValue);
                    } else {
                        SettingsLog.w(TAG, "newEnumMapValue - element value not defined for key: " + key.getValue().name());
                    }
                } else {
                    SettingsLog.w(TAG, "newEnumMapValue - no enum value defined for \'" + key.getValue().name() + "\' in \'" + retVal.getKeyType().getSimpleName() + "\'");
                }
            }
        }

        return retVal;
    }

    /**
     * Picks a conversion from the expected type. An Array of exactly this list's element type uses
     * the default path. Any other Array converts elements to its own element type. An enum map is
     * built only when the elements are pairs with ENUM-based keys. Anything else logs a warning
     * and uses the default path.
     */
    public AbstractSettingValue newSettingValue(SettingType expectedType) {
        if(SettingType.Array(SettingType_v1.newType(this.mType.getTypeParameters()[0])).equals(expectedType)) {
            return this.newSettingValue();
        } else if(expectedType.getBaseType() == SettingType.EBaseType.ARRAY) {
            return this.newSettingValueEx(expectedType.getSettingTypeParameters()[0]);
        } else {
            if(expectedType.getBaseType() == SettingType.EBaseType.EMAP && this.mType.getTypeParameters()[0].getBaseId().equals("KVP") && this.mType.getTypeParameters()[0].getTypeParameters()[0].getBaseId().startsWith("ENUM")) {
                return this.newEnumMapValue(expectedType);
            } else {
                SettingsLog.w(TAG, "newSettingValue(SettingType expectedType) - expected type is not supported: " + expectedType.getTypeId());
                return this.newSettingValue();
            }
        }
    }

    /**
     * Joins the element strings with ", " and then cuts the last two characters, e.g. elements a
     * and b give "a, b". A null or empty list gives an empty string.
     */
    public String toString() {
        StringBuilder retVal = new StringBuilder();
        if(this.mElements != null && this.mElements.length != 0) {
            SimpleSettingValue_v1[] elements = this.mElements;
            int count = elements.length;

            for(int i = 0; i < count; ++i) {
                SimpleSettingValue_v1 element = elements[i];
                retVal.append(element.toString());
                retVal.append(", ");
            }

            retVal = new StringBuilder(retVal.substring(0, retVal.length() - 2));
        }

        return retVal.toString();
    }
}
