/*
 * Holds a key-value setting as two simple setting values, built from the type's two type
 * parameters, and moves it between three forms: runtime objects (assign and convert), one escaped
 * text line (serialize and deserialize), and the newer setting model (newSettingValue). assign and
 * convert accept or produce a KeyValuePair, a List or an object array, with element 0 as the key
 * and element 1 as the value; assign also takes any other Collection. serialize escapes separator
 * characters inside each part with SettingsStringEncoder_v1, so deserialize can split the line
 * again. clone and equals work on the key and the value in turn.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

import com.lanvino.common.controller.settings.branding.KeyValuePair;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingKeyValuePair;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.utils.SettingsLog;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SettingKeyValuePair_v1 extends SimpleSettingValue_v1 {
    private final static String TAG = "SettingKeyValuePair_v1";
    /**
     * Prefix handed to SettingsStringEncoder_v1 when it escapes separator characters found inside
     * the key or value text.
     */
    private final static String sReplacementPrefix = "##";
    /**
     * Joins the encoded key and value into one serialized line, e.g. key a and value b give "a:b".
     */
    public final static String sSeparator = ":";
    private SimpleSettingValue_v1 mKey;
    private SimpleSettingValue_v1 mValue;

    /**
     * Creates empty key and value holders from type parameters 0 and 1. The type passed in must
     * carry at least two type parameters whose instances are SimpleSettingValue_v1, or the casts
     * fail.
     */
    public SettingKeyValuePair_v1(SettingType_v1 type) {
        super(type);
        this.mKey = (SimpleSettingValue_v1)mType.getTypeParameters()[0].getInstance();
        this.mValue = (SimpleSettingValue_v1)mType.getTypeParameters()[1].getInstance();
    }

    public SimpleSettingValue_v1 getKey() {
        return this.mKey;
    }

    public SimpleSettingValue_v1 getValue() {
        return this.mValue;
    }

    /**
     * Turns the input into an element array, then assigns element 0 to the key and element 1 to
     * the value through their own assign methods. Arrays are cast to Object[], so a primitive
     * array such as int[] throws ClassCastException. Null input throws NullPointerException at
     * getClass.
     */
    public void assign(Object obj) throws IllegalArgumentException {
        Object[] elements;
        if(obj instanceof KeyValuePair) {
            KeyValuePair kvp = (KeyValuePair)obj;
            elements = new Object[]{kvp.getKey(), kvp.getValue()};
        } else if(obj instanceof List) {
            elements = ((List)obj).toArray();
        } else if(obj instanceof Collection) {
            elements = ((Collection)obj).toArray();
        } else {
            if(!obj.getClass().isArray()) {
                String description = "Can not assign " + obj.getClass().getName() + " to the " + this.getClass().getName() + ".";
                SettingsLog.e(TAG, description);
                throw new IllegalArgumentException(description);
            }

            elements = (Object[])obj;
        }

        // Fewer than two elements fail before either part is assigned, so the pair keeps its old
        // contents. Extra elements only log a warning, e.g. [a, b, c] assigns a and b.
        if(elements.length < 2) {
            SettingsLog.e(TAG, "Not enough elements to assing to setting key value pair.");
            throw new RuntimeException("Not enough elements to assing to setting key value pair.");
        } else {
            this.mKey.assign(elements[0]);
            this.mValue.assign(elements[1]);
            if(elements.length > 2) {
                SettingsLog.w(TAG, "More than expected elements to assing to setting key value pair.");
            }

        }
    }

    /**
     * Builds the pair in the shape given either by a destination object or by the type list. With
     * neither, it returns a new KeyValuePair of the parts' default conversions. A supplied array
     * or List is filled. Otherwise typeParams[0] selects a KeyValuePair, array or List target, and
     * later entries pass on to the key and value converters.
     */
    public Object convert(Object obj, Type... typeParams) {
        Object retVal;
        Object[] elements;
        Class destinationClass;
        if(obj == null && (typeParams == null || typeParams.length == 0)) {
            retVal = new KeyValuePair(this.mKey.convert((Object)null), this.mValue.convert((Object)null));
            return retVal;
        } else if(obj != null) {
            destinationClass = obj.getClass();
            if(destinationClass.isArray()) {
                Class componentType = destinationClass.getComponentType();
                elements = (Object[])obj;
                if(elements.length < 2) {
                    // An array shorter than two is replaced by a new two-slot array of the same
                    // component type, so callers must use the returned value rather than their own
                    // array.
                    elements = (Object[])Array.newInstance(componentType, 2);
                }

                Type[] componentTypeParams;
                // The array's component type is put in front of the caller's types so both parts
                // convert to the element type, e.g. String[] with params (X) gives (String, X).
                if(typeParams != null && typeParams.length != 0) {
                    componentTypeParams = new Type[typeParams.length + 1];
                    componentTypeParams[0] = (Type) componentType;

                    for(int index = 1; index < componentTypeParams.length; ++index) {
                        componentTypeParams[index] = typeParams[index - 1];
                    }
                } else {
                    componentTypeParams = new Type[]{componentType};
                }

                elements[0] = this.mKey.convert((Object)null, componentTypeParams);
                elements[1] = this.mValue.convert((Object)null, componentTypeParams);

                // Slots past index 1 in a reused array are set to null so old contents do not
                // remain.
                for(int index = 2; index < elements.length; ++index) {
                    elements[index] = null;
                }

                retVal = elements;
                return retVal;
            } else if(obj instanceof List) {
                List elList = (List)obj;
                // The given List is emptied and refilled, so it ends up holding exactly the key
                // followed by the value.
                elList.clear();
                elList.add(this.mKey.convert((Object)null, typeParams));
                elList.add(this.mValue.convert((Object)null, typeParams));
                retVal = elList;
                return retVal;
            }
        }

        // With no destination, typeParams[0] names the target. For KeyValuePair, entries 1 and 2
        // give the key and value types, e.g. (KeyValuePair, String, Integer). Fewer than three
        // entries fall back to each part's default conversion.
        if(typeParams[0] instanceof Class && KeyValuePair.class.isAssignableFrom((Class<?>) typeParams[0])) {
            if(typeParams.length >= 3) {
                retVal = new KeyValuePair(this.mKey.convert((Object)null, typeParams[1]), this.mValue.convert((Object)null, typeParams[2]));
            } else {
                retVal = new KeyValuePair(this.mKey.convert((Object)null), this.mValue.convert((Object)null));
            }

            return retVal;
        } else {
            Type elementType;
            // For a generic array type such as T[], the component type replaces entry 0 and a
            // two-slot array is created. The cast to Class requires that component to be a plain
            // class.
            if(typeParams[0] instanceof GenericArrayType) {
                GenericArrayType arr = (GenericArrayType)typeParams[0];
                elementType = arr.getGenericComponentType();
                destinationClass = (Class) elementType;
                Type[] p = typeParams.clone();
                p[0] = elementType;
                elements = (Object[])Array.newInstance(destinationClass, 2);
                elements[0] = this.mKey.convert((Object)null, p);
                elements[1] = this.mValue.convert((Object)null, p);
                retVal = elements;
                return retVal;
            } else if(typeParams[0] instanceof Class && ((Class) typeParams[0]).isArray()) {
                destinationClass = ((Class) typeParams[0]).getComponentType();
                elementType = destinationClass;
                Type[] typeParams2 = typeParams.clone();
                typeParams2[0] = elementType;
                elements = (Object[])Array.newInstance(destinationClass, 2);
                elements[0] = this.mKey.convert((Object)null, typeParams2);
                elements[1] = this.mValue.convert((Object)null, typeParams2);
                retVal = elements;
                return retVal;
            } else if(typeParams[0] instanceof ParameterizedType ? List.class.isAssignableFrom((Class<?>) ((ParameterizedType) typeParams[0]).getRawType()) : typeParams[0] instanceof Class && List.class.isAssignableFrom((Class<?>) typeParams[0])) {
                ArrayList listResult;
                if(typeParams[0] instanceof ParameterizedType) {
                    ParameterizedType pt = (ParameterizedType)typeParams[0];
                    Type argumentType = pt.getActualTypeArguments()[0];
                    Type[] argumentTypeParams = typeParams.clone();
                    argumentTypeParams[0] = argumentType;
                    ArrayList result = new ArrayList();
                    result.add(this.mKey.convert((Object)null, argumentTypeParams));
                    result.add(this.mValue.convert((Object)null, argumentTypeParams));
                    listResult = result;
                    return listResult;
                }

                if(typeParams.length > 1) {
                    Type nextType = typeParams[1];
                    Type[] restTypeParams = new Type[typeParams.length - 1];

                    for(int index = 1; index < typeParams.length; ++index) {
                        restTypeParams[index - 1] = typeParams[index];
                    }

                    listResult = new ArrayList();
                    listResult.add(this.mKey.convert((Object)null, restTypeParams));
                    listResult.add(this.mValue.convert((Object)null, restTypeParams));
                    return listResult;
                }
            }

            // Reached for unsupported targets and for a raw List with no further type entries. The
            // cast assumes typeParams[0] is a Class.
            String description = "Can not convert " + this.getClass().getName() + " to " + ((Class) typeParams[0]).getName() + ".";
            SettingsLog.e(TAG, description);
            throw new RuntimeException(description);
        }
    }

    /**
     * Each part's own text is escaped before the two are joined with the separator, so text
     * containing ':' still splits back into exactly two parts.
     */
    public String[] serialize() {
        String escapedValue = SettingsStringEncoder_v1.encodeSeparator(this.mKey.serializeSimple(), sSeparator, sReplacementPrefix) + sSeparator + SettingsStringEncoder_v1.encodeSeparator(this.mValue.serializeSimple(), sSeparator, sReplacementPrefix);
        return new String[]{escapedValue};
    }

    public void deserialize(String[] value) {
        if(value == null || value.length == 0) {
            SettingsLog.e(TAG, "deserialize(String[] value) - Value can not be null or empty.");
            throw new IllegalArgumentException("Value can not be null or empty");
        }

        String combinedValue = value[0];
        // split takes a regular expression, so the separator is escaped with a backslash. A line
        // without a separator, such as "abc" or "abc:" (split drops trailing empty strings), gives
        // key "abc" and an empty value.
        String[] elements = combinedValue.split("\\" + sSeparator);
        if(elements.length < 2) {
            elements = new String[]{elements[0], ""};
        }

        // With more than one separator, the value becomes everything after the first one, e.g.
        // "a:b:c" gives key "a" and value "b:c".
        if(elements.length > 2) {
            elements[1] = combinedValue.substring(combinedValue.indexOf(sSeparator) + 1);
            SettingsLog.w(TAG, "More than 2 elements to deserialize setting key-value-pair.");
        }

        this.mKey.deserializeSimple(SettingsStringEncoder_v1.decodeSeparator(elements[0], sSeparator, sReplacementPrefix));
        this.mValue.deserializeSimple(SettingsStringEncoder_v1.decodeSeparator(elements[1], sSeparator, sReplacementPrefix));
        // Only the first line is used; any further lines only produce a warning.
        if(value.length > 1) {
            SettingsLog.w(TAG, "deserialize(String[] value) - Not expected more than one line of text to deserialize.");
        }

    }

    /**
     * The single-line form is what a list setting stores for each of its elements.
     */
    public String serializeSimple() {
        return this.serialize()[0];
    }

    public void deserializeSimple(String value) {
        this.deserialize(new String[]{value});
    }

    /**
     * Creates a fresh pair of the same type, then replaces its new parts with clones of this
     * pair's key and value, so the copy shares no part objects with this one.
     */
    public SettingValue_v1 clone() {
        SettingKeyValuePair_v1 retVal = new SettingKeyValuePair_v1(this.mType);
        retVal.mKey = (SimpleSettingValue_v1)this.mKey.clone();
        retVal.mValue = (SimpleSettingValue_v1)this.mValue.clone();
        return retVal;
    }

    public boolean equals(SettingValue_v1 settingValue) {
        if(!(settingValue instanceof SettingKeyValuePair_v1)) {
            return false;
        } else {
            SettingKeyValuePair_v1 sp = (SettingKeyValuePair_v1)settingValue;
            // Compares the type first, then the key, then the value, and stops at the first
            // mismatch.
            return !this.mType.equals(sp.getType()) ? false : (this.mKey == null?sp.mKey != null:!this.mKey.equals(sp.mKey))?false:(this.mValue == null?sp.mValue == null:this.mValue.equals(sp.mValue));
        }
    }

    public AbstractSettingValue newSettingValue() {
        // Converts to the newer model. It builds a KeyValuePair setting type from the two v1 type
        // parameters, then converts the key and the value each to its matching new type.
        SettingKeyValuePair retVal = (SettingKeyValuePair)SettingType.KeyValuePair(SettingType_v1.newType(this.mType.getTypeParameters()[0]), SettingType_v1.newType(this.mType.getTypeParameters()[1])).getInstance();
        retVal.setKey(this.mKey == null?null:this.mKey.newSettingValue(SettingType_v1.newType(this.mType.getTypeParameters()[0])));
        retVal.setValue(this.mValue == null?null:this.mValue.newSettingValue(SettingType_v1.newType(this.mType.getTypeParameters()[1])));
        return retVal;
    }

    public AbstractSettingValue newSettingValue(SettingType expectedType) {
        // An expected type other than KVP only logs a warning. The result always uses this pair's
        // own type parameters.
        if(expectedType.getBaseType() != SettingType.EBaseType.KVP) {
            SettingsLog.w(TAG, "newSettingValue(SettingType expectedType) - expected type is not supported: " + expectedType.getTypeId());
        }

        return this.newSettingValue();
    }

    public String toString() {
        // Shows "key=value" from each part's toString. If either part is null, it falls back to
        // the inherited form.
        return !(this.mKey == null) && !(this.mValue == null)?this.mKey.toString() + "=" + this.mValue.toString():super.toString();
    }
}
