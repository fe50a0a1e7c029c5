/*
 * Holds one Variant setting value for the v1 settings format and moves it between three forms:
 * Java objects (Integer, Boolean, String or Variant), through assign and convert; a single stored
 * string "[tag]value" with tag S, I, B or X, through serialize and deserialize; and a value of the
 * current SettingType.Variant() type, through newSettingValue. Every path reads or writes the one
 * mValue field, and assign and deserialize change that Variant in place rather than replacing it.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.types.SettingVariant;
import com.lanvino.common.controller.settings.core.utils.SettingsLog;

import java.lang.reflect.Type;

public class SettingVariant_v1 extends SimpleSettingValue_v1
{
    private static final String TAG = "SettingVariant_v1";

    /**
     * Starts as a fresh Variant so assign and deserialize can fill it in place; setValue instead
     * replaces the reference with the caller's own object.
     */
    private Variant mValue = new Variant();

    public SettingVariant_v1(SettingType_v1 type)
    {
        super(type);
    }

    public Variant getValue()
    {
        return mValue;
    }

    public void setValue(Variant value)
    {
        mValue = value;
    }
    
    @Override
    public void assign(Object value) throws IllegalArgumentException
    {
        // A null value fails every instanceof test, so value.getClass() in the else branch throws
        // NullPointerException.
        if (value instanceof Variant)
            mValue.set((Variant)value);
        else if (value instanceof Integer)
            mValue.set(((Integer)value).intValue());
        else if (value instanceof Boolean)
            mValue.set(((Boolean)value).booleanValue());
        else if (value instanceof String)
            mValue.set((String)value);
        else
        {
            String msg = "Can not assign "+value.getClass().getName()+" to the "+getClass().getName()+".";
            SettingsLog.e(TAG, msg);
            throw new IllegalArgumentException(msg);
        }
    }

    @Override
    public Object convert(Object nativeObj, Type... nativeType)
    {
        // With neither an object nor a type, a new copy of the value is returned; a passed-in
        // Variant is filled in place and returned, ignoring nativeType.
        if (nativeObj == null && (nativeType == null || nativeType.length == 0))
            return new Variant(mValue);                 // no instance provided and no type provided
        
        if (nativeObj instanceof Variant)
        {
            ((Variant)nativeObj).set(mValue);
            return nativeObj;
        }

        // Otherwise the first type decides the result, e.g. convert(null, Integer.class) returns
        // mValue.getInt() boxed as Integer.
        Class<?> type = (Class<?>)nativeType[0];
        
        if (type.equals(Variant.class))
        {
            return new Variant(mValue);
        }
        else if (type.equals(Integer.class))
        {
            return mValue.getInt();
        }
        else if (type.equals(Boolean.class))
        {
            return mValue.getBoolean();
        }
        else if (type.equals(String.class))
        {
            return mValue.getString();
        }
        else
        {
            String msg = "Can not convert "+getClass().getName()+" to "+type.getName()+".";
            SettingsLog.e(TAG, msg);
            throw new RuntimeException(msg);
        }
    }

    @Override
    public String[] serialize()
    {
        // serialization format: "[tag]value"

        StringBuilder sbXmlSerialization = new StringBuilder("["); // "["
        String valString = "";
        
        switch (mValue.getType())
        {
            case eString:
                sbXmlSerialization.append("S"); // Type = String
                valString = String.valueOf(mValue.getString());
                break;
            case eInt:
                sbXmlSerialization.append("I"); // Type = Integer
                valString = String.valueOf(mValue.getInt());
                break;
            case eBoolean:
                sbXmlSerialization.append("B"); // Type = Boolean
                valString = String.valueOf(mValue.getBoolean());
                break;
            // An invalid value appends "X" and then falls through to default, so it serializes as
            // "[X]" with empty text; any other type gives "[]", which deserialize rejects because
            // the empty tag matches no case. An int 5 gives "[I]5".
            case eInvalid:
                sbXmlSerialization.append("X"); // Type = Invalid
            default:
                valString = "";
        };
        sbXmlSerialization.append("]"); // "[tag]"
        sbXmlSerialization.append("" + valString);
        return new String[]{sbXmlSerialization.toString()};
    }
    
    @Override
    public void deserialize(String[] value) 
    {
        if (value == null || value.length == 0)
        {
            String msg = "deserialize(String[] value) - Value can not be null or empty.";
            SettingsLog.e(TAG, msg);
            throw new IllegalArgumentException("Value can not be null or empty");
        }
        String data = value[0];
        
        // '[tag]value' -> mValue
        if (!data.startsWith("["))
        {
            String msg = "deserialize(String[] value) - variant type tag not found.";
            SettingsLog.e(TAG, msg);
            throw new RuntimeException(msg);
        }

        // The first "]" ends the tag, so a string value may itself contain "]": "[S]a]b" yields
        // tag "S" and value "a]b".
        int endType = data.indexOf("]");
        if (endType == -1)
        {
            String msg = "deserialize(String[] value) - variant type tag not found.";
            SettingsLog.e(TAG, msg);
            throw new RuntimeException(msg);
        }
        
        String variantType = data.substring(1, endType);
        String variantValue = data.substring(endType + 1);
        Variant.EVariantType type;
        switch (variantType)
        {
            case "I":   // Integer
                type = Variant.EVariantType.eInt;
                break;
            case "B":   // Boolean
                type = Variant.EVariantType.eBoolean;
                break;
            case "S":   // String
                type = Variant.EVariantType.eString;
                break;
            case "X":   // Invalid
                type = Variant.EVariantType.eInvalid;
                break;
            default:
                String msg = "deserialize(String[] value) - variant type tag not found.";
                SettingsLog.e(TAG, msg);
                throw new RuntimeException(msg);
        }
        
        // The text after the tag is parsed by Variant.set(type, text); only value[0] is read, and
        // extra elements only log a warning.
        mValue.set(type, variantValue);
        if (value.length > 1)
            SettingsLog.w(TAG, "deserialize(String[] value) - Not expected more than one line of text to deserialize.");
    }

    public String serializeSimple()
    {
        return serialize()[0];
    }
    
    public void deserializeSimple(String value)
    {
        deserialize(new String[]{value});
    }
    
    public SettingValue_v1 clone()
    {
        // The copy gets its own Variant, so later in-place changes through assign or deserialize
        // on either object don't reach the other.
        SettingVariant_v1 copy = new SettingVariant_v1(mType);
        copy.setValue(new Variant(mValue));
        return copy;
    }

    public boolean equals(SettingValue_v1 value)
    {
        if (!(value instanceof SettingVariant_v1))
            return false;
        
        SettingVariant_v1 v = (SettingVariant_v1)value;
        // mValue is null only after setValue(null); two null values count as equal.
        if (mValue == null)
        {
            return (v.mValue == null);
        }
        return mValue.equals(v.mValue);
    }
    
    @Override
    public AbstractSettingValue newSettingValue()
    {
        // Builds the value through the current SettingType.Variant() factory and hands it this
        // instance's Variant object as is.
        SettingVariant result = (SettingVariant)SettingType.Variant().getInstance();
        result.setValue(mValue);
        return result;
    }
    
    @Override
    public AbstractSettingValue newSettingValue(SettingType expectedType)
    {
        // An expected type other than VAR only logs a warning; the result is still a Variant
        // setting.
        if (expectedType.getBaseType()!=SettingType.EBaseType.VAR)
            SettingsLog.w(TAG, "newSettingValue(SettingType expectedType) - expected type is not supported: "+expectedType.getTypeId());

        return newSettingValue();
    }
}
